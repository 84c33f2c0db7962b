/*
 * Shows one work message in detail: its card views, its time, the users who liked it and its
 * comment thread, with an input box for new comments and replies. onCreate must run initViews,
 * then loadData, then initTopBar, because loadData fills workInfo from the id in the launching
 * intent and the title is read from it. Likes, comments and replies go through the IMWorkHandler.
 * After each one, refreshFabulousAndComments rebuilds the like line and the comment views from
 * workInfo. commentMode and replyPosition are shared by the tap handlers and sendComment, and they
 * decide whether the input sends a plain comment or a reply to a chosen comment.
 */
package com.talnodex.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.dao.IMWorkComment;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.handler.IMWorkHandler;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.util.DateUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.UserSession;
import com.talnodex.widget.ActionPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class IMWorkCardDetialActivity extends FragmentActivity implements View.OnClickListener,
        ActionPopupWindow.OnPopClickListener
{

    /**
     * 工作消息
     */
    private IMWorkInfo workInfo;

    /**
     * 工作消息的ID
     */
    private String workInfoId;

    /**
     * 所有工作消息的操作类
     */
    private IMWorkHandler workInfoManager;

    /**
     * Receives each non-null view from workInfo.getCard(), stacked one below another at full
     * width.
     */
    private LinearLayout cardContainer;

    private TextView timeText;

    private ImageView commentButton;

    private LinearLayout messageLayout;

    private LinearLayout fabulousLayout;

    private TextView fabulousNameText;

    private LinearLayout commentLayout;

    /**
     * Divider between the like line and the comment list; it ends up visible only when both are
     * present.
     */
    private ImageView messageLine;

    // 2：评论，3：回复
    private int commentMode = 2;

    private TextView sendButton;

    private ScrollView scrollView;

    private EditText commentInput;

    private ActionPopupWindow commentPopMenu;

    /**
     * Index in workInfo.getComment() of the comment being replied to; set by startReply and read
     * by sendComment only when commentMode is 3.
     */
    private int replyPosition;

    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_work_item_card_detial);
        initViews();

        loadData();

        // The title comes from workInfo, so this call must follow loadData.
        initTopBar();
    }

    private void initTopBar()
    {
        TextView topLeftTextView = (TextView) findViewById(R.id.top_left_text);
        topLeftTextView.setText("返回");

        topLeftTextView.setOnClickListener(this);

        TextView top_right_text = (TextView) findViewById(R.id.top_right_text);
        top_right_text.setVisibility(View.GONE);

        TextView titleView = (TextView) findViewById(R.id.top_activity_name);
        titleView.setText(workInfo.getTypeStr());
    }

    /**
     * 初始化Views
     */
    private void initViews()
    {
        cardContainer = (LinearLayout) findViewById(R.id.ll_card);
        timeText = (TextView) findViewById(R.id.tv_time);

        commentButton = (ImageView) findViewById(R.id.btn_comment);
        commentButton.setOnClickListener(this);

        messageLayout = (LinearLayout) findViewById(R.id.ll_message);

        fabulousLayout = (LinearLayout) findViewById(R.id.ll_fabulous);
        fabulousNameText = (TextView) findViewById(R.id.tv_fabulous_name);

        commentLayout = (LinearLayout) findViewById(R.id.ll_comment);

        messageLine = (ImageView) findViewById(R.id.iv_message_line);

        sendButton = (TextView) findViewById(R.id.btn_im_work_send);
        sendButton.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so disabling has to come after it; the button
        // stays disabled until the text watcher sees non-blank input.
        sendButton.setClickable(false);

        scrollView = (ScrollView) findViewById(R.id.scroll);

        commentInput = (EditText) findViewById(R.id.et_im_work_comment);
        commentInput.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Whitespace-only text counts as empty, so input of "  " keeps the button gray and
                // unclickable.
                if (s.toString().trim().length() == 0)
                {
                    sendButton.setClickable(false);
                    sendButton.setTextColor(getResources().getColor(R.color.work_send_gray));
                }
                else
                {
                    sendButton.setClickable(true);
                    sendButton.setTextColor(getResources().getColor(R.color.light_black));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    private void loadData()
    {
        // The launching intent is expected to carry the message id under this key; every later
        // step reads the workInfo loaded from it.
        this.workInfoId = getIntent().getStringExtra("intent_workinfo_id");

        workInfoManager = new IMWorkHandler(this);

        workInfo = workInfoManager.loadWorkInfo(workInfoId);

        // Called before the card array is read below.
        workInfo.analyticalCardView();

        //当前登录的用户信息
        String userId = UserSession.getLoginAccount(this);
        userInfo = new UserInfo.UserInfoBuilder(this).build(userId);

        //加载工作消息
        for (int i = 0; i < workInfo.getCard().length; i++)
        {
            // Null slots in the card array are skipped.
            if (workInfo.getCard()[i] != null)
            {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                cardContainer.addView(workInfo.getCard()[i], layoutParams);
            }
        }

        //设置时间
        long createTime = workInfo.getCreateon();
        // Shows month, day and time only; the year is not shown.
        timeText.setText(DateUtil.format(createTime, "MM-dd HH:mm:ss"));

        //设置赞和评论
        refreshFabulousAndComments();

        //初始化PopMenu
        commentPopMenu = new ActionPopupWindow(this, this);

    }

    /**
     * 设置点赞和评论
     */
    private void refreshFabulousAndComments()
    {
        // 顶
        boolean isFabulous = false;
        List<IMWorkComment> fList = workInfo.getFabulous();
        String fabulousString = "";
        if (fList != null && fList.size() != 0)
        {
            fabulousLayout.setVisibility(View.VISIBLE);

            // Joins nicknames with a full-width comma and no comma after the last one, so likers
            // A, B and C give "A，B，C".
            for (int i = 0; i < fList.size(); i++)
            {
                if (i == fList.size() - 1)
                {
                    fabulousString = fabulousString + fList.get(i).getNickname();
                }
                else
                {
                    fabulousString = fabulousString + fList.get(i).getNickname() + "，";
                }
            }

            isFabulous = true;
        }
        else
        {
            fabulousLayout.setVisibility(View.GONE);
        }

        fabulousNameText.setText(fabulousString);

        boolean isComment = false;
        // 评论
        commentLayout.removeAllViews();
        LinearLayout.LayoutParams newLp = null;
        List<IMWorkComment> comments = workInfo.getComment();
        if (comments != null && comments.size() != 0)
        {
            isComment = true;

            messageLine.setVisibility(View.VISIBLE);

            // 添加评论嵌套View
            for (int i = 0; i < comments.size(); i++)
            {
                IMWorkComment comment = comments.get(i);
                View view = LayoutInflater.from(this).inflate(R.layout.layout_comment, null);
                // The tag is the comment's index in workInfo.getComment(); the click handler
                // passes it to startReply, which reads the same list.
                view.setTag(i);
                TextView chineseName = (TextView) view.findViewById(R.id.tv_comment_name);
                TextView replyName = (TextView) view.findViewById(R.id.tv_comment_reply_name);
                LinearLayout replyLl = (LinearLayout) view.findViewById(R.id.ll_comment_reply);
                TextView text = (TextView) view.findViewById(R.id.tv_comment_con);

                // 设置显示评论还是回复
                if ("".equals(comment.getReplyCommentId()))
                {
                    replyLl.setVisibility(View.GONE);
                }
                else
                {
                    replyLl.setVisibility(View.VISIBLE);
                }

                // 遍历回复人
                String replyString = "";
                // Linear search for the comment whose id equals this comment's reply id; if none
                // matches, the reply name stays empty.
                for (int j = 0; j < comments.size(); j++)
                {
                    if (comment.getReplyCommentId().equals(comments.get(j).getId()))
                    {
                        replyString = comments.get(j).getNickname();
                        break;
                    }
                }

                replyName.setText(replyString);
                chineseName.setText(comment.getNickname());
                text.setText(comment.getMessage());

                // 回复评论
                view.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    @Instrumented
                    public void onClick(View v)
                    {
                        VdsAgent.onClick(this, v);
                        int tag = (Integer) v.getTag();
                        startReply(tag);
                    }
                });

                commentLayout.addView(view);
            }
            // Captured only when comments exist; it is commentLayout's own params object, adjusted
            // below and then set back on it.
            newLp = (LinearLayout.LayoutParams) commentLayout.getLayoutParams();

        }

        // The whole like and comment area is hidden when there is neither a like nor a comment.
        if (!isFabulous && !isComment)
        {
            messageLayout.setVisibility(View.GONE);
        }
        else
        {
            messageLayout.setVisibility(View.VISIBLE);
        }

        // With both present, the divider separates them and the comment list has no top offset;
        // otherwise the divider is hidden and the list is pulled up by 10 dp, converted to pixels
        // by DensityUtil.
        if (isFabulous && isComment)
        {
            messageLine.setVisibility(View.VISIBLE);

            if (newLp != null)
            {
                newLp.topMargin = 0;
            }

        }
        else
        {
            messageLine.setVisibility(View.GONE);

            if (newLp != null)
            {
                newLp.topMargin = DensityUtil.dip2px(this, -10.0F);
                commentLayout.setLayoutParams(newLp);
            }
        }

        if (newLp != null)
        {
            commentLayout.setLayoutParams(newLp);
        }

        commentLayout.invalidate();

    }

    /**
     * Only a comment by another user switches the input to reply mode. Tapping your own comment
     * leaves the hint, mode and reply target unchanged.
     */
    private void startReply(int tag)
    {
        List<IMWorkComment> list = workInfo.getComment();
        if (!list.get(tag).getUserId().equals(UserSession.getUserId()))
        {
            this.replyPosition = tag;
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0,
                    InputMethodManager.HIDE_NOT_ALWAYS);
            commentInput.setHint("回复" + list.get(tag).getNickname());
            commentInput.requestFocus();
            commentPopMenu.dismissMenu();

            // Mode 3 stays in force after a send, until the pop menu's comment item sets it back
            // to 2.
            commentMode = 3;
        }
    }

    /**
     * 已赞则取消赞，否则点赞，然后刷新赞和评论
     * 
     */
    private void toggleFabulous()
    {
        List<IMWorkComment> fabulous = workInfo.getFabulous();
        String id = UserSession.getUserId();
        if (fabulous != null)
        {
            boolean hasFabulous = false;
            // The current user counts as having liked when any entry's user id matches theirs; a
            // null list means no likes, so the like is added.
            for (int i = 0; i < fabulous.size(); i++)
            {
                if (id.equals(fabulous.get(i).getUserId()))
                {
                    hasFabulous = true;
                    break;
                }
            }

            if (hasFabulous)
            {
                // The refresh below reads the like and comment lists from workInfo again to redraw
                // them.
                workInfoManager.removeFabulous(workInfo);
            }
            else
            {
                workInfoManager.addFabulous(workInfo);

            }

        }
        else
        {
            workInfoManager.addFabulous(workInfo);

        }

        // 刷新赞和评论
        refreshFabulousAndComments();

    }

    /**
     * 发送评论或回复
     */
    private void sendComment()
    {
        List<IMWorkComment> commList = workInfo.getComment();
        // A null list becomes an empty one, so in reply mode the bounds check below fails and
        // nothing is sent.
        if (commList == null)
        {
            commList = new ArrayList<IMWorkComment>();
        }

        String userComment = commentInput.getText().toString();
        if (commentMode == 3)
        {
            // replyPosition must still index an existing comment: with 3 comments, positions 0 to
            // 2 send a reply to that comment's id, and any other value sends nothing.
            if (commList != null && commList.size() > replyPosition)
            {
                String replyId = commList.get(replyPosition).getId();

                workInfoManager.addReplyComment(workInfo, userComment, replyId);
            }
        }
        else
        {
            workInfoManager.addComment(workInfo, userComment);
        }

        refreshFabulousAndComments();

        // Clearing the input fires the text watcher, which grays out and disables the send button
        // again.
        commentInput.setText("");
    }

    @Override
    @Instrumented
    public void onClick(View v)
    {
        VdsAgent.onClick(this, v);
        switch (v.getId())
        {
        // 第一个大回复按钮显示PopMenu
            case R.id.btn_comment:
                boolean isFabulous = false;
                List<IMWorkComment> fabulous = workInfo.getFabulous();
                String id = UserSession.getUserId();
                // Uses the same like check as toggleFabulous to label the pop menu's like item as
                // cancel or like before the menu is shown beside the tapped button.
                if (fabulous != null)
                {
                    boolean hasFabulous = false;
                    for (int i = 0; i < fabulous.size(); i++)
                    {
                        if (id.equals(fabulous.get(i).getUserId()))
                        {
                            hasFabulous = true;
                            break;
                        }
                    }

                    if (hasFabulous)
                    {
                        isFabulous = true;
                    }
                }

                if (isFabulous)
                {
                    commentPopMenu.setFabulousText("取消");
                }
                else
                {
                    commentPopMenu.setFabulousText("赞");
                }

                commentPopMenu.showAt(v);
                break;

            // 发送
            case R.id.btn_im_work_send:
                // 隐藏键盘
                if (this.getCurrentFocus() != null)
                {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // 发送评论
                sendComment();

                // Scrolls to the bottom of the detail, where the comment list ends.
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                break;

            case R.id.top_left_text:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClickPopListener(View v)
    {
        int id = v.getId();
        // Only the pop menu's like and comment items are handled; taps on other views are ignored.
        if (id == R.id.btn_pop_comment_fabulous)
        {
            commentPopMenu.dismissMenu();
            // 赞
            toggleFabulous();
            // Scrolls to the bottom so the redrawn like and comment area is in view.
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
        else if (id == R.id.btn_pop_comment_comment)
        {
            // 评论
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0,
                    InputMethodManager.HIDE_NOT_ALWAYS);
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);

            commentInput.setHint("评论");
            commentInput.requestFocus();

            // Switches sendComment back to plain comments; replyPosition keeps its old value but
            // is not read in this mode.
            commentMode = 2;
            commentPopMenu.dismissMenu();

        }
    }

}
