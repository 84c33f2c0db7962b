/*
 * Hosts a drill-down picker over an organization tree: the static root set through setRootOrg is
 * shown in an OrgFragment, and each open or back request from that fragment swaps in a new
 * fragment for a child or the parent level. Check state lives in the Organization objects
 * themselves, so the activity and every fragment instance share it. The static self-controlled
 * flag mirrors the fragment's self checkbox across those swaps. On confirm, either the checked
 * leaf codes or the session user's own code are returned under "result" with result code 18.
 * setRootOrg must run before launch, or onCreate finishes at once.
 */
package com.talnodex.filterorg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.dao.Organization;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.List;

@NickName("ry")
public class FilterOrgFragmentListActivity extends UserTrackActivity implements OrgSelectListener {

    /**
     * Static so it outlives any one instance; every navigation method reads it as the top of the
     * tree and passes it as the "allOrg" argument.
     */
    private static Organization rootOrg = null;
    /**
     * Written by the fragment's self checkbox listener and read back whenever a fragment with the
     * self row is built, so the check survives fragment swaps.
     */
    public static boolean selfControlled = false;
    /**
     * Always the fragment last put in the container, because each navigation method reassigns it;
     * onKeyDown relies on that to read the visible level.
     */
    private OrgFragment orgFragment;
    /**
     * Any message shows the view with id view; the message code is not read.
     */
    private Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            findViewById(R.id.view).setVisibility(View.VISIBLE);
        }
    };

    public static boolean getSelfControlled() {
        return selfControlled;
    }

    public static void setSelfControlled(boolean s) {
        selfControlled = s;
    }

    public static void setRootOrg(Organization rootOrg) {
        FilterOrgFragmentListActivity.rootOrg = rootOrg;
    }

    private void setupWindowAnimation() {
        Window window = getWindow();
        window.setWindowAnimations(R.style.dialogWindowAnim); // 添加动画
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a root there is no tree to show, and showOrgFragment would dereference it.
        if (rootOrg == null) {
            finish();
            return;
        }
        // Window features must be requested before setContentView, so this order is required.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupWindowAnimation();
        setContentView(R.layout.filter_org_list_layout);
        findViewById(R.id.view).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                UserTrackLogger.recordTitleClick("fh");
                // Posts the same 100 ms visibility change that goBackToParent posts when it closes
                // from the root.
                delayHandler.sendEmptyMessageDelayed(1, 100);
                finish();
            }
        });
        showOrgFragment();
        // Shows the view 300 ms after creation rather than at once.
        delayHandler.sendEmptyMessageDelayed(1, 300);
    }

    private void showOrgFragment() {
        Bundle data = new Bundle();
        // The root goes in twice: as the whole tree that search walks, and as the level shown, so
        // the first fragment lists the root's direct children.
        data.putParcelable("allOrg", rootOrg);
        data.putParcelable("orgItem", rootOrg);
        // Only the first level takes the self-row choice from the launching intent; deeper levels
        // get it from goBackToParent or openOrg.
        boolean selfController = getIntent().getBooleanExtra("selfController", false);
        data.putBoolean("selfController", selfController);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        orgFragment = new OrgFragment();
        orgFragment.setArguments(data);
        orgFragment.setListener(this);
        // add instead of replace because the container is still empty here; the tag is the org
        // name.
        transaction.add(R.id.fragment, orgFragment, rootOrg.getName());
        // commitAllowingStateLoss lets the transaction run even after instance state was saved,
        // accepting that it is lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back moves up one level through the same path as the fragment's left title button;
            // the method returns false for every key, so the event is reported as not handled.
            goBackToParent(orgFragment.currentOrg);
        }
        return false;
    }

    /**
     * 返回上一层
     */
    @Override
    public void goBackToParent(Organization childOrg) {

        UserTrackLogger.recordTitleClick("fh");

        // Reaching the filter root is detected by equal codes; going back from there closes the
        // picker instead of showing a parent.
        if (childOrg.getCode().equals(rootOrg.getCode())) {  // 证明已经是在过滤的根组织下
            delayHandler.sendEmptyMessageDelayed(1, 100);
            finish();
        } else {
            Bundle data = new Bundle();
            data.putParcelable("allOrg", rootOrg);
            // A level that is not fully checked cannot leave its parent fully checked, so the
            // parent's flag is cleared before it is shown; for example, leaving a level with 2 of
            // 3 leaves checked clears the parent's flag.
            if (!childOrg.isHasChecked()) {
                childOrg.getParentOrg().setHasChecked(false);
            }
            data.putParcelable("orgItem", childOrg.getParentOrg());
            // The self row is offered again only when returning to the root level.
            if (childOrg.getParentOrg() != null && childOrg.getParentOrg().getCode().equals(rootOrg.getCode())) {
                data.putBoolean("selfController", true);
            } else {

                data.putBoolean("selfController", false);
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            orgFragment = new OrgFragment();
            orgFragment.setArguments(data);
            orgFragment.setListener(this);
            // replace removes the old fragment and nothing is added to the back stack, so going up
            // is handled only through onKeyDown and the title button.
            transaction.replace(R.id.fragment, orgFragment, childOrg.getName());
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * 确定根据全部层级梳理出人员的编码
     */
    @Override
    public void confirmSelection(boolean selfControll) {

        UserTrackLogger.recordTitleClick("qd");
        List<String> result = new ArrayList<>();
        // With self checked the tree selection is ignored and a single code, the session user's
        // own, is returned.
        if (selfControll) {
            result.add(UserSession.getSelfCode());
        } else {
            result = collectCheckedCodes(rootOrg);
        }

        Intent intent = new Intent();
        // The cast holds because both branches produce an ArrayList.
        intent.putStringArrayListExtra("result", (ArrayList<String>) result);
        setResult(18, intent);
        finish();
    }

    /**
     * Depth-first walk that returns codes of checked leaves only; an inner node's own flag is
     * never read, so a fully checked branch contributes its leaves. Example: root with child A
     * (leaves a1 checked, a2 not) and checked leaf B gives the codes of a1 and B, in tree order.
     */
    private List<String> collectCheckedCodes(Organization rootOrg) {
        List<String> result = new ArrayList<>();

        if (rootOrg.isHasChild()) {
            List<Organization> childList = rootOrg.getChildOrgItems();
            for (Organization child : childList) {
                List<String> childResult = collectCheckedCodes(child);
                result.addAll(childResult);
            }
        } else if (rootOrg.isHasChecked()) {
            result.add(rootOrg.getCode());
        }

        return result;
    }

    @Override
    public void openOrg(Organization childOrg) {
        Bundle b = new Bundle();
        b.putParcelable("allOrg", rootOrg);
        b.putParcelable("orgItem", childOrg);
        // The fragment reads "selfController", which this bundle leaves unset, so
        // Bundle.getBoolean yields false and levels opened here hide the self row.
        b.putBoolean("self", false);
        // 获取碎片管理器
        FragmentManager fragmentManager = getSupportFragmentManager();
        // 开启事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 创建一个碎片
        orgFragment = new OrgFragment();
        // 传递参数
        orgFragment.setArguments(b);
        orgFragment.setListener(this);
        // 替换碎片，参数(容器ID，碎片对象，碎片的tag)
        transaction.replace(R.id.fragment, orgFragment, childOrg.getName());
        transaction.commitAllowingStateLoss();
    }
}
