/*
 * Lists the replies to a warning that arrive in the intent bundle, showing only those with
 * non-empty content. On open, each such reply is marked read through `WaringReplyDao`, and the
 * warning notification is refreshed. Leaving by the top-left button or the back key sets result
 * 2020 with the list position received, so the caller can return to that item.
 */
package com.talnodex.userdefined.warings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.LoginExtras;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.pushreceiver.PushNotifier;
import com.talnodex.util.NetworkUtil2;

import java.util.ArrayList;

public class WaringCheckReplyActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private ArrayList<WaringReply> replys;
    /**
     * Received in the bundle and handed back unchanged as "toPosition" when leaving.
     */
    private  int checkPosition;

    /**
     * Empty body; all setup happens in `initView`.
     */
    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        // Expects a bundle under "itemBundleReply" holding a serializable reply list at
        // "itemReplys" and an int at "checkPosition".
        Bundle bundle =getIntent().getBundleExtra("itemBundleReply");
        replys= (ArrayList<WaringReply>) bundle.getSerializable("itemReplys");
        checkPosition=bundle.getInt("checkPosition");

        ImageView leftLayout=(ImageView)findViewById(R.id.top_left_Btn);
        TextView centerText = (TextView) findViewById(R.id.top_activity_name);
        Button rightBtn = (Button) findViewById(R.id.top_right_btn);
        leftLayout.setOnClickListener(this);
        centerText.setText("回复");
        rightBtn.setVisibility(View.GONE);

        listView=(ListView)findViewById(R.id.waring_check_reply_list);
        listView.setAdapter(new ReplyAdapter(replys));
        // Walks the raw list, not the adapter's filtered copy, but acts only on replies with
        // content. The warning id must parse as a long, and the notifier is called once per such
        // reply.
        for(WaringReply reply:replys){
            if(!TextUtils.isEmpty(reply.getContent())) {
                WaringReplyDao notifier = new WaringReplyDao(WaringCheckReplyActivity.this);
                notifier.markRead(Long.parseLong(reply.getWarningId()), reply.getReplyCode());
                PushNotifier.notifyNewWarning(WaringCheckReplyActivity.this,false,LoginExtras.WARNING);
            }
        }
    }

    @Override
    public int getLayout() {
        return R.layout.waring_check_reply_activity;
    }

    /**
     * Only the top-left button is registered, so any click here leaves with the result.
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        //返回
        Intent intent = new Intent();
        intent.putExtra("toPosition",checkPosition);
        setResult(2020,intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the same result as the top-left button before finishing; the method returns
        // false for every key.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            Intent intent = new Intent();
            intent.putExtra("toPosition",checkPosition);
            setResult(2020,intent);
            finish();
        }
        return false;
    }


    class ReplyViewHolder{
        RelativeLayout checkLayout;
        TextView content;
        TextView date;
        LinearLayout container;
        TextView name;
    }
    /**
     * The constructor copies only replies with non-empty content, and a null list gives an empty
     * adapter. The hiding branch in `getView` is therefore a guard for rows this filter already
     * excludes.
     */
    class ReplyAdapter extends BaseAdapter {
        private ArrayList<WaringReply> replies=new ArrayList<WaringReply>();
        public ReplyAdapter(ArrayList<WaringReply> replys){
            if (replys != null) {
                for(int i=0;i<replys.size();i++){
                    if(!TextUtils.isEmpty(replys.get(i).getContent())){
                        replies.add(replys.get(i));
                    }
                }
            }
        }
        @Override
        public int getCount() {
            return replies.size();
        }

        @Override
        public Object getItem(int position) {
            return replies.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position serves as the row id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ReplyViewHolder viewHolder;
            if(null==convertView){
                viewHolder=new ReplyViewHolder();
                convertView= View.inflate(WaringCheckReplyActivity.this, R.layout.waring_check_reply_item,null);
                viewHolder.container=(LinearLayout)convertView.findViewById(R.id.waring_check_reply_ll);
                viewHolder.name=(TextView)convertView.findViewById(R.id.waring_reply_name);
                viewHolder.date=(TextView)convertView.findViewById(R.id.waring_reply_date);
                viewHolder.content=(TextView)convertView.findViewById(R.id.waring_reply_content);
                viewHolder.checkLayout=(RelativeLayout)convertView.findViewById(R.id.waring_reply_check_ll);
                convertView.setTag(viewHolder);
            }else{
                viewHolder=(ReplyViewHolder)convertView.getTag();
            }
            if(TextUtils.isEmpty(replies.get(position).getContent())){
                viewHolder.container.setVisibility(View.GONE);
                viewHolder.name.setVisibility(View.GONE);
                viewHolder.checkLayout.setVisibility(View.GONE);
            }else{
                viewHolder.container.setVisibility(View.VISIBLE);
                viewHolder.name.setVisibility(View.VISIBLE);
                viewHolder.checkLayout.setVisibility(View.VISIBLE);
                // An empty name is shown as "已删除人员".
                viewHolder.name.setText(TextUtils.isEmpty(replies.get(position).getName())? "已删除人员" : replies.get(position).getName());
                // A numeric date string is formatted as "MM-dd HH:mm"; any other non-empty or
                // empty value is shown as is.
                if(!TextUtils.isEmpty(replies.get(position).getDate()) && NetworkUtil2.isNumeric(replies.get(position).getDate())){
                    viewHolder.date.setText(NetworkUtil2.formatTime(replies.get(position).getDate(),"MM-dd HH:mm"));
                }else{
                    viewHolder.date.setText(replies.get(position).getDate());
                }
                viewHolder.content.setText(replies.get(position).getContent());
            }
            return convertView;
        }
    }
}
