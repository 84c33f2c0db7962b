/*
 * Shows a feed of work posts with pull-to-refresh, page-by-page loading, likes, comments, replies,
 * a header with the user's avatar and a new-message banner. Results reach the UI only as Message
 * objects sent to the handler field, either from the IMWorkHandler presenter through onResult2 or
 * from the search request in requestImList. The handler merges them into dataList, which the
 * adapter renders. Item clicks store selectedPosition, selectedCommentIndex and commentState,
 * which toggleFabulous and sendComment read later. onActivityCreated must build the views before
 * the adapter, and setMode must be called before that for the header and pull-to-refresh to match
 * the mode.
 */
package com.talnodex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talnodex.adapter.IMWorkAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.camera.ImagePagerActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.dao.IMWorkComment;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.dao.IMWorkNewMsg;
import com.talnodex.dao.IMWorkSearchCondition;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.fragment.BasePageFragment;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.IMWorkHandler;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.messages.ImWorkMsgEvent;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;
import com.talnodex.widget.ActionPopupWindow;
import com.talnodex.widget.SoftInputTextLayout;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Implements the click, popup, refresh, load-more and presenter-result listener interfaces so that
 * every one of these callbacks comes back to this single instance.
 */
@NickName("gtgzq")
public class IMWorkFragment extends BasePageFragment implements View.OnClickListener, View.OnLongClickListener,
        IMWorkAdapter.OnWorkItemClickListener, BaseHandler.HandlerListener, ActionPopupWindow.OnPopClickListener,
        LoadMoreListView.OnLoadMoreListener, PtrFrameLayout.OnRefreshListener {

    /**
     * Shown alone while the first page is loading and hidden once any result, failure or empty
     * reply is handled.
     */
    private LinearLayout loadingLayout;
    /**
     * Hosts pull-to-refresh; every result branch of the handler except the comment-and-like update
     * calls refreshComplete or autoRefresh on it.
     */
    private PtrClassicDefaultFrameLayout ptrFrame;
    /**
     * Its load-more footer is enabled only while dataList holds at least one post.
     */
    private ClassicLoadMoreListView listView;

    private InputMethodManager inputMethodManager;
    private View rootView;

    /** 工作圈列表的适配器 */
    private IMWorkAdapter adapter;

    /**
     * Performs the asynchronous loading, refreshing, like and comment work, and hands its results
     * back as Messages through onResult2.
     */
    private IMWorkHandler presenter;
    /**
     * This list instance is passed to the adapter in initAdapter. Code 99 replaces it with a new
     * list, so every branch calls adapter.setItems to point the adapter at the current one.
     */
    private List<IMWorkInfo> dataList = new ArrayList<IMWorkInfo>();
    /**
     * Set in onActivityCreated and onFragmentVisible, and cleared by code 99 after it starts one
     * autoRefresh, so cached data is shown first and then refreshed from the server.
     */
    private boolean refreshPending; // 标识是否有手动刷新动作未处理。

    // 以下为对单条数据的操作使用的变量
    /** 赞/评论操作弹窗 */
    private ActionPopupWindow actionPopup;
    /** 选中的项目所在列表项的位置 */
    private int selectedPosition;
    /** 选中的评论所在列表项中的评论列表项中的位置 */
    private int selectedCommentIndex;
    /** 选中的评论项目的类型：2为评论；3为回复 */
    private int commentState = 0;
    /** 响应输入文本框布局 */
    private SoftInputTextLayout commentLayout;
    /** 输入框 */
    private EditText commentEdit;
    /**
     * Clickable only while the trimmed input text is non-empty; see the TextWatcher in
     * initAdapter.
     */
    private TextView sendButton;

    /**
     * Read from UserSession in initAdapter; updateHeader uses it for the fallback user lookup and
     * the default avatar.
     */
    private String userId;
    /**
     * Filled by updateHeader and copied into posts created locally in onActivityResult, so a new
     * post shows the current avatar and name.
     */
    private String headUrl, empName;

    // RefreshListView的头部
    private View headView;
    private ImageView headIcon;
    private TextView headName;
    private TextView headDept;
    private TextView newMsgText;

    /**
     * Dispatches on msg.what: 99 loaded list, 100 refresh result, 101 next page, 102 request
     * failure, 103 comment and like update, 104 no new data. Each branch except 103 clears
     * loadingFlag, which lets onLoadMore start again.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Replaces dataList wholesale and parses each item's card title. An empty list
                // keeps the loading view and starts a server refresh. Otherwise the list is shown,
                // and one pending refresh runs if refreshPending is set.
                case 99: {
                    loadingFlag = false;
                    dataList = (List<IMWorkInfo>) msg.obj;
                    for (int i = 0; i < dataList.size(); i++) {
                        dataList.get(i).analyticalCardTitle();
                    }
                    if (dataList.size() == 0) {
                        loadingLayout.setVisibility(View.VISIBLE);
                        ptrFrame.setVisibility(View.GONE);
                        ptrFrame.autoRefresh();
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                        ptrFrame.setVisibility(View.VISIBLE);
                        adapter.setItems(dataList);
                        adapter.notifyDataSetChanged();

                        if (refreshPending) {
                            ptrFrame.autoRefresh();
                            refreshPending = false;
                        }
                    }

                    // This test is true exactly when dataList is non-null and non-empty, so paging
                    // is offered only after some posts exist.
                    if (dataList != null && !(dataList != null && dataList.size() == 0)) {
                        listView.setPullLoadEnable(true); // 仅在拉取到过工作数据，才可以出现翻页加载工作圈数据的效果
                    } else {
                        listView.setPullLoadEnable(false);
                    }
                    break;
                }
                case 100: { // 刷新结果
                    loadingFlag = false;
                    List<IMWorkInfo> infoList = (List<IMWorkInfo>) msg.obj;
                    // arg1 == 1 marks a first search page, which replaces the list instead of
                    // merging into it.
                    if (msg.arg1 == 1) {
                        dataList.clear();
                    }
                    int updated = 0;
                    // Maps each existing post id to its index before the merge, so known posts are
                    // updated in place and not duplicated.
                    Map<String, Integer> idPosition = new HashMap<String, Integer>();
                    for (int i = 0; dataList != null && i < dataList.size(); i++) {
                        idPosition.put(dataList.get(i).getId(), i);
                    }
                    // New posts are inserted at their index within infoList, pushing older entries
                    // down; updated counts the insertions made so far and is added to the old
                    // index. Example: dataList [A,B], infoList [C,A']: C is inserted at 0 giving
                    // [C,A,B] with updated=1, then A' replaces index 0+1, giving [C,A',B].
                    for (int i = 0; infoList != null && i < infoList.size(); i++) {
                        IMWorkInfo iw = infoList.get(i);
                        if (idPosition.containsKey(iw.getId())) {
                            dataList.set(idPosition.get(iw.getId()) + updated, iw);
                        } else {
                            dataList.add(i, iw);
                            updated++;
                        }
                        iw.analyticalCardTitle();
                    }
                    adapter.setItems(dataList);
                    adapter.notifyDataSetChanged();

                    // Ends the pull-header animation whether or not anything new arrived.
                    ptrFrame.refreshComplete();
                    loadingLayout.setVisibility(View.GONE);
                    ptrFrame.setVisibility(View.VISIBLE);

                    if (dataList != null && !(dataList != null && dataList.size() == 0)) {
                        listView.setPullLoadEnable(true); // 仅在拉取到过工作数据，才可以出现翻页加载工作圈数据的效果
                    } else {
                        listView.setPullLoadEnable(false);
                    }

                    break;
                }
                case 101: { // 加载更多结果
                    loadingFlag = false;
                    // Appends the next page after the last item, parsing each card title before it
                    // is displayed.
                    List<IMWorkInfo> morePage = (List<IMWorkInfo>) msg.obj;
                    for (int i = 0; morePage != null && i < morePage.size(); i++) {
                        IMWorkInfo w = morePage.get(i);
                        w.analyticalCardTitle();
                        dataList.add(w);
                    }
                    listView.stopLoadMore();
                    adapter.setItems(dataList);
                    adapter.notifyDataSetChanged();

                    if (dataList != null && !(dataList != null && dataList.size() == 0)) {
                        listView.setPullLoadEnable(true); // 仅在拉取到过工作数据，才可以出现翻页加载工作圈数据的效果
                    } else {
                        // With nothing in the list, the footer is also hidden and reset, not just
                        // disabled.
                        listView.setPullLoadEnable(false);
                        listView.hideLoadMoreFooter();
                        listView.resetFooterState();
                    }

                    break;
                }
                // Keeps the current data and only stops both progress indicators, so a failed
                // refresh or page leaves the list as it was.
                case 102: { // 请求失败
                    loadingFlag = false;
                    loadingLayout.setVisibility(View.GONE);
                    ptrFrame.setVisibility(View.VISIBLE);
                    ptrFrame.refreshComplete();
                    listView.stopLoadMore();

                    if (dataList != null && !(dataList != null && dataList.size() == 0)) {
                        listView.setPullLoadEnable(true); // 仅在拉取到过工作数据，才可以出现翻页加载工作圈数据的效果

                    } else {
                        listView.setPullLoadEnable(false);
                    }
                    break;
                }
                // For each updated post, scans the whole of dataList and copies its comment and
                // like lists onto every entry with the same id. This branch leaves loadingFlag
                // unchanged.
                case 103: { // 评论和赞更新
                    List<IMWorkInfo> infoList = (List<IMWorkInfo>) msg.obj;
                    for (int i = 0; i < infoList.size(); i++) {
                        for (int j = dataList.size() - 1; j >= 0; j--) {
                            if (dataList.get(j).getId().equals(infoList.get(i).getId())) {
                                dataList.get(j).setComment(infoList.get(i).getComment());
                                dataList.get(j).setFabulous(infoList.get(i).getFabulous());
                            }
                        }
                    }
                    adapter.setItems(dataList);
                    adapter.notifyDataSetChanged();
                    break;
                }
                // Same UI reset as the failure branch, differing only by the log line.
                case 104: { // 没有更新的数据
                    loadingFlag = false;
                    loadingLayout.setVisibility(View.GONE);
                    ptrFrame.setVisibility(View.VISIBLE);
                    ptrFrame.refreshComplete();
                    listView.stopLoadMore();

                    if (dataList != null && !(dataList != null && dataList.size() == 0)) {
                        listView.setPullLoadEnable(true); // 仅在拉取到过工作数据，才可以出现翻页加载工作圈数据的效果

                    } else {
                        listView.setPullLoadEnable(false);
                    }

                    Logger.info("工作圈", "已经是最新数据了");
                    break;
                }
                default:
                    break;
            }
        }
    };

    private IMWorkSearchCondition searchCondition;

    /**
     * Mode 0 adds the header, enables pull-to-refresh and pages through the presenter. Any other
     * mode pages through requestImList using searchCondition. onStart hides the loading view for
     * mode 1.
     */
    private int mode; // 0时显示头部并可下拉刷新

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSearchCondition(IMWorkSearchCondition searchCondition) {
        this.searchCondition = searchCondition;
    }

    /**
     * Search paging cursor: 0 means the next search response is a first page (code 100 with arg1
     * 1). After each non-empty response it takes the createon of that page's last post.
     */
    private long lastCreateon = 0;

    public void resetCreateon() {
        lastCreateon = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_im_work, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroyView. onEventMainThread events are delivered
        // on the main thread.
        EventBus.getDefault().register(this);

        // initViews must run first: initAdapter uses listView, loadingLayout, commentEdit,
        // sendButton and the header views it finds, and actionPopup is created there before its
        // dismiss listener is set below.
        initViews();
        initAdapter();
        refreshPending = true;
        actionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // -1 clears the adapter's selected item, so the highlight set in
                // onCommentButtonClick ends when the popup closes.
                refreshCommentItem(-1);
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        if (mode == 1) {
            loadingLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reloads as many posts as are currently shown, so a refresh keeps the list length. Example:
     * 25 posts give loadWorkInfosAsync(null, 25), and an empty list passes -1, which requestImPage
     * turns into 10. The new-message count is refreshed as well.
     */
    private void refreshLoadCount() {
        int loadedCount;
        if (dataList == null || dataList.size() == 0) {
            loadedCount = -1;
        } else {
            loadedCount = dataList.size();
        }
        requestImPage(loadedCount);
        IMHelper.refreshNewMsgCount(activity);
    }

    @Override
    public void onFragmentVisible() {
        // The header is refreshed on every visit. Only mode 0 marks the guide as shown and
        // reloads; refreshPending makes the next code 99 result also trigger a server refresh.
        updateHeader();
        if (mode == 0) {
            PreferenceUtil.markShown(activity, "guide_explain_from_workcicle");
            refreshPending = true;
            refreshLoadCount();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register in onActivityCreated.
        EventBus.getDefault().unregister(this);

        // Drops queued result Messages so no branch touches views after they are destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    private void initViews() {
        sendButton = (TextView) rootView.findViewById(R.id.btn_im_work_send);
        sendButton.setOnClickListener(this);
        sendButton.setClickable(false);
        commentEdit = (EditText) rootView.findViewById(R.id.et_im_work_comment);

        ptrFrame = (PtrClassicDefaultFrameLayout) rootView.findViewById(R.id.ptr_im_work_info);
        listView = (ClassicLoadMoreListView) rootView.findViewById(R.id.lv_im_work_info);

        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        ptrFrame.setRefreshTimeVisibility(View.GONE);
        // One title for each pull state: idle pull, release to refresh, refreshing, and done.
        ptrFrame.setTitleTexts(new String[] { "世界那么大，我想刷新看看", "松开刷新", "正在刷新...", "刷新完成" });
        listView.setOnMoreRefreshListener(this);// for load more
        ptrFrame.setOnRefreshListener(this);// pull to refresh

        commentLayout = (SoftInputTextLayout) rootView.findViewById(R.id.ll_im_work_comment);

        // Only when hosted by MainFragmentActivity, that activity's bottom bar is hidden while the
        // comment input is visible and shown again when it is not.
        if (getActivity() instanceof MainFragmentActivity) {
            commentLayout.setOnVisiblityChangeListener(new SoftInputTextLayout.OnVisibilityChangeListener() {

                @Override
                public void onVisibilityChange(int visibility) {
                    MainFragmentActivity activity = (MainFragmentActivity) getActivity();
                    if (visibility == View.VISIBLE) {
                        activity.setBottomBarVisibility(View.GONE);
                    } else {
                        activity.setBottomBarVisibility(View.VISIBLE);
                    }
                }

            });
        }

        loadingLayout = (LinearLayout) rootView.findViewById(R.id.ll_loading);
        actionPopup = new ActionPopupWindow(activity, this);

        // 设置RefreshListView属性
        listView.setFooterDividersEnabled(false); // 设置Footer不显示分割线
        listView.setPullLoadEnable(true); // 设置上拉加载更多
        // Any touch on the list hides the keyboard. Returning false leaves the touch to the list,
        // so scrolling still works.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }

        });

        // The header is always inflated and wired, but it is added to the list only in mode 0,
        // where it takes list position 0.
        headView = LayoutInflater.from(activity).inflate(R.layout.layout_im_work_head, listView, false);
        headIcon = (ImageView) headView.findViewById(R.id.btn_im_work_icon);
        headName = (TextView) headView.findViewById(R.id.tv_head_name);
        headDept = (TextView) headView.findViewById(R.id.tv_head_department);
        headView.setOnClickListener(this);
        headView.findViewById(R.id.im_search).setOnClickListener(this);
        newMsgText = (TextView) headView.findViewById(R.id.tv_new_msg_txt);
        newMsgText.setOnClickListener(this);
        if (mode == 0) {
            ptrFrame.setPullRefreshEnable(true); // 设置下拉刷新
            listView.addHeaderView(headView);
        } else {
            ptrFrame.setPullRefreshEnable(false); // 禁用下拉刷新
        }

    }

    /**
     * Prefers the cached friend entry for the login id. Without one, it falls back to a UserInfo
     * built from userId. An avatar path that resolves to a non-empty absolute URL is loaded at
     * 40dp with the user's default chat icon as placeholder; otherwise that default icon is set
     * directly.
     */
    private void updateHeader() {
        IMFriend friend = SOSApplication.getInstance().getAllFriends().get(UserSession.getLoginId());
        String dptName;
        if (friend == null) {
            UserInfo userInfo = new UserInfo.UserInfoBuilder(activity).build(userId);
            headUrl = userInfo.getHeaderUrl();
            empName = userInfo.getEmpName();
            dptName = userInfo.getDptName();
        } else {
            headUrl = friend.getHeadUrl();
            empName = friend.getName();
            dptName = friend.getDepartment();
        }
        if (headIcon != null) {
            String absPath = ImageUrlHelper.getAbsPath(headUrl);
            if (!TextUtils.isEmpty(absPath)) {
                Logger.info("Test", "absPath: " + absPath);
                int size = DensityUtil.dip2px(activity, 40.0F);
                SOSApplication.getGlobalImageLoader().displayImage(absPath, headIcon,
                        ImageOptionsUtil.getImageOptions(size, IMHelper.getChatHeadIcon(userId)));
            } else {
                headIcon.setImageResource(IMHelper.getChatHeadIcon(userId));
            }
        }
        headName.setText(empName);
        headDept.setText(dptName);
    }

    /**
     * Creates the presenter, with this fragment as its listener, before the list adapter. The
     * loading view stays up until the first result Message arrives.
     */
    private void initAdapter() {
        presenter = new IMWorkHandler(activity);
        presenter.setHandlerListener(this);
        userId = UserSession.getUserId(activity);

        updateHeader();

        adapter = new IMWorkAdapter(activity, dataList);
        adapter.setOnItemActionListener(this);
        listView.setAdapter(adapter);

        // 显示加载中
        loadingLayout.setVisibility(View.VISIBLE);
        ptrFrame.setVisibility(View.GONE);

        if (dataList != null && !(dataList != null && dataList.size() == 0)) {
            listView.setPullLoadEnable(true); // 仅在拉取到过工作数据，才可以出现翻页加载工作圈数据的效果

        } else {
            listView.setPullLoadEnable(false);
        }

        // Enables the send button and gives it the active style only while the input holds
        // non-whitespace text; otherwise it is disabled and grayed.
        commentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() == 0) {
                    sendButton.setClickable(false);
                    sendButton.setTextColor(getResources().getColor(R.color.work_send_gray));
                } else {
                    sendButton.setClickable(true);
                    sendButton.setTextAppearance(activity, R.style.im_work_send_comment);

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Opens the full-screen image viewer at the given index. isDelete false means the viewer is
     * opened without deleting.
     */
    private void openImagePager(int index, String[] urls) {

        Intent intent = new Intent(activity, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", index);
        intent.putExtra("isDelete", false);
        startActivity(intent);
    }

    /**
     * Set when a search or load-more request starts, and checked by onLoadMore so a second page
     * request is not sent while one is pending.
     */
    private boolean loadingFlag;

    /**
     * -1 means nothing is loaded yet and requests a default of 10 posts; any other value requests
     * exactly that many.
     */
    private void requestImPage(int loadedCount) {
        if (loadedCount == -1) {
            presenter.loadWorkInfosAsync(null, 10);
        } else {
            presenter.loadWorkInfosAsync(null, loadedCount);
        }
    }

    // 按条件搜索工作
    public void searchWork(IMWorkSearchCondition searchCondition) {
        // Resetting the cursor makes the first response arrive as code 100 with arg1 1, which
        // replaces the list.
        resetCreateon();
        setSearchCondition(searchCondition);
        loadingFlag = true;
        requestImList();

        // Runs right after the request is sent, so the old results disappear at once; the reply
        // arrives later through the handler.
        dataList.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing when searchCondition is null. Otherwise it posts a JSON request with the
     * cursor, login id, page size 10, handStyle "2" and enterprise code, and adds each filter only
     * when it is non-empty.
     */
    public void requestImList() {
        JsonObject2 esIm = new JsonObject2();
        if (searchCondition != null) {
            try {
                esIm.put("createon", lastCreateon);
                esIm.put("loginId", UserSession.getLoginId());
                esIm.put("pageSize", String.valueOf(10));
                esIm.put("handStyle", "2");
                esIm.put("entCode", UserSession.getEntCode());
                if (!TextUtils.isEmpty(searchCondition.getCustomerCode())) {
                    esIm.put("customerCode", searchCondition.getCustomerCode());
                }
                if (!TextUtils.isEmpty(searchCondition.getWorkTypeId())) {
                    esIm.put("moduleId", searchCondition.getWorkTypeId());
                }
                if (!TextUtils.isEmpty(searchCondition.getDepartmentCode())) {
                    esIm.put("deptCode", searchCondition.getDepartmentCode());
                }
                if (!TextUtils.isEmpty(searchCondition.getEmployeeId())) {
                    esIm.put("employeeCode", searchCondition.getEmployeeId());
                }
                if (!TextUtils.isEmpty(searchCondition.getStartTime())) {
                    esIm.put("startTime", searchCondition.getStartTime());
                }
                if (!TextUtils.isEmpty(searchCondition.getEndTime())) {
                    esIm.put("endTime", searchCondition.getEndTime());
                }
            } catch (JsonException e) {
                e.printStackTrace();
            }
            Logger.info("IMWorkFragment", "search request: " + esIm.toString());
            // 请求服务器
            HttpClient client = SOSApplication.getAppDataHolder();
            RequestParams params = new RequestParams();
            params.put("userImReqStr", esIm.toString());
            client.post(getActivity().getApplicationContext(), AppConfig.getImWorkSearchUrl(), params,
                    new ResponseHandler2() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            Logger.info("IMWork", "response: " + response);
                            // 开始解析各个数据
                            List<IMWorkInfo> workList = parseImList(response);
                            // An empty page becomes code 104. A page with cursor 0 becomes code
                            // 100 with arg1 1, which replaces the list; a later page becomes code
                            // 101 and is appended. The cursor then moves to the createon of the
                            // page's last post.
                            if (workList.isEmpty()) {
                                Message msg = new Message();
                                msg.what = 104;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                if (lastCreateon != 0L) {
                                    msg.what = 101;
                                } else {
                                    msg.what = 100;
                                    msg.arg1 = 1;
                                }
                                msg.obj = workList;
                                handler.sendMessage(msg);

                                if (!workList.isEmpty()) {
                                    lastCreateon = workList.get(workList.size() - 1).getCreateon();

                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                            Logger.info("IMWork", "response: " + response + ", status: " + statusCode);

                            Message msg = new Message();
                            msg.what = 102;
                            handler.sendMessage(msg);
                        }
                    });
        }

    }

    /**
     * Returns an empty list for an empty response or a missing imData array. If parsing throws
     * partway through, the error is logged and the posts parsed before the failure are still
     * returned.
     */
    private List<IMWorkInfo> parseImList(String response) {
        List<IMWorkInfo> workList = new ArrayList<IMWorkInfo>();

        if (!TextUtils.isEmpty(response)) {
            try {
                JsonObject2 respJson = new JsonObject2(response);
                if (respJson.has("imData")) {
                    JsonArray msgObjects = respJson.getJsonArray("imData");
                    for (int i = 0; i < msgObjects.length(); i++) {
                        IMWorkInfo info = new IMWorkInfo(getActivity());
                        info.analyticalMessageInfo(msgObjects.getJsonObject(i));
                        workList.add(info);
                    }
                }
            } catch (Exception e) {
                Logger.error("IMWork", Log.getStackTraceString(e));
            }
        }

        return workList;
    }

    private void openPersonalPage(String userId) {
        Intent intent = new Intent(activity, IMWorkPersonalActivity.class);
        intent.putExtra("intent_user_id", userId);
        startActivity(intent);
    }

    /**
     * 点赞或者取消点赞
     */
    private void toggleFabulous() {
        // Relies on selectedPosition having been set by onCommentButtonClick before the popup was
        // shown.
        IMWorkInfo selectedInfo = dataList.get(selectedPosition);
        List<IMWorkComment> fabulous = selectedInfo.getFabulous();
        String loginId = UserSession.getLoginId();
        boolean haveFabulousedBefore = false;
        for (int i = 0; fabulous != null && i < fabulous.size(); i++) {
            IMWorkComment fabulou = fabulous.get(i);
            if (loginId.equals(fabulou.getUserId())) {
                haveFabulousedBefore = true;
                break;
            }
        }
        // If the login user's id appears in the like list, the like is removed; otherwise one is
        // added. The presenter does the work, and the adapter is redrawn at once.
        if (haveFabulousedBefore) {
            presenter.removeFabulous(selectedInfo);

            // 刷新评论列表
            adapter.notifyDataSetChanged();
        } else {
            presenter.addFabulous(selectedInfo);

            // 刷新评论列表
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 发送评论
     */
    private void sendComment() {
        // Uses selectedPosition and commentState as set by the comment popup (2) or by tapping
        // another user's comment (3).
        IMWorkInfo selectedInfo = dataList.get(selectedPosition);
        List<IMWorkComment> comment = selectedInfo.getComment();
        if (comment == null) {
            comment = new ArrayList<IMWorkComment>();
        }
        String text = this.commentEdit.getText().toString();
        // A reply is sent only if selectedCommentIndex is still within the comment list; an
        // out-of-range index sends nothing.
        if (commentState == 3) {
            if (comment.size() > selectedCommentIndex) {
                comment.get(selectedCommentIndex).getId();
                presenter.addReplyComment(selectedInfo, text, comment.get(selectedCommentIndex).getId());
            }
        } else {
            presenter.addComment(selectedInfo, text);
        }
        // 刷新评论列表
        dataList.get(selectedPosition).setComment(comment);
        adapter.notifyDataSetChanged();
        // 清空输入框
        commentEdit.setText("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                if (data != null) {
                    String words = data.getStringExtra("result_intent_text");
                    String userId = data.getStringExtra("result_intent_userId");
                    String id = data.getStringExtra("result_intent_id");
                    ArrayList<String> picPathList = data.getStringArrayListExtra("result_intent_path");
                    for (int i = 0; i < picPathList.size(); i++) {
                        picPathList.set(i, "file:///" + picPathList.get(i));
                    }
                    IMWorkInfo info = new IMWorkInfo(activity);
                    info.setUserId(userId);
                    info.setId(id);
                    info.setMessage(words);
                    info.setPicPath(picPathList);
                    info.setType("7");
                    info.setCreateon(System.currentTimeMillis());
                    info.setUpdateon(System.currentTimeMillis());
                    info.setIconPath(headUrl);
                    info.setNickname(empName);

                    dataList.add(0, info);
                    adapter.notifyDataSetChanged();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The keyboard is hidden and the input faded out before sendComment, which still reads the
        // text and clears it afterwards.
        if (id == R.id.btn_im_work_send) {
            hideKeyboard();
            commentLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.alpha_out));
            commentLayout.setVisibility(View.GONE);

            sendComment();
        } else if (id == R.id.imageview_add_imwork) {
            showAddMenu(v);
        }

        else if (v == headView) {
            openPersonalPage(UserSession.getLoginId());
            UserTrackLogger.recordTitleClick("grdt");
        }

        else if (id == R.id.tv_new_msg_txt) {
            // The tag is the latest new-message record stored by onEventMainThread; it is null if
            // no event has arrived yet.
            IMWorkNewMsg lastMsg = (IMWorkNewMsg) v.getTag();
            if (lastMsg != null) {

                markNewMsgRead();

                // A single new message whose business type is not 0, 7 or 10 opens that post's
                // detail page. Everything else opens the message list with the total count.
                // Example: count 1, type 3 opens the detail page; count 1, type 7 or count 2 opens
                // the list.
                if (lastMsg.getNewMsgCount() == 1
                        && (lastMsg.getBus_type() != 0 && lastMsg.getBus_type() != 7)
                        && lastMsg.getBus_type() != 10) {
                    Intent cadIntent = new Intent(activity, IMWorkNewCardDetialActivity.class);
                    cadIntent.putExtra("intent_workinfo_id", lastMsg.getIm_work_id());
                    startActivity(cadIntent);
                } else {
                    Intent wrapperIntent = new Intent(activity, IMWorkNewMsgActivity.class);
                    wrapperIntent.putExtra("TOTAL_COUNT", lastMsg.getNewMsgCount());
                    startActivity(wrapperIntent);
                }
            } else {
                ToastUtil.show(getActivity(), "获取新消息失败");
            }

        } else if (id == R.id.im_search) {
            Intent intent = new Intent(getActivity(), IMSearchActivity.class);
            intent.putExtra("search_what", "search_work");
            startActivity(intent);
            UserTrackLogger.recordTitleClick("search");
        } // 拍摄工作
        else if (id == R.id.btn_take_photo) {
            Intent intent = new Intent(activity, IMWorkSendMessageActivity.class);
            intent.putExtra("intent_start_mode", 1);
            startActivityForResult(intent, 100);
            UserTrackLogger.recordTitleClick("pz");
        } else if (id == R.id.btn_pick_photo) {
            Intent intent = new Intent(activity, IMWorkSendMessageActivity.class);
            intent.putExtra("intent_start_mode", 2);
            startActivityForResult(intent, 100);
            UserTrackLogger.recordTitleClick("cxcxz");
        }
    }

    private void markNewMsgRead() {
        // Marks all new messages read on a new thread, so the database write stays off the main
        // thread.
        new Thread() {

            @Override
            public void run() {
                Context ctx = getActivity();
                new IMWorkNewMsg.IMWorkNewMsgDao(ctx).setAllMsgReaded();
            }
        }.start();

    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        if (id == R.id.imageview_add_imwork) {
            Intent intent = new Intent(activity, IMWorkSendMessageActivity.class);
            intent.putExtra("intent_start_mode", 0);
            startActivityForResult(intent, 100);
        }
        return false;
    }

    /** 实现IMWorkAdapter.OnWorkItemClickListener：点击评论按钮时弹出赞/评论操作窗 */
    @Override
    public void onCommentButtonClick(int position, View v) {
        selectedPosition = position;

        // 更新赞/取消赞
        List<IMWorkComment> fabulous = dataList.get(selectedPosition).getFabulous();
        String loginId = UserSession.getLoginId();
        boolean haveFabulousedBefore = false;
        for (int i = 0; fabulous != null && i < fabulous.size(); i++) {
            IMWorkComment fabulou = fabulous.get(i);
            if (loginId.equals(fabulou.getUserId())) {
                haveFabulousedBefore = true;
                break;
            }
        }

        if (haveFabulousedBefore) {
            actionPopup.setFabulousText("取消");
        } else {
            actionPopup.setFabulousText("赞");
        }

        // 开启操作弹窗
        actionPopup.showAsPopup(v);

        refreshCommentItem(position);
    }

    /**
     * 刷新指定项目的评论操作项目
     * 
     * @param position
     */
    private void refreshCommentItem(int position) {
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPicItemClick(int position, AdapterView<?> parent, View view, int pos, long id) {
        List<String> picPaths = dataList.get(position).getPicPath();
        if (picPaths == null || picPaths.size() == 0) {
            return;
        }
        String[] urls = new String[picPaths.size()];
        for (int i = 0; i < picPaths.size(); i++) {
            urls[i] = picPaths.get(i);
        }
        openImagePager(pos, urls);
    }

    @Override
    public void onAvatarClick(int position, View v) {
        String userId = dataList.get(position).getUserId();
        if (!TextUtils.isEmpty(userId)) {
            openPersonalPage(userId);
        }
    }

    @Override
    public void onCommentClick(int position, int pos, View v) {
        String userId = dataList.get(position).getComment().get(pos).getUserId();
        if (!userId.equals(UserSession.getLoginId())) {
            selectedPosition = position;
            selectedCommentIndex = pos;
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

            commentLayout.setVisibility(View.VISIBLE);
            commentEdit.setHint("回复" + dataList.get(position).getComment().get(pos).getNickname());
            commentEdit.requestFocus();
            commentLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.alpha_in));

            actionPopup.hidePopup();
            commentState = 3;
        }

    }

    /**
     * Both menu buttons route to onClick, which opens the post editor in mode 1 (take photo) or
     * mode 2 (pick photo) with request code 100.
     */
    private void showAddMenu(final View anchor) {
        View menuView = LayoutInflater.from(activity).inflate(R.layout.im_work_menu, null);
        TextView takePhotoView = (TextView) menuView.findViewById(R.id.btn_take_photo);
        TextView pickPhotoView = (TextView) menuView.findViewById(R.id.btn_pick_photo);
        takePhotoView.setOnClickListener(this);
        pickPhotoView.setOnClickListener(this);

        showPopupMenu(anchor, menuView);
    }

    private PopupWindow popupWindow = null;

    /**
     * A new PopupWindow is built on each call. A non-null background plus outside touch lets a tap
     * outside dismiss it, and it drops down from the anchor shifted 140px left and 5px up.
     */
    private void showPopupMenu(View anchor, View contentView) {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(activity);
        }
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        int xOff = -140, yOff = -5;
        popupWindow.showAsDropDown(anchor, xOff, yOff);
    }

    @Override
    public void onClickPopListener(View v) {
        int id = v.getId();
        if (id == R.id.btn_pop_comment_fabulous) {
            actionPopup.hidePopup();
            toggleFabulous();
            UserTrackLogger.recordTitleClick("dz");
        } else if (id == R.id.btn_pop_comment_comment) {

            if (commentLayout.getVisibility() == View.VISIBLE) {
                hideKeyboard();
            } else {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                commentLayout.setVisibility(View.VISIBLE);
                commentEdit.setHint("评论");
                commentEdit.requestFocus();
                commentLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.alpha_in));
            }
            commentState = 2;
            actionPopup.hidePopup();
            UserTrackLogger.recordTitleClick("pl");
        }
        try {
            // Scrolls so that list position selectedPosition + 2 starts at the list's own height
            // from the top. Example: selectedPosition 3 gives setSelectionFromTop(5, height). Any
            // exception is printed and ignored.
            listView.setSelectionFromTop(selectedPosition + 1 + 1, listView.getHeight());
        } catch (Exception mExpection) {
            mExpection.printStackTrace();
        }

    }

    @Override
    public <T> void onResult2(T message) {
        handler.sendMessage((Message) message);
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        try {
            if (inputMethodManager.isActive()) {
                View focusedView = activity.getCurrentFocus();
                if (focusedView != null) {
                    inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    commentLayout.setVisibility(View.GONE); // 隐藏整个布局
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    @Override
    public void onRefreshIdle() {
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        Logger.debug("IM", "onRefreshBegin");

        long createon = 0;
        if (dataList != null && dataList.size() != 0) {
            createon = dataList.get(0).getCreateon();
        }
        presenter.refreshWork(createon, null);

        // 刷新评论和赞的列表
        presenter.fetchComments(dataList);
        UserTrackLogger.recordShare("lb");
    }

    @Override
    public void onLoadMore() {
        if (loadingFlag) {
            return;
        } else {
            // 翻页加载
            UserTrackLogger.recordPush("lb");
            loadingFlag = true;
            if (mode != 0) {
                requestImList();
            } else {
                long createon = 0;
                if (dataList != null && dataList.size() != 0) {
                    createon = dataList.get(dataList.size() - 1).getCreateon();
                }
                presenter.loadMoreWork(createon, null);
            }
        }
    }

    @Override
    public void onListTouch() {
        hideKeyboard();

    }

    /**
     * EventBus calls this on the main thread, so it can update the view directly. A positive count
     * shows the banner, for example "3条新消息" for 3, and stores the record as the tag that onClick
     * reads. A count of 0 or less hides the banner.
     */
    public void onEventMainThread(ImWorkMsgEvent.NewMsgCount event) {
        IMWorkNewMsg lastMsg = event.getLastMsg();
        long count = lastMsg.getNewMsgCount();
        if (count > 0) {
            newMsgText.setText(String.format("%d条新消息", count));
            newMsgText.setTag(lastMsg);
            newMsgText.setVisibility(View.VISIBLE);
        } else {
            newMsgText.setVisibility(View.GONE);
        }

    }

}
