/*
 * Shows one work-circle event in detail with its likes and comments, and lets the user like it,
 * comment on it or reply to another user's comment. onCreate picks one of three sources for the
 * event: a fetch by the id in the intent, the static sharedWorkEvent, or a visit detail request.
 * Both fetch paths store their result in sharedWorkEvent before showWorkInfo draws it.
 * showWorkInfo then requests the likes and comments, and that reply reaches
 * refreshFabulousAndComments through message 0 of ActivityHandler; each local like or comment
 * redraws through the same method. Network callbacks hand UI work to that handler, which holds the
 * page only weakly.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talnodex.DataCenter.DataModel.WorkEventData;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.IMWorkComment;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.http.HttpClient;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.handler.IMWorkHandler;
import com.talnodex.im.dao.IMCustomerConversation;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.NoProguard;
import com.talnodex.util.IMHelper;
import com.talnodex.util.UserSession;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.ActionPopupWindow;
import com.talnodex.widget.FlowLayout;
import com.talnodex.widget.TagFlowLayout;
import com.talnodex.widget.TagAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the send and back texts and as the popup listener for the like
 * and comment actions of ActionPopupWindow.
 */
public class IMWorkNewCardDetialActivity extends UserTrackActivity implements View.OnClickListener,
        ActionPopupWindow.OnPopClickListener {
    /**
     * Created in showWorkInfo. Every like, unlike, comment and reply goes through it, so those
     * actions need showWorkInfo to have run.
     */
    private IMWorkHandler workInfoOperator;//对工作圈事件的操作（评论、点赞等）
    /**
     * Null until showWorkInfo runs. fetchComments later overwrites its id, like list and comment
     * list, and the page is drawn from those two lists.
     */
    private IMWorkInfo workInfo;//工作圈事件信息
    /**
     * Taken from the intent extra first. showWorkInfo replaces it with the event's own id, which
     * fetchComments sends as circleId.
     */
    private String workInfoId;//工作圈事件的ID
    /**
     * Assigned in onCreate after initViews; the listeners that read it only run after onCreate has
     * set it.
     */
    private Context context;
    private TextView titleView;

    private LinearLayout cardContainer;//工作圈事件的详情，需要动态显示
    private LinearLayout fabulousLayout;//点赞头像的整个布局
    private LinearLayout commentLayout;//评论的整个布局
    private ActionPopupWindow actionPopup;//弹出的操作框（点赞或评论）
    private TextView sendButton;//发送按钮
    private EditText commentInput;//输入框
    private ImageView fabulousImage;
    private ImageView fabulousHeadImage;
    private TagFlowLayout fabulousFlowLayout;
    private ScrollView scrollView;
    /**
     * Rebuilt on each refresh as the user ids of the like list, in the same order, and handed to
     * the flow layout's adapter.
     */
    private List<String> fabulousUserIds;
    /**
     * Every entry parsed from the last comments reply, likes included, before the entries are
     * split into likes and comments.
     */
    private List<IMWorkComment> commentList;
    private View commentSeparator;
    /**
     * The comment block's top margin as the layout sets it. It is kept so the margin can be
     * restored after a refresh has set it to 0.
     */
    private int commentTopMargin;
    private ActivityHandler handler;

    private RelativeLayout noDataLayout;
    private RelativeLayout hasDataLayout;
    private LinearLayout bottomCustomerLayout;
    /**
     * Handle of the pending visit detail request. Back on the progress dialog, onStop and a new
     * loadVisitDetail call all cancel it.
     */
    private RequestHandle visitDetailTask;
    private String trackPageName; //定义分析埋点
    /**
     * Read from the intent only on the visit path. When true, the customer bar replaces the
     * comment bar at the bottom.
     */
    private boolean showCustomerDetail;
    private String visitCode;
    /**
     * Filled from the visit detail reply. The customer bar opens nothing while it is empty.
     */
    private String customerCode;
    private RelativeLayout bottomCommentLayout;
    /**
     * Index into workInfo's comment list. replyToComment sets it, and sendComment reads it in mode
     * 3.
     */
    private int replyIndex;//评论的时候放回复人的index
    /**
     * Stays 3 after a reply is sent; only the popup's comment action sets it back to 2.
     */
    private int commentMode = 2;// 2：评论模式 3：回复模式
    /**
     * Static hand-off of the event to show. A caller may set it before launch, and the fetches
     * below also set it. showWorkInfo reads it, and onDestroy of a finishing page clears it.
     */
    public static WorkEventData sharedWorkEvent;

    /**
     * Builds and wires the views first, because every source of the event ends in showWorkInfo,
     * which fills them. An intent id wins over sharedWorkEvent. The visit path runs only when
     * neither is present, the intent asks for customer detail and it carries a non-empty visit
     * code; in any other case nothing is loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_im_work_item_card_detial);
        // Created before any request so callbacks can post to it. Because it is built here on the
        // main thread with no looper given, it runs its messages on that thread.
        handler = new ActivityHandler(this);
        initViews();
        initTitleBar();
        workInfoId = getIntent().getStringExtra("intent_workinfo_id");
        context = this;
        if (!TextUtils.isEmpty(workInfoId)) {
            fetchWorkEvent();
        } else if (sharedWorkEvent != null) {
            showWorkInfo();
        } else {
            showCustomerDetail = getIntent().getBooleanExtra("intent_show_customer_detail", false);
            if (showCustomerDetail) {
                visitCode = getIntent().getStringExtra("intent_visit_code");
                if (!TextUtils.isEmpty(visitCode)) {
                    // Nothing here closes this dialog on success. ActivityHandler dismisses it
                    // through DialogHelper on message 1 or 2.
                    final Dialog dialog = DialogHelper.getInstance(context).showProgress(
                            getResources().getString(R.string.log_in_show_progress_tips),
                            getResources().getString(R.string.listview_footer_loading));
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                            // Back dismisses the dialog and cancels the visit request but returns
                            // false, so the key is not consumed and passes on. Every other key
                            // returns true and is swallowed while the dialog shows.
                            boolean consume = false;
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                if (visitDetailTask != null && !visitDetailTask.isFinished()) {
                                    visitDetailTask.cancel(true);
                                }
                            } else {
                                consume = true;
                            }
                            return consume;
                        }
                    });
                    loadVisitDetail(visitCode);
                }
            }
        }
    }

    /**
     * The back text finishes the page through onClick. showWorkInfo later replaces this title with
     * the event type's name.
     */
    private void initTitleBar() {
        TextView ts = (TextView) findViewById(R.id.top_left_text);
        ts.setText("返回");
        ts.setOnClickListener(this);
        TextView tv = (TextView) findViewById(R.id.top_right_text);
        tv.setVisibility(View.GONE);
        titleView = ((TextView) findViewById(R.id.top_activity_name));
        titleView.setText("工作详情");
    }

    /**
     * Only finds views and attaches listeners, so it needs no event. The like listener reads
     * workInfo, which stays null until showWorkInfo runs.
     */
    private void initViews() {
        cardContainer = (LinearLayout) findViewById(R.id.ll_card);
        fabulousLayout = (LinearLayout) findViewById(R.id.fabulous_layout);
        commentLayout = (LinearLayout) findViewById(R.id.ll_comment);
        // Read before any refresh changes it, so the layout's own value is what gets restored
        // later.
        commentTopMargin = ((LinearLayout.LayoutParams) commentLayout.getLayoutParams()).topMargin;
        sendButton = (TextView) findViewById(R.id.btn_im_work_send);
        sendButton.setOnClickListener(this);
        // Send starts disabled. The text watcher below enables it only when the trimmed input is
        // non-empty, so a blank comment cannot be sent.
        sendButton.setClickable(false);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        fabulousFlowLayout = (TagFlowLayout) findViewById(R.id.fabulous_img_layout);
        fabulousImage = (ImageView) findViewById(R.id.Fabulous_img);
        fabulousHeadImage = (ImageView) findViewById(R.id.headimg_fabulous);
        commentSeparator = findViewById(R.id.comment_separate);
        fabulousHeadImage.setVisibility(View.GONE);
        fabulousImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A like is ignored when the event has no id yet or when there is no network.
                if (TextUtils.isEmpty(workInfo.getId()) || !NetworkUtil2.isNetworkAvailable(context)) {
                    Logger.debug("IM", "workinfo: " + workInfo.getId());
                    return;
                }
                toggleFabulous();
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                UserTrackLogger.logClick("dz");
                // Checked after the toggle, so the icon follows the like list as workInfoOperator
                // left it. refreshFabulousAndComments sets this icon only when there are comments,
                // so it is set here as well.
                if (isFabulousByMe()) {
                    fabulousImage.setImageResource(R.drawable.fabulous_press);
                } else {
                    fabulousImage.setImageResource(R.drawable.fabulous_normal);
                }
            }
        });
        commentInput = (EditText) findViewById(R.id.et_im_work_comment);
        commentInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the trimmed length, so input of spaces only, e.g. "   ", leaves send
                // disabled and grey.
                if (s.toString().trim().length() == 0) {
                    sendButton.setClickable(false);
                    sendButton.setTextColor(getResources().getColor(R.color.work_send_gray));
                } else {
                    sendButton.setClickable(true);
                    sendButton.setTextColor(getResources().getColor(R.color.light_black));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        bottomCommentLayout = (RelativeLayout) findViewById(R.id.bottom_comment_layout);
        bottomCustomerLayout = (LinearLayout) findViewById(R.id.bottom_customer_detail_layout);
        bottomCustomerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until loadVisitDetail has stored a customer code.
                if (!TextUtils.isEmpty(customerCode)) {
                    Intent customerIntent = new Intent(IMWorkNewCardDetialActivity.this, CustomerDetailActivity.class);
                    customerIntent.putExtra("code", customerCode);
                    startActivity(customerIntent);
                }
            }
        });
        // Both bottom bars stay hidden until showWorkInfo picks one of them.
        bottomCustomerLayout.setVisibility(View.GONE);
        // 底部评论都隐藏
        bottomCommentLayout.setVisibility(View.GONE);
        hasDataLayout = (RelativeLayout) findViewById(R.id.has_data_layout);
        noDataLayout = (RelativeLayout) findViewById(R.id.no_data_layout);
    }

    /**
     * Needs sharedWorkEvent to be non-null. It builds workInfo from the event's data and sub type,
     * lets IMWorkInfo build the card views and takes the id from the event. The comments request
     * starts before the cards are added, and its reply is drawn later through message 0. Each call
     * appends the card views to cardContainer again.
     */
    private void showWorkInfo() {
        //初始化操作
        workInfoOperator = new IMWorkHandler(this);

        String data = sharedWorkEvent.getData();
        String subType = sharedWorkEvent.getSubType();
        workInfo = new IMWorkInfo(this);
        workInfo.setType(subType);
        workInfo.setCardText(data);
        workInfo.analyticalCardView(sharedWorkEvent);
        // The event's own id replaces the intent id. fetchComments, called below, sends it as
        // circleId.
        workInfoId = sharedWorkEvent.getImWorkId();
        workInfo.setId(workInfoId);
        // Needs the sub type set above to be an integer string.
        resolvePageName(workInfo);
        // 自己的个人信息
        UserSession.init(this);
        new UserInfo.UserInfoBuilder(this);
        // Asynchronous: the likes and comments appear only when the reply arrives.
        fetchComments();
        if (workInfo.getCard() != null) {
            // Null entries in the card array are skipped. Each other card fills the width and
            // keeps its own height.
            for (int i = 0; i < workInfo.getCard().length; i++) {
                if (workInfo.getCard()[i] != null) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    cardContainer.addView(workInfo.getCard()[i], layoutParams);
                }
            }
        }
        // replyToComment and the popup listener call hidePopup on this, so they depend on this
        // line having run.
        actionPopup = new ActionPopupWindow(this, this);

        titleView.setText(workInfo.getTypeStr());
        noDataLayout.setVisibility(View.GONE);
        hasDataLayout.setVisibility(View.VISIBLE);
        // showCustomerDetail is set only on the visit path, so the id and shared-event paths
        // always show the comment bar.
        if (showCustomerDetail) {
            bottomCustomerLayout.setVisibility(View.VISIBLE);
            bottomCommentLayout.setVisibility(View.GONE);
        } else {
            bottomCustomerLayout.setVisibility(View.GONE);
            bottomCommentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the event types 1 to 8 to a tracking page name; e.g. type "3" gives "gzqxqdd". Any
     * other number leaves trackPageName unchanged, and a type that is not an integer makes
     * parseInt throw NumberFormatException.
     */
    private void resolvePageName(IMWorkInfo workInfo) {
        switch (Integer.parseInt(workInfo.getType())) {
            case 1:
                trackPageName = "gzqxqbf";
                break;
            case 2:
                trackPageName = "gzqxqkq";
                break;
            case 3:
                trackPageName = "gzqxqdd";
                break;
            case 4:
                trackPageName = "gzqxqcx";
                break;
            case 5:
                trackPageName = "gzqxqxzkh";
                break;
            case 6:
                trackPageName = "gzqxqkhpz";
                break;
            case 7:
                trackPageName = "gzqxqfbxx";
                break;
            case 8:
                trackPageName = "gzqxqzdy";
                break;
        }
    }

    /**
     * Rebuilds the like heads and the comment rows from workInfo's two lists; a null workInfo
     * counts as having neither. It runs after the comments reply and after each local like or
     * comment, so it must leave nothing from its last run: the comment block is cleared first, and
     * the like row gets a new adapter.
     */
    @SuppressLint("InflateParams")
    private void refreshFabulousAndComments() {
        //初始化点赞的头像区域
        List<IMWorkComment> fabulousList = workInfo == null ? null : workInfo.getFabulous();
        boolean hasFabulous = true;
        if (fabulousList != null && fabulousList.size() != 0) {
            fabulousHeadImage.setVisibility(View.VISIBLE);
            fabulousLayout.setVisibility(View.VISIBLE);
            // A new list on each run, in the like list's order, so the heads follow that order.
            fabulousUserIds = new ArrayList<>();
            for (int i = 0; i < fabulousList.size(); i++) {
                IMWorkComment comment = fabulousList.get(i);
                String fabulousUserId = comment.getUserId();
                fabulousUserIds.add(fabulousUserId);
            }
            fabulousFlowLayout.setAdapter(new TagAdapter<String>(fabulousUserIds) {
                @Override
                public View getView(FlowLayout parent, int position, final String userId) {
                    // Each head is a new 25dp square image with 10dp of margin to its right, made
                    // for each position.
                    final ImageView headImage = new ImageView(context);
                    headImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            NetworkUtil2.dp2px(context, 25.0F), NetworkUtil2.dp2px(context, 25.0F));
                    params.rightMargin = NetworkUtil2.dp2px(context, 10.0F);
                    headImage.setLayoutParams(params);
                    // A user missing from the friend map gets a plain image with no picture loaded
                    // and no click action.
                    IMFriend imFriend = SOSApplication.getInstance().getAllFriends().get(userId);
                    if (imFriend != null) {
                        String headUrl = imFriend.getHeadUrl();
                        // buildDisplayOptions supplies the user's default head for the loading
                        // state and for a failed load.
                        SOSApplication.getGlobalImageLoader().displayImage(
                                ImageUrlHelper.toFullUrl(headUrl), headImage, buildDisplayOptions(userId));

                        headImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent2 = new Intent(IMWorkNewCardDetialActivity.this, ContactInfoActivity.class);
                                intent2.putExtra("im_contact_id", userId);
                                startActivity(intent2);

                            }
                        });
                    }
                    return headImage;
                }
            });
        } else {
            hasFabulous = false;
            fabulousLayout.setVisibility(View.GONE);
            fabulousHeadImage.setVisibility(View.GONE);
        }

        //初始化评论区域
        List<IMWorkComment> comments = workInfo == null ? null : workInfo.getComment();
        boolean hasComments = true;

        // 新增布局评论顶部横线
        if (comments != null && comments.size() != 0) {
            commentSeparator.setVisibility(View.VISIBLE);
        } else {
            commentSeparator.setVisibility(View.GONE);
        }
        // Cleared before refilling, so repeated refreshes do not stack rows.
        commentLayout.removeAllViews();
        comments = workInfo == null ? null : workInfo.getComment();
        LinearLayout.LayoutParams mLayoutParams = null;
        if (comments != null && comments.size() > 0) {
            for (int i = 0; i < comments.size(); i++) {
                final IMWorkComment comment = comments.get(i);
                View cview = LayoutInflater.from(this).inflate(R.layout.layout_comment_new, null);
                // The row's list index is stored as its tag. The row's click listener reads it
                // back and passes it to replyToComment, which indexes the same list.
                cview.setTag(Integer.valueOf(i));
                TextView name = (TextView) cview.findViewById(R.id.comment_person_name);
                TextView mtTextView = (TextView) cview.findViewById(R.id.comment_time);
                ImageView headImageView = (ImageView) cview.findViewById(R.id.comment_person_headimg);
                TextView contentTextView = (TextView) cview.findViewById(R.id.comment_content);
                mtTextView.setText(NetworkUtil2.formatTime(comment.getTime(), "MM-dd HH:mm"));
                final String commentUserId = comment.getUserId();
                IMFriend imFriend = SOSApplication.getInstance().getAllFriends().get(commentUserId);
                // Stays empty for a commenter missing from the friend map; the load is still made,
                // with the default head from buildDisplayOptions.
                String imageUrl = "";
                if (imFriend != null) {
                    imageUrl = imFriend.getHeadUrl();
                }
                SOSApplication.getGlobalImageLoader().displayImage(
                        ImageUrlHelper.toFullUrl(imageUrl), headImageView, buildDisplayOptions(commentUserId));
                headImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent2 = new Intent(IMWorkNewCardDetialActivity.this, ContactInfoActivity.class);
                        intent2.putExtra("im_contact_id", commentUserId);
                        startActivity(intent2);
                    }
                });

                String replyUserName = "";
                // Finds the nickname of the replied-to comment by id, and leaves it empty if that
                // comment is not in the list. getReplyCommentId must not be null: fetchComments
                // defaults it to "", and so does IMWorkComment for a comment sent from here.
                for (int innerI = 0; innerI < comments.size(); innerI++) {
                    if (comment.getReplyCommentId().equals(comments.get(innerI).getId())) {
                        replyUserName = comments.get(innerI).getNickname();
                        break;
                    }
                }
                name.setText(comment.getNickname());
                // An empty reply id marks a plain comment; any other id is shown as a reply.
                if ("".equals(comment.getReplyCommentId())) {
                    contentTextView.setText(comment.getMessage());
                } else {
                    // e.g. replyUserName "Li" and message "ok" give "回复Li:ok". The span runs from
                    // 2, just after the two-character prefix, to 2 + 2 = 4, so only the name is
                    // coloured. When the replied-to comment is not in the list the name is empty
                    // and the span covers nothing.
                    String formatContent = "回复" + replyUserName + ":" + comment.getMessage();
                    SpannableString spannableString = new SpannableString(formatContent);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#5883b5")),
                            2, 2 + replyUserName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    contentTextView.setText(spannableString, TextView.BufferType.SPANNABLE);
                }

                cview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (Integer) v.getTag();
                        replyToComment(pos);
                    }
                });
                commentLayout.addView(cview);
            }
            // The like icon is set here only when there are comments. The like button's own
            // listener covers the case with no comments.
            if (!isFabulousByMe()) {
                fabulousImage.setImageResource(R.drawable.fabulous_normal);
            } else {
                fabulousImage.setImageResource(R.drawable.fabulous_press);
            }
            // Stays null when there are no comments, so the margin code below then changes
            // nothing.
            mLayoutParams = (LinearLayout.LayoutParams) commentLayout.getLayoutParams();

        } else {
            hasComments = false;
        }
        //点赞和评论都存在的情况下和不存在的情况下，布局显示不同
        if (hasFabulous && hasComments) {
            // Comments with likes above them get a top margin of 0. Comments with no likes get
            // back the layout's original margin.
            if (mLayoutParams != null) {
                mLayoutParams.topMargin = 0;
            }
        } else {
            if (mLayoutParams != null) {
                mLayoutParams.topMargin = commentTopMargin;
                commentLayout.setLayoutParams(mLayoutParams);
            }
        }
        if (mLayoutParams != null) {
            commentLayout.setLayoutParams(mLayoutParams);
        }
        commentLayout.invalidate();
    }

    /**
     * 回复某个评论
     */
    private void replyToComment(int index) {
        // Own comments cannot be replied to. Only another user's comment becomes the reply target,
        // switches the input to reply mode 3 and sets the hint to that author's name.
        if (!workInfo.getComment().get(index).getUserId().equals(UserSession.getLoginId())) {
            // Only the index is kept, so it is looked up in the comment list again when the reply
            // is sent.
            this.replyIndex = index;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            commentInput.setHint("回复" + workInfo.getComment().get(index).getNickname());
            commentInput.requestFocus();
            actionPopup.hidePopup();
            commentMode = 3;
        }
    }

    /**
     * 点赞或取消赞
     */
    private void toggleFabulous() {
        // Searches the like list for the login user, as isFabulousByMe does. If the user is found
        // the like is removed; otherwise one is added.
        List<IMWorkComment> list = workInfo.getFabulous();
        boolean hasFabulous = false;
        String myUserId = UserSession.getLoginId();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                final IMWorkComment comment = list.get(i);
                String userId = comment.getUserId();
                // myUserId is the receiver of equals, so the login id must not be null. A like
                // entry with a null user id simply does not match.
                if (myUserId.equals(userId)) {
                    hasFabulous = true;
                    break;
                }
            }
        }
        if (hasFabulous) {
            workInfoOperator.removeFabulous(workInfo);
        } else {
            workInfoOperator.addFabulous(workInfo);
        }
        // Redraws from the lists as workInfoOperator left them.
        refreshFabulousAndComments();
    }

    /**
     * 发送一条评论
     */
    private void sendComment() {
        // A null comment list becomes an empty local list, so reply mode then finds no target.
        List<IMWorkComment> comments = workInfo.getComment();
        if (comments == null) {
            comments = new ArrayList<>();
        }
        String text = commentInput.getText().toString();
        // In reply mode the stored index must still be inside the list; e.g. replyIndex 4 with 3
        // comments sends nothing, and the input is still cleared below.
        if (commentMode == 3) {
            String replyTo = "";
            if (comments.size() > replyIndex) {
                replyTo = comments.get(replyIndex).getId();
                workInfoOperator.addReplyComment(workInfo, text, replyTo);
            }
        } else {
            workInfoOperator.addComment(workInfo, text);
        }
        refreshFabulousAndComments();
        // Clearing the input fires the text watcher, which disables send again.
        commentInput.setText("");
    }

    /**
     * Handles the send text and the back text; clicks on other views are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_im_work_send:
                UserTrackLogger.logClick("fs");
                // The keyboard is hidden before sending, and only when some view has focus to
                // supply a window token.
                if (getCurrentFocus() != null) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                }
                sendComment();
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                break;
            case R.id.top_left_text:
                UserTrackLogger.logClick("fh");
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClickPopListener(View v) {
        switch (v.getId()) {
            // Hides the popup, then likes or unlikes the event and scrolls to the bottom, where
            // the like row is.
            case R.id.btn_pop_comment_fabulous:
                actionPopup.hidePopup();
                toggleFabulous();
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                break;
            case R.id.btn_pop_comment_comment:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                commentInput.setHint("评论");
                commentInput.requestFocus();
                // Returns to plain comment mode, which drops any reply target chosen earlier.
                commentMode = 2;
                actionPopup.hidePopup();
                break;
            default:
                break;
        }
    }

    /**
     * 获取整个评论信息，点赞和评论
     */
    public void fetchComments() {
        // Uses workInfoId, so it must run after showWorkInfo sets the id. The callback parses the
        // reply, splits it into likes and comments and stores them in workInfo; message 0 then
        // makes the handler redraw.
        HttpClient client = SOSApplication.getAppDataHolder();

        JSONObject obj = new JSONObject();
        JSONArray ary = new JSONArray();
        try {
            obj.put("loginId", UserSession.getLoginId());
            obj.put("entCode", UserSession.getEntCode());
            JSONObject circle = new JSONObject();
            // Asks for the one circle with updateon "0". The circle object goes into the array as
            // its string form, not as a nested object.
            circle.put("updateon", "0");
            circle.put("circleId", workInfoId);
            ary.put(circle.toString());
            obj.put("jsonArray", ary);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams();
        // The whole request travels as one form field, userImReqStr, holding the JSON text.
        params.put("userImReqStr", obj.toString());

        client.post(this, AppConfig.getCommentsUrl(), params, new ResponseHandler2() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // An empty body is ignored. A body that is not a JSON array, or is an empty array,
                // throws JSONException, which is caught, so nothing is redrawn.
                if (!"".equals(responseString)) {
                    new Exception().printStackTrace();
                    try {
                        JSONArray imData = new JSONArray(responseString);
                        JSONObject imObject;
                        String circleId = "", data = "";
                        // Only the first element of the reply is read.
                        imObject = imData.getJSONObject(0);
                        if (imObject.has("circleId")) {
                            circleId = imObject.getString("circleId");
                        }
                        if (imObject.has("data")) {
                            data = imObject.getString("data");
                        }
                        // The reply's circleId overwrites the event id, and becomes empty when the
                        // key is absent.
                        workInfo.setId(circleId);
                        workInfo.setInnerMessageStr(data);
                        // data is itself JSON array text; each entry becomes one IMWorkComment.
                        JSONArray mDataJSONArray = new JSONArray(data);
                        commentList = new ArrayList<>();
                        for (int i = 0; i < mDataJSONArray.length(); i++) {
                            IMWorkComment tempComment = new IMWorkComment();

                            JSONObject obj = (JSONObject) mDataJSONArray.get(i);
                            String msgs = "";
                            long time = 0;
                            String msgid = "";
                            String senderid = "";
                            String occurtype = "";

                            // A key that is absent or null keeps its default: empty text, time 0
                            // or an empty id.
                            if (!obj.isNull("comment")) {
                                msgs = obj.getString("comment");
                            }
                            if (!obj.isNull("createon")) {
                                time = obj.getLong("createon");
                            }

                            // msgid holds login_id, the author; senderid holds type; and occurtype
                            // holds the entry id.
                            if (!obj.isNull("login_id")) {
                                msgid = obj.getString("login_id");
                            }
                            if (!obj.isNull("type")) {
                                senderid = obj.getString("type");
                            }

                            if (!obj.isNull("id")) {
                                occurtype = obj.getString("id");
                            }

                            String areCommentId = "";
                            if (!obj.isNull("are_comment_id")) {
                                areCommentId = obj.getString("are_comment_id");
                            }

                            tempComment.setMessage(msgs);
                            tempComment.setTime(time);
                            tempComment.setType(senderid);
                            tempComment.setUserId(msgid);
                            tempComment.setReplyCommentId(areCommentId);
                            // An entry with no id gets one built from author and type; e.g.
                            // login_id "u7" and type "2" give "u7_2". Reply lookups then match
                            // against this built id.
                            if ("".equals(occurtype)) {//历史数据没有id怎么办。
                                occurtype = msgid + "_" + senderid;
                            }
                            tempComment.setId(occurtype);
                            // An author missing from the friend map gets no nickname set here.
                            IMFriend friend = SOSApplication.getInstance().getAllFriends().get(msgid);
                            if (friend != null) {
                                tempComment.setNickname(friend.getName());
                            }

                            Logger.debug("IMWorkFragment", tempComment.toString());

                            commentList.add(tempComment);
                        }

                        // Briefly holds the full list; it is replaced below by the comments alone.
                        workInfo.setComment(commentList);

                        List<IMWorkComment> fabulousList = new ArrayList<>();
                        // Shadows the field of the same name. The loop below reads the field,
                        // named through the outer class, which still holds every parsed entry.
                        List<IMWorkComment> commentList = new ArrayList<>();
                        for (IMWorkComment comment : IMWorkNewCardDetialActivity.this.commentList) {
                            int type;
                            try {
                                // An entry with a non-integer type is skipped. Integer types other
                                // than 1, 2 and 3 match no case and are dropped.
                                type = Integer.valueOf(comment.getType());
                            } catch (NumberFormatException e) {
                                continue;
                            }

                            switch (type) {
                                // Types 2 and 3 are both shown as comments.
                                case 2:
                                case 3:
                                    commentList.add(comment);
                                    break;
                                // Type 1 is a like. Only the first like from each user is kept;
                                // e.g. two type 1 entries from "u7" give one head.
                                case 1:
                                    boolean hasFabulous = false;

                                    // 已经点赞的人不能重复点赞
                                    for (IMWorkComment innerComment : fabulousList) {
                                        if (innerComment.getUserId().equals(comment.getUserId())) {
                                            hasFabulous = true;
                                            break;
                                        }
                                    }
                                    if (!hasFabulous) {
                                        fabulousList.add(comment);
                                    }
                                    break;
                            }
                        }
                        workInfo.setFabulous(fabulousList);
                        workInfo.setComment(commentList);
                        // 获得点赞和评论信息后，刷新底部区域
                        Message msg = new Message();
                        // The redraw goes through the handler so it runs on the main thread, and
                        // it is dropped if the page has already been collected.
                        msg.what = 0;
                        handler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }


            // A failure is ignored; the page keeps whatever it already shows.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                //获取评论或点赞失败。

            }
        });
    }

    /**
     * One default head, chosen by IMHelper from the user id, is shown while loading, for an empty
     * address and on failure. Images are cached in memory and on disc, decoded as RGB_565 and
     * drawn round with a corner radius of 360.
     */
    private DisplayImageOptions buildDisplayOptions(String userId) {
        int errorImage = IMHelper.getDefaultHeadResId(userId);
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(errorImage)
                .showImageForEmptyUri(errorImage)
                .showImageOnFail(errorImage)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(360))
                .build();
    }

    /**
     * 是否已经点赞了
     */
    private boolean isFabulousByMe() {
        // Scans the like list in order for the login user; a null list means not liked.
        String selfUserId = UserSession.getLoginId();
        List<IMWorkComment> list = workInfo.getFabulous();
        boolean isFabulousByMe = false;

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                final IMWorkComment comment = list.get(i);
                String userId = comment.getUserId();
                if (selfUserId.equals(userId)) {
                    isFabulousByMe = true;
                    break;
                }
            }
        }
        return isFabulousByMe;
    }

    /**
     * Holds the page through a WeakReference so a queued message does not keep a closed page
     * alive; messages that arrive after the page is collected do nothing. Message 0 redraws likes
     * and comments, 1 shows the no-data layout and 2 shows the event from loadVisitDetail.
     * Messages 1 and 2 also dismiss the progress dialog.
     */
    static class ActivityHandler extends Handler {

        private WeakReference<IMWorkNewCardDetialActivity> activityRef;

        public ActivityHandler(IMWorkNewCardDetialActivity activity) {
            activityRef = new WeakReference<IMWorkNewCardDetialActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            IMWorkNewCardDetialActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        activity.refreshFabulousAndComments();
                        break;
                    case 1:// 获取拜访详情数据失败
                        DialogHelper.getInstance(activity).dismissProgress();
                        activity.hasDataLayout.setVisibility(View.GONE);
                        activity.noDataLayout.setVisibility(View.VISIBLE);
                        break;
                    case 2:// 获取拜访详情数据成功
                        DialogHelper.getInstance(activity).dismissProgress();
                        activity.showWorkInfo();
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Gson fills it by matching field names to the JSON keys imResult and imData, so renaming a
     * field breaks parsing. fetchWorkEvent treats imResult -1 as a failed reply.
     */
    @NoProguard
    public static class ImDataResponse {
        public int imResult;
        public List<IMCustomerConversation> imData;
    }

    /**
     * Loads the event for workInfoId. On success it stores the first conversation's event in
     * sharedWorkEvent and shows it. A blank body, a parse error, imResult -1 or a missing or empty
     * list all count as no data and end in a toast.
     */
    private void fetchWorkEvent() {
        IMHelper.fetchIMWorkCircle(this, workInfoId, new ResponseHandler2() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                boolean hasData = true;
                if (!TextUtils.isEmpty(responseString)) {
                    try {
                        ImDataResponse imDataResponse = new Gson().fromJson(responseString, ImDataResponse.class);
                        if (imDataResponse != null && imDataResponse.imResult != -1) {
                            if (imDataResponse.imData != null && !imDataResponse.imData.isEmpty()) {
                                // Only the first conversation is used.
                                sharedWorkEvent = imDataResponse.imData.get(0).toWorkEventData();
                                //刷新界面需要在UI线程执行，下同。
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWorkInfo();
                                    }
                                });
                            } else {
                                hasData = false;
                            }
                        } else {
                            hasData = false;
                        }
                    } catch (Exception e) {
                        // Any exception, Gson's included, counts as no data.
                        e.printStackTrace();
                        hasData = false;
                    }
                } else {
                    hasData = false;
                }

                if (!hasData) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(IMWorkNewCardDetialActivity.this, "获取工作圈数据失败");
                        }
                    });
                }
            }

            // A transport failure shows a toast that points to the network, on the main thread
            // through the handler.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(IMWorkNewCardDetialActivity.this, "获取工作圈数据失败，请检查网络");
                    }
                });
            }
        });
    }

    /**
     * Null until resolvePageName finds a type from 1 to 8.
     */
    @Override
    public String getUserTrackPageName() {
        //分析数据埋点用到的页面名页
        return trackPageName;
    }

    /**
     * Cancels an unfinished visit request when the page leaves the screen. The event and comment
     * requests keep no handle, so they are not cancelled here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        //如果有网络请求在后台未返回中，让她取消掉
        if (visitDetailTask != null && !visitDetailTask.isFinished()) {
            visitDetailTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // sharedWorkEvent is static, so it is cleared here to keep the next opening of this page
        // from showing this event; a page the system recreates (turned) keeps it.
        if (isFinishing()) {
            sharedWorkEvent = null;
        }
    }

    /**
     * 加载拜访详情
     */
    private void loadVisitDetail(String visitCode) {
        // Any unfinished earlier request is cancelled so that only one reply arrives.
        if (visitDetailTask != null && !visitDetailTask.isFinished()) {
            visitDetailTask.cancel(true);
        }
        JSONObject params = new JSONObject();
        try {
            params.put("visitCode", visitCode);
            params.put("entCode", UserSession.getEntCode());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        HttpClient client = SOSApplication.getAppDataHolder();
        RequestParams requestParams = new RequestParams();
        requestParams.put("userImReqStr", params.toString());
        // The handle returned by postCancelable is kept so back, onStop and the next call can
        // cancel it.
        visitDetailTask = client.postCancelable(context, AppConfig.getVisitDetailUrl(), requestParams, new ResponseHandler2() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    if (TextUtils.isEmpty(responseString)) {
                        // Routes an empty response into the catch below, where it is logged and
                        // reported through message 1.
                        throw new Exception();
                    }
                    // The body is a JSON object whose imData value is itself JSON object text,
                    // parsed a second time below. A missing key throws, and the catch sends
                    // message 1.
                    JSONObject json = new JSONObject(responseString);

                    if (json != null) {
                        String imData = json.getString("imData");

                        JSONObject data = new JSONObject(imData);

                        // org.json's getString also turns a numeric value into text, so imResult 0
                        // gives "0".
                        String imResult = json.getString("imResult");
                        // Only the string imResult "0" loads the event; any other value sends
                        // message 1.
                        if (data != null && !TextUtils.isEmpty(imResult) && imResult.equals("0")) {
                            String id = data.getString("id");
                            String loginId = data.getString("login_id");
                            Long time = data.getLong("createon");
                            String text = data.getString("text");
                            String subType = data.getString("type");
                            // Stored for the customer bar, which showWorkInfo shows on this path.
                            customerCode = data.getString("customer_code");
                            WorkEventData workEventData = new WorkEventData();
                            workEventData.setImWorkId(id);
                            workEventData.setUserId(loginId);
                            workEventData.setTime(time);
                            workEventData.setData(text);
                            workEventData.setSubType(subType);

                            // The event is handed on through the static field. Message 2 then runs
                            // showWorkInfo through the handler on the main thread.
                            sharedWorkEvent = workEventData;
                            handler.sendEmptyMessage(2);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    }
                } catch (Exception e) {
                    Logger.error("IMWorkNewCardDetialActivity", "拜访详情数据错误");
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }
            }

            // A transport failure is logged and reported through message 1, which closes the
            // dialog and shows the no-data layout.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                Logger.error("IMWorkNewCardDetialActivity",
                        "获取服务端拜访详情数据失败");
                handler.sendEmptyMessage(1);
            }
        });
    }
}
