/*
 * Reports fragment visibility from ViewPager hints and show or hide transactions. It calls
 * onFragmentVisible and onFragmentInvisible, and UserTrackLogger page start and end when the
 * runtime class has a NickName annotation. Resume and pause only log and notify the analytics
 * agent, so they never change visibility here. userVisible makes the hint path act only on
 * transitions, while the hidden-change path reports on every call and updates userVisible to
 * match. A caller-set fragmentName is carried across recreation through the saved bundle.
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
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;

@Instrumented
public class BasePageFragment extends Fragment {
    /**
     * Set through setFragmentName. After recreation it is restored as "" when no name was saved,
     * and it stays null on a fresh instance until set.
     */
    protected String fragmentName;
    /**
     * Not saved, so a recreated instance starts as not visible, and the next true hint fires the
     * visible path.
     */
    private boolean userVisible;

    protected String getNickName() {
        Class<?> clazz = getClass();
        if (clazz.isAnnotationPresent(NickName.class)) {
            NickName nickName = clazz.getAnnotation(NickName.class);
            return nickName == null ? null : nickName.value();
        } else {
            return null;
        }
    }

    //宿主Activity
    protected FragmentActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onAttach");
        this.activity = (FragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != savedInstanceState) {
            // The default "" covers the case where onSaveInstanceState skipped the key because the
            // name was null or empty.
            fragmentName = savedInstanceState.getString("FragmentName", "");
        }
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onCreate");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null or empty name is not written, so the restore in onCreate falls back to "".
        if (! TextUtils.isEmpty(fragmentName)) {
            outState.putString("FragmentName", fragmentName);
        }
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
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onStart");
    }

    @Override
    public void onPause() {
        VdsAgent.onFragmentPause(this);
        super.onPause();
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onPause");
    }

    @Override
    public void onResume() {
        VdsAgent.onFragmentResume(this);
        super.onResume();
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onStop");
    }

    /**
     * Vp显示
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
        // Without a FragmentManager the method returns before super, so the hint is not stored and
        // no callback runs, though the agent has already been notified.
        if (null == getFragmentManager()) return;
        super.setUserVisibleHint(isVisibleToUser);
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + "setUserVisibleHint: " + isVisibleToUser);
        // Acts only on transitions. For example, true, true, false gives one visible callback and
        // one invisible callback.
        if (isVisibleToUser && !userVisible) {
            userVisible = true;
            String nickName = getNickName();
            if (!TextUtils.isEmpty(nickName)) {
                UserTrackLogger.onPageStart(nickName);
            }
            Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onVisible");
            onFragmentVisible();
        } else if (!isVisibleToUser && userVisible) {
            userVisible = false;
            onFragmentInvisible();
            String nickName = getNickName();
            if (!TextUtils.isEmpty(nickName)) {
                UserTrackLogger.onPageEnd(nickName);
            }
            Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onInVisible");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        VdsAgent.onFragmentHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
        Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + "onHiddenChanged: " + hidden);
        // There is no userVisible check here, so each call reports start or end and then resets
        // userVisible, which keeps the hint path in step.
        if (!hidden) {
            // 当前Fragment显示
            userVisible = true;
            String nickName = getNickName();
            if (!TextUtils.isEmpty(nickName)) {
                UserTrackLogger.onPageStart(nickName);
            }
            Logger.debug("TestFragment", "Fragment: " + getClass().getCanonicalName() + " onVisible");
            onFragmentVisible();
        } else {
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

    /**
     * To survive recreation, this must be called before onSaveInstanceState, and the name must be
     * non-empty.
     */
    public void setFragmentName(String name) {
        fragmentName = name;
    }

    public String getFragmentName() {
        return fragmentName;
    }

}
