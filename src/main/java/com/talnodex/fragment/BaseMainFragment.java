/*
 * Turns three sources of visibility into onFragmentVisible and onFragmentInvisible callbacks for
 * subclasses: the first resume, ViewPager user-visible hints, and show or hide transactions. When
 * the runtime class carries a NickName annotation, it also reports page start and end to
 * UserTrackLogger. Several flags share this state. hasBeenShown guards the first-resume path and
 * is kept in the saved bundle. userVisible holds the last reported state for the hidden-change
 * path. activityCreated gates the hint path, so hints that arrive early are left for onResume to
 * act on. isActive is true only between onActivityCreated and onDestroy.
 */
package com.talnodex.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.base.handler.AliveCheckable;
import com.talnodex.base.handler.WeakHandler;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;

@Instrumented
public abstract class BaseMainFragment extends Fragment implements AliveCheckable {

    /**
     * Set by every visible path and written to the saved bundle, so a recreated instance does not
     * fire the first-resume callback again.
     */
    private boolean hasBeenShown;
    private boolean destroyed;
    /**
     * The hidden-change path compares against this value, so showing an already visible fragment,
     * or hiding a hidden one, does nothing.
     */
    private boolean userVisible;
    /**
     * Never reset, so once onActivityCreated has run, every later hint change is reported.
     */
    private boolean activityCreated;
    //宿主Activity
    protected FragmentActivity activity;

    // 子类中使用的Handler
    protected WeakHandler handler;

    /**
     * Reads the annotation from the runtime class, so a subclass's NickName applies. It returns
     * null when the annotation is absent, and callers skip tracking on null or empty.
     */
    protected String getNickName() {
        Class<?> clazz = getClass();
        if (clazz.isAnnotationPresent(NickName.class)) {
            NickName nickName = clazz.getAnnotation(NickName.class);
            return nickName == null ? null : nickName.value();
        } else {
            return null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onAttach");
        // The cast throws ClassCastException if the host is not a FragmentActivity.
        this.activity = (FragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null on first creation, so hasBeenShown keeps its default of false.
        if (null != savedInstanceState) {
            hasBeenShown = savedInstanceState.getBoolean("hasBeenShown", false);
        }
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onCreate");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.info("TestFragment", "to save instanceState: " + getClass().getCanonicalName());
        outState.putBoolean("hasBeenShown", hasBeenShown);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onActivityCreated");
        activityCreated = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onStart");
    }

    @Override
    public void onPause() {
        // The analytics agent hook runs before super, as it also does in onResume,
        // setUserVisibleHint and onHiddenChanged.
        VdsAgent.onFragmentPause(this);
        super.onPause();
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onPause");
    }

    @Override
    public void onResume() {
        VdsAgent.onFragmentResume(this);
        super.onResume();
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onResume");
        // Fires the visible callback only on the first resume of this instance while it is visible
        // to the user (an offscreen ViewPager page waits for its hint). hasBeenShown survives
        // recreation through the saved bundle, so a restored fragment skips it and later resumes
        // never repeat it.
        if (!hasBeenShown && getUserVisibleHint()) {
            Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onVisible");
            hasBeenShown = true;
            String nickName = getNickName();
            if (!TextUtils.isEmpty(nickName)) {
                UserTrackLogger.onPageStart(nickName);
            }
            userVisible = true;
            onFragmentVisible();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Passing null removes every pending callback and message, so none run against the
        // destroyed fragment. Subclasses may leave the handler unset, hence the null check.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    /**
     * Vp显示
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + "setUserVisibleHint: " + isVisibleToUser);
        // A hint that arrives before onActivityCreated, such as false for an offscreen ViewPager
        // page, is only stored by super. onResume reads it later through getUserVisibleHint.
        if (activityCreated) {
            Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + "setUserVisibleHint: " + isVisibleToUser);
            if (isVisibleToUser) {
                userVisible = true;
                hasBeenShown = true;
                String nickName = getNickName();
                if (!TextUtils.isEmpty(nickName)) {
                    UserTrackLogger.onPageStart(nickName);
                }
                Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onVisible");
                onFragmentVisible();
            } else {
                // The hide path calls onFragmentInvisible before onPageEnd, the reverse of the
                // visible path, which starts the page before the callback.
                userVisible = false;
                onFragmentInvisible();
                String nickName = getNickName();
                if (!TextUtils.isEmpty(nickName)) {
                    UserTrackLogger.onPageEnd(nickName);
                }
                Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onInVisible");
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        VdsAgent.onFragmentHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + "onHiddenChanged: " + hidden);
        // The userVisible check skips redundant changes. For example, two hides in a row fire
        // onFragmentInvisible and onPageEnd once.
        if (!hidden && !userVisible) {
            // 当前Fragment显示
            userVisible = true;
            hasBeenShown = true;
            String nickName = getNickName();
            if (!TextUtils.isEmpty(nickName)) {
                UserTrackLogger.onPageStart(nickName);
            }
            Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onVisible");
            onFragmentVisible();
        } else if (hidden && userVisible) {
            // 当前Fragment不显示
            userVisible = false;
            onFragmentInvisible();
            String nickName = getNickName();
            if (!TextUtils.isEmpty(nickName)) {
                UserTrackLogger.onPageEnd(nickName);
            }
            Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onInVisible");
        }
    }

    /**
     * 可显示
     */
    public void onFragmentVisible() {

    }

    /**
     * 可隐藏
     */
    public void onFragmentInvisible() {

    }

    public void onFragmentReady() {

    }

    /**
     * Returns false before onActivityCreated and again after onDestroy. For example, a fragment
     * that is created but not yet attached to its activity reports false.
     */
    @Override public boolean isActive() {
        return activityCreated && !destroyed;
    }

}
