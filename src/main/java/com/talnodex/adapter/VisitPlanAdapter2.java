/*
 * Binds a mixed list of visit entries, work tasks and sub-tasks to one recycled row layout for a
 * list view. getView chooses each row's content from the item's runtime type. For visit entries it
 * also uses the mode passed to setData. Status strings on each model pick the action label's text,
 * its style, and whether a done icon shows in its place. Rows are reused through a ViewHolder kept
 * in the view's tag, so each bind has to set every property that an earlier item may have changed.
 * Taps on the action label go to the visit or work-task listener registered through the setters,
 * together with the row position.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.SubWorkTaskModle;
import com.talnodex.dao.WorkTaskModle;
import com.talnodex.entity.VisitEntity;
import com.talnodex.handler.OrgDao;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VisitPlanAdapter2 extends BaseAdapter {
    private Context context;
    /**
     * Marks temporary visits. It is loaded and sized once in the constructor and shared by every
     * visit row whose temp flag is "1".
     */
    private Drawable tempIcon;
    /**
     * Receives taps on a visit row's action label. It stays null until setVisitListener is called,
     * and the click handler checks for null at tap time, so taps before registration do nothing.
     */
    private VisitClickListener visitListener;
    /**
     * Looks up employee names by code. Mode 3 visit rows and sub-task rows show the result as
     * their bottom-left text.
     */
    private com.talnodex.handler.OrgDao personHelper;
    private WorkTaskClickListener workTaskListener;
    /**
     * Holds elements of mixed types. getView dispatches on each element's class, so VisitEntity,
     * WorkTaskModle and SubWorkTaskModle objects can sit side by side in one list.
     */
    private List<Object> items;

    /**
     * Caches a row's child views in that row's tag so a recycled row skips findViewById. A holder
     * belongs to one inflated row for as long as that row exists.
     */
    private static class ViewHolder {
        public TextView tipText;
        public TextView nameText;
        public TextView addressText;
        public TextView leftBottomText;
        public TextView rightBottomText;
        public RelativeLayout bottomLayout;
        public ImageView tipImage;
        public View divider;
    }

    /**
     * Selects which of the four visit-row variants (1 to 4) getView builds. Any other value,
     * including the initial 0, skips the mode switch, so the bottom bar and action label keep what
     * the reset and earlier binds left.
     */
    private int mode = 0;

    /**
     * Stores the list by reference together with the mode. The adapter does not refresh itself, so
     * the caller must call notifyDataSetChanged afterwards for the list view to redraw.
     */
    public void setData(List<Object> items, int mode, int currentPage) {
        this.items = items;
        this.mode = mode;
    }

    /**
     * Callback for the visit action label. The mode argument is the adapter's mode at the moment
     * of the tap, so the receiver can tell which row variant produced it.
     */
    public interface VisitClickListener {
        void onVisitAction(int position, int mode);
    }

    public void setVisitListener(VisitClickListener listener) {
        visitListener = listener;
    }

    /**
     * Reused buffer for employee names. It is cleared before each use so a name from the previous
     * row never carries over.
     */
    private StringBuilder nameBuilder;

    /**
     * Creates the org lookup helper and loads the temp icon once. The list starts empty rather
     * than null, so getCount returns 0 until setData is called.
     */
    public VisitPlanAdapter2(Context context) {
        visitListener = null;
        this.context = context;
        this.items = new ArrayList<Object>();
        personHelper = new OrgDao(context);
        nameBuilder = new StringBuilder();

        // setCompoundDrawables draws a drawable inside its own bounds, and a freshly loaded
        // drawable has empty bounds. The icon is therefore sized to its minimum width and height
        // here; without this it would not appear.
        tempIcon = context.getResources().getDrawable(R.drawable.visit_temporary1);
        tempIcon.setBounds(0, 0, tempIcon.getMinimumWidth(), tempIcon.getMinimumHeight());

    }

    @Override
    public int getCount() {
        // The null check makes setData(null, ...) produce an empty list instead of throwing in the
        // list view.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list. The list view only
        // asks for positions below getCount.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id does not follow its item when the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Logger.log("VisitEntityAdapter", "getView position=" + position);
        View v = convertView;
        ViewHolder holder = null;
        try {
            if (v == null) {

                // With a null parent the root's layout_ attributes are dropped, and the list view
                // applies its own layout params to the row.
                v = LayoutInflater.from(context).inflate(R.layout.visitplanhistoryitem,
                        null);

                holder = new ViewHolder();
                holder.nameText = (TextView) v.findViewById(R.id.name);
                holder.addressText = (TextView) v.findViewById(R.id.address);
                holder.tipText = (TextView) v.findViewById(R.id.tiptext);
                holder.leftBottomText = (TextView) v.findViewById(R.id.leftbottomview);
                holder.rightBottomText = (TextView) v.findViewById(R.id.rightbottomview);
                holder.tipImage = (ImageView) v.findViewById(R.id.tipimg);
                holder.bottomLayout = (RelativeLayout) v.findViewById(R.id.bottomLayout);
                holder.divider = v.findViewById(R.id.dividerview);
                // Storing the holder in the tag is what lets the else branch below recover it from
                // a recycled row.
                v.setTag(holder);
            } else
                holder = (ViewHolder) v.getTag();
            // A recycled row may carry a disabled or hidden label from an earlier pending,
            // visiting or revoked row. The label and done icon are therefore made visible,
            // clickable and enabled before every bind, and the branches below hide them again
            // where needed.
            holder.tipText.setClickable(true);
            holder.tipText.setEnabled(true);
            holder.tipImage.setVisibility(View.VISIBLE);
            holder.tipText.setVisibility(View.VISIBLE);
            // Items of any type other than the three handled here keep only this reset plus
            // whatever the recycled row showed before.
            if (getItem(position) instanceof VisitEntity) {
                VisitEntity entity = (VisitEntity) getItem(position);

                CustomerModle cusModle = entity.getCustomer();
                // Without a customer, the name reads "客户不存在" ("customer does not exist"). The
                // address stays in place but is hidden, and the action label and bottom bar are
                // removed. No listener is attached on this path; the label is GONE, so it takes no
                // taps.
                if (cusModle == null) {
                    Logger.log("VisitEntityAdapter", "cusModle is null ,position = "
                            + position);
                    holder.nameText.setText("客户不存在");
                    holder.nameText.setCompoundDrawables(null, null, null, null);
                    holder.addressText.setVisibility(View.INVISIBLE);
                    holder.tipImage.setVisibility(View.GONE);
                    holder.tipText.setVisibility(View.GONE);
                    holder.bottomLayout.setVisibility(View.GONE);
                } else {
                    holder.nameText.setText(cusModle.getName());
                    holder.addressText.setVisibility(View.VISIBLE);

                    // A fresh map icon is loaded on every bind. Its bounds have to be set for
                    // setCompoundDrawables, just as for the temp icon.
                    Drawable addressdabl = this.context.getResources().getDrawable(
                            R.drawable.public_map_icon);
                    addressdabl.setBounds(0, 0, addressdabl.getMinimumWidth(),
                            addressdabl.getMinimumHeight());
                    holder.addressText.setCompoundDrawables(addressdabl, null, null, null);

                    // Temp flag "1" puts the shared temp icon to the right of the name. Otherwise
                    // the icon is cleared, because the recycled row may have shown it for an
                    // earlier item.
                    if (entity.getTempFlag().equals("1")) {

                        holder.nameText.setCompoundDrawables(null, null, tempIcon, null);

                    } else {
                        holder.nameText.setCompoundDrawables(null, null, null, null);
                    }

                    // Sets button styling for statuses "-1" and "1" only. The label text is chosen
                    // per mode below, and mode 3 replaces this styling with a plain transparent
                    // look.
                    if (entity.getVisitStatus().equals("-1")) {
                        holder.tipText.setTextAppearance(this.context,
                                R.style.textcolor_pressed_white_normal_red);
                        holder.tipText.setBackgroundResource(R.drawable.visit_plan_item_btn_start_bg);
                    } else if (entity.getVisitStatus().equals("1")) {
                        holder.tipText.setTextAppearance(this.context,
                                R.style.textcolor_pressed_red_normal_white);
                        holder.tipText.setBackgroundResource(R.drawable.visit_plan_item_btn_continue_bg);
                    }


                    switch (this.mode) {
                        case 1:

                            // Mode 1 shows no bottom bar. Status "-1" shows "开始" (start), "1"
                            // shows "继续" (continue), and "0" swaps the label for the done icon.
                            // INVISIBLE rather than GONE keeps the row width stable whichever of
                            // the two is showing.
                            setBottomVisible(false, holder);

                            if (entity.getVisitStatus().equals("-1")) {
                                holder.tipImage.setVisibility(View.INVISIBLE);
                                holder.tipText.setVisibility(View.VISIBLE);
                                holder.tipText.setText("开始");
                            } else if (entity.getVisitStatus().equals("1")) {
                                holder.tipImage.setVisibility(View.INVISIBLE);
                                holder.tipText.setVisibility(View.VISIBLE);
                                holder.tipText.setText("继续");
                            } else if (entity.getVisitStatus().equals("0")) {

                                holder.tipImage.setVisibility(View.VISIBLE);
                                holder.tipText.setVisibility(View.INVISIBLE);

                            }
                            break;
                        case 2:
                            // Mode 2 shows a bottom bar with a days-since-last-visit note on the
                            // left, hides the right text, and shows no action for any status.
                            setBottomVisible(true, holder);
                            setActionVisible(false, holder);
                            // The customer's last visit time is a string parsed as a millisecond
                            // timestamp and compared against System.currentTimeMillis. An empty or
                            // non-positive value means there is no known visit.
                            String uploadDateStr = cusModle.getLastVisitTime();
                            if (TextUtils.isEmpty(uploadDateStr)) {
                                holder.leftBottomText.setText("多日未拜访");
                            } else {
                                long uploadDate = Long.parseLong(uploadDateStr);
                                if (uploadDate <= 0)
                                    holder.leftBottomText.setText("多日未拜访");
                                else {
                                    // If getDaysBetween returns 0 the text is "今日已拜访" (visited
                                    // today). A return of 7 gives "7日未拜访". Anything above 60, or a
                                    // negative count, falls back to "多日未拜访" (not visited for many
                                    // days).
                                    int day = DateUtils
                                            .getDaysBetween(uploadDate, System.currentTimeMillis());
                                    if (day == 0) {
                                        holder.leftBottomText.setText("今日已拜访");
                                    } else {
                                        if (day > 60 || day < 0) {
                                            holder.leftBottomText.setText("多日未拜访");
                                        } else {
                                            holder.leftBottomText.setText(day + "日未拜访");
                                        }
                                    }
                                }
                            }
                            // The colour is set explicitly because the same TextView gets #999999
                            // in mode 3 and in sub-task rows, and a recycled row would otherwise
                            // keep that colour.
                            holder.leftBottomText.setTextColor(Color.parseColor("#e15151"));
                            holder.rightBottomText.setVisibility(View.INVISIBLE);
                            // All three status checks hide both the label and the icon, matching
                            // setActionVisible above. Any other status string also leaves them
                            // hidden, so the outcome is the same for every status.
                            if (entity.getVisitStatus().equals("-1")) {
                                holder.tipImage.setVisibility(View.INVISIBLE);
                                holder.tipText.setVisibility(View.INVISIBLE);
                            } else if (entity.getVisitStatus().equals("1")) {
                                holder.tipImage.setVisibility(View.INVISIBLE);
                                holder.tipText.setVisibility(View.INVISIBLE);
                            } else if (entity.getVisitStatus().equals("0")) {
                                holder.tipImage.setVisibility(View.INVISIBLE);
                                holder.tipText.setVisibility(View.INVISIBLE);

                            }
                            break;
                        case 3:
                            // Mode 3 shows the visit's employee name bottom-left and,
                            // bottom-right, how long ago the entry was edited or the customer was
                            // last visited. The label becomes a non-interactive status tag.
                            setBottomVisible(true, holder);
                            nameBuilder.delete(0, nameBuilder.length());
                            if (personHelper != null) {
                                nameBuilder.append(personHelper.getEmployeeName(entity.getEmployeeCode()));
                            }
                            holder.leftBottomText.setText(nameBuilder.toString());

                            holder.leftBottomText.setTextColor(Color.parseColor("#999999"));
                            // Status "-1" hides the elapsed time. Every other status shows it.
                            if (entity.getVisitStatus().equals("-1")) {
                                holder.rightBottomText.setVisibility(View.INVISIBLE);
                            } else {
                                holder.rightBottomText.setVisibility(View.VISIBLE);
                                holder.rightBottomText.setTextColor(Color.parseColor("#999999"));
                                // The entry's edit time is used first, then the customer's last
                                // visit time. With neither, the text is the fixed "1小时前" ("1 hour
                                // ago"). If formatTimeSpan returns empty, no text is set and the
                                // recycled row keeps its previous time text.
                                String uploadTimeStr = cusModle.getLastVisitTime();
                                String editStr = entity.getEditTime();
                                if (TextUtils.isEmpty(editStr)) {
                                    if (TextUtils.isEmpty(uploadTimeStr)) {
                                        holder.rightBottomText.setText("1小时前");
                                    } else {
                                        String t = DateUtils.formatTimeSpan(Long.parseLong(uploadTimeStr), Calendar.getInstance()
                                                .getTimeInMillis());
                                        if (!TextUtils.isEmpty(t))
                                            holder.rightBottomText.setText(t + "前");
                                    }
                                } else {
                                    String str = DateUtils.formatTimeSpan(Long
                                                    .parseLong(editStr),
                                            Calendar.getInstance().getTimeInMillis());
                                    if (!TextUtils.isEmpty(str))
                                        holder.rightBottomText.setText(str + "前");
                                }
                            }

                            // Statuses "-1" ("待拜访", pending) and "1" ("拜访中", visiting) turn the
                            // label into a plain tag with a transparent background and a plain
                            // style. setEnabled(false) is what actually blocks taps here, because
                            // setOnClickListener further down makes the view clickable again.
                            if (entity.getVisitStatus().equals("-1")) {
                                holder.tipImage.setVisibility(View.INVISIBLE);
                                holder.tipText.setVisibility(View.VISIBLE);
                                holder.tipText.setText("待拜访");
                                holder.tipText.setClickable(false);
                                holder.tipText.setEnabled(false);
                                holder.tipText
                                        .setBackgroundResource(R.drawable.transparent);
                                holder.tipText
                                        .setTextAppearance(this.context,
                                                R.style.textcolor_normal_subworktaskmodle);
                            } else if (entity.getVisitStatus().equals("1")) {
                                holder.tipImage.setVisibility(View.INVISIBLE);
                                holder.tipText.setVisibility(View.VISIBLE);
                                holder.tipText.setText("拜访中");
                                holder.tipText.setClickable(false);
                                holder.tipText.setEnabled(false);
                                holder.tipText
                                        .setBackgroundResource(R.drawable.transparent);
                                holder.tipText
                                        .setTextAppearance(this.context,
                                                R.style.textcolor_normal_subworktaskmodle);
                            } else if (entity.getVisitStatus().equals("0")) {

                                // Status "0" shows the done icon in place of the label.
                                holder.tipImage.setVisibility(View.VISIBLE);
                                holder.tipText.setVisibility(View.INVISIBLE);

                            }
                            break;
                        case 4:
                            // Mode 4 matches mode 1, except that status "-1" reads "补拜访" (make-up
                            // visit).
                            setBottomVisible(false, holder);
                            if (entity.getVisitStatus().equals("-1")) {
                                holder.tipImage.setVisibility(View.INVISIBLE);
                                holder.tipText.setVisibility(View.VISIBLE);
                                holder.tipText.setText("补拜访");
                            } else if (entity.getVisitStatus().equals("1")) {
                                holder.tipImage.setVisibility(View.INVISIBLE);
                                holder.tipText.setVisibility(View.VISIBLE);
                                holder.tipText.setText("继续");
                            } else if (entity.getVisitStatus().equals("0")) {

                                holder.tipImage.setVisibility(View.VISIBLE);
                                holder.tipText.setVisibility(View.INVISIBLE);

                            }
                            break;

                        default:
                            break;
                    }

                    // The address is set after the switch so every mode gets it. An empty location
                    // shows "未标注地址" (address not marked).
                    if (TextUtils.isEmpty(cusModle.getLocDesc())) {
                        holder.addressText.setText("未标注地址");
                    } else {
                        holder.addressText.setText(cusModle.getLocDesc());
                    }

                    // A new listener is attached on each bind so it captures this row's position.
                    // mode is read from the field when the tap happens, so a setData call between
                    // bind and tap changes the mode that gets reported.
                    holder.tipText.setOnClickListener(new OnClickListener() {

                        @Instrumented
                        @Override
                        public void onClick(View v) {
                            // The click is handed to VdsAgent before the registered listener is
                            // called.
                            VdsAgent.onClick(this, v);
                            if (visitListener != null)
                                visitListener.onVisitAction(position, mode);
                        }
                    });

                }
            } else if (getItem(position) instanceof WorkTaskModle) {
                // Work task rows use the title as the name, drop any temp icon, hide the bottom
                // bar and put a customer icon before the second line. The label reflects the
                // task's flow, operator and local status.
                WorkTaskModle workTaskModle = (WorkTaskModle) getItem(position);

                holder.nameText.setText(workTaskModle.getTitle());
                holder.nameText.setCompoundDrawables(null, null, null, null);
                String tempCSName = workTaskModle.getRefCustomerName();
                Drawable addressdabl = this.context.getResources().getDrawable(
                        R.drawable.event_customer_icon);
                addressdabl.setBounds(0, 0, addressdabl.getMinimumWidth(), addressdabl.getMinimumHeight());
                holder.addressText.setCompoundDrawables(addressdabl, null, null, null);

                setBottomVisible(false, holder);

                // The listener is attached before the status checks because setOnClickListener
                // makes the view clickable. The revoked branch's setClickable(false) only sticks
                // because it runs after this call.
                holder.tipText.setOnClickListener(new OnClickListener() {

                    @Instrumented
                    @Override
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        if (workTaskListener != null)
                            workTaskListener.onWorkTaskAction(position, workTaskModle, v);

                    }
                });

                // The checks run in this order and the first match wins: flow "2" (revoked), then
                // flow "1" with operator "1", then local status "0", "1" and "2". A task matching
                // none keeps the reset label with whatever text and style the recycled row had.
                if (workTaskModle.getFlowStatus().equals("2")) {
                    holder.tipText.setText("已撤销");
                    holder.tipText.setClickable(false);
                    holder.tipText.setBackgroundResource(R.drawable.transparent);
                    holder.tipText.setTextAppearance(this.context, R.style.textcolor_normal_subworktaskmodle);
                    holder.tipText.setVisibility(View.VISIBLE);
                    holder.tipImage.setVisibility(View.INVISIBLE);
                    // Without a customer name, the second line is removed and the title is centred
                    // vertically. With one, the title sits at the bottom of its area above the
                    // second line. Every branch below repeats this same choice.
                    if (TextUtils.isEmpty(tempCSName)) {
                        holder.nameText.setGravity(Gravity.CENTER_VERTICAL);
                        holder.addressText.setVisibility(View.GONE);
                    } else {
                        holder.addressText.setText(tempCSName);
                        holder.addressText.setVisibility(View.VISIBLE);
                        holder.nameText.setGravity(Gravity.BOTTOM);
                    }
                } else if (workTaskModle.getFlowStatus().equals("1") && workTaskModle.getOperatorStatus().equals("1")) {
                    holder.tipText.setVisibility(View.INVISIBLE);
                    holder.tipImage.setVisibility(View.VISIBLE);

                    if (!TextUtils.isEmpty(workTaskModle.getTaskContent())) {
                        holder.addressText.setText(workTaskModle.getTaskContent());
                        holder.addressText.setVisibility(View.VISIBLE);
                        holder.nameText.setGravity(Gravity.BOTTOM);
                        Drawable tempDrawable = this.context.getResources().getDrawable(R.drawable.worktaskend);
                        tempDrawable.setBounds(0, 0, tempDrawable.getMinimumWidth(), tempDrawable.getMinimumHeight());
                        holder.addressText.setCompoundDrawables(tempDrawable, null, null, null);
                    } else {
                        if (TextUtils.isEmpty(tempCSName)) {
                            holder.nameText.setGravity(Gravity.CENTER_VERTICAL);
                            holder.addressText.setVisibility(View.GONE);
                        } else {
                            holder.addressText.setText(tempCSName);
                            holder.addressText.setVisibility(View.VISIBLE);
                            holder.nameText.setGravity(Gravity.BOTTOM);
                        }
                    }
                } else if (workTaskModle.getLocalStatus().equals("0")) {
                    // Local status "0" shows a start button styled like a mode 1 visit start.
                    holder.tipText.setText("开始");
                    holder.tipText.setBackgroundResource(R.drawable.visit_plan_item_btn_start_bg);
                    holder.tipText.setTextAppearance(this.context, R.style.textcolor_pressed_white_normal_red);
                    holder.tipText.setVisibility(View.VISIBLE);
                    holder.tipImage.setVisibility(View.INVISIBLE);


                    if (mode == 4) {
                        holder.tipText.setText("开始");
                    }

                    if (TextUtils.isEmpty(tempCSName)) {
                        holder.nameText.setGravity(Gravity.CENTER_VERTICAL);
                        holder.addressText.setVisibility(View.GONE);
                    } else {
                        holder.addressText.setText(tempCSName);
                        holder.addressText.setVisibility(View.VISIBLE);
                        holder.nameText.setGravity(Gravity.BOTTOM);
                    }

                } else if (workTaskModle.getLocalStatus().equals("1")) {
                    // Local status "1" shows a continue button. Draft content is prefixed with
                    // "[草稿]" ("[draft]"), and the worktaskdraft icon replaces the customer icon.
                    holder.tipText.setVisibility(View.VISIBLE);
                    holder.tipText.setText("继续");
                    holder.tipText.setBackgroundResource(R.drawable.visit_plan_item_btn_continue_bg);
                    holder.tipText.setTextAppearance(this.context, R.style.textcolor_pressed_red_normal_white);
                    holder.tipImage.setVisibility(View.INVISIBLE);


                    if (!TextUtils.isEmpty(workTaskModle.getTaskContent())) {
                        // For content "call back", the result is "[草稿]call back". The first 4
                        // characters are coloured #e15151 and the remaining 9 #999999, all at 12
                        // dip.
                        Spannable contentSpan = buildColoredText("[草稿]", workTaskModle.getTaskContent(), 12, 12, "#e15151", "#999999");
                        holder.addressText.setText(contentSpan);
                        holder.addressText.setVisibility(View.VISIBLE);
                        holder.nameText.setGravity(Gravity.BOTTOM);
                        Drawable tempDrawable = this.context.getResources().getDrawable(R.drawable.worktaskdraft);
                        tempDrawable.setBounds(0, 0, tempDrawable.getMinimumWidth(), tempDrawable.getMinimumHeight());
                        holder.addressText.setCompoundDrawables(tempDrawable, null, null, null);
                    } else {
                        if (TextUtils.isEmpty(tempCSName)) {
                            holder.nameText.setGravity(Gravity.CENTER_VERTICAL);
                            holder.addressText.setVisibility(View.GONE);
                        } else {
                            holder.addressText.setText(tempCSName);
                            holder.addressText.setVisibility(View.VISIBLE);
                            holder.nameText.setGravity(Gravity.BOTTOM);
                        }
                    }

                } else if (workTaskModle.getLocalStatus().equals("2")) {
                    // Local status "2" is handled the same way as the flow "1" and operator "1"
                    // case: done icon, with task content and the end icon when content exists.
                    holder.tipText.setVisibility(View.INVISIBLE);
                    holder.tipImage.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(workTaskModle.getTaskContent())) {
                        holder.addressText.setText(workTaskModle.getTaskContent());
                        holder.addressText.setVisibility(View.VISIBLE);
                        holder.nameText.setGravity(Gravity.BOTTOM);
                        Drawable tempDrawable = this.context.getResources().getDrawable(R.drawable.worktaskend);
                        tempDrawable.setBounds(0, 0, tempDrawable.getMinimumWidth(), tempDrawable.getMinimumHeight());
                        holder.addressText.setCompoundDrawables(tempDrawable, null, null, null);
                    } else {
                        if (TextUtils.isEmpty(tempCSName)) {
                            holder.nameText.setGravity(Gravity.CENTER_VERTICAL);
                            holder.addressText.setVisibility(View.GONE);
                        } else {
                            holder.addressText.setText(tempCSName);
                            holder.addressText.setVisibility(View.VISIBLE);
                            holder.nameText.setGravity(Gravity.BOTTOM);
                        }
                    }
                }

            } else if (getItem(position) instanceof SubWorkTaskModle) {
                // Sub-task rows show the executor's name bottom-left and an elapsed time
                // bottom-right. No listener is attached in this branch, so only the label's text
                // and style change with the flow state.
                SubWorkTaskModle subWorkTaskModle = (SubWorkTaskModle) getItem(position);
                setBottomVisible(true, holder);
                nameBuilder.delete(0, nameBuilder.length());
                if (personHelper != null) {
                    nameBuilder.append(personHelper.getEmployeeName(subWorkTaskModle.getExecuteEmployeeCode()));
                }
                holder.leftBottomText.setText(nameBuilder.toString());

                holder.leftBottomText.setTextColor(Color.parseColor("#999999"));

                Drawable addressdabl = this.context.getResources().getDrawable(R.drawable.event_customer_icon);
                addressdabl.setBounds(0, 0, addressdabl.getMinimumWidth(), addressdabl.getMinimumHeight());
                holder.addressText.setCompoundDrawables(addressdabl, null, null, null);

                // Clearing clickable after the reset stops a listener left on the recycled label
                // by an earlier work-task or visit bind from receiving taps.
                holder.tipText.setClickable(false);
                holder.nameText.setText(subWorkTaskModle.getTitle());
                holder.nameText.setCompoundDrawables(null, null, null, null);
                String tempCSName = subWorkTaskModle.getCustomerName();

                // Flow state "1" shows the tag "未开始" (not started).
                if (subWorkTaskModle.getFlowState().equals("1")) {
                    holder.tipText.setText("未开始");
                    holder.tipText.setBackgroundResource(R.drawable.transparent);
                    holder.tipText.setTextAppearance(this.context,
                            R.style.textcolor_normal_subworktaskmodle);
                    holder.tipText.setVisibility(View.VISIBLE);
                    holder.tipImage.setVisibility(View.INVISIBLE);


                    if (TextUtils.isEmpty(tempCSName)) {
                        holder.nameText.setGravity(Gravity.CENTER_VERTICAL);
                        holder.addressText.setVisibility(View.GONE);
                    } else {
                        holder.addressText.setText(tempCSName);
                        holder.addressText.setVisibility(View.VISIBLE);
                        holder.nameText.setGravity(Gravity.BOTTOM);
                    }
                } else if (subWorkTaskModle.getFlowState().equals("0")) {
                    // Flow state "0" shows "执行中" (in progress). The second line is always shown
                    // here and falls back to "无关联客户" (no linked customer) when there is neither
                    // content nor customer.
                    holder.tipText.setVisibility(View.VISIBLE);
                    holder.tipText.setText("执行中");
                    holder.tipText.setBackgroundResource(R.drawable.transparent);
                    holder.tipText.setTextAppearance(this.context,
                            R.style.textcolor_normal_subworktaskmodle);
                    holder.tipImage.setVisibility(View.INVISIBLE);

                    if (!TextUtils.isEmpty(subWorkTaskModle.getTaskContent())) {
                        holder.addressText.setText(subWorkTaskModle.getTaskContent());
                        holder.addressText.setVisibility(View.VISIBLE);
                        holder.nameText.setGravity(Gravity.BOTTOM);
                    } else {
                        if (TextUtils.isEmpty(tempCSName)) {
                            holder.addressText.setText("无关联客户");
                            holder.addressText.setVisibility(View.VISIBLE);
                            holder.nameText.setGravity(Gravity.BOTTOM);
                        } else {
                            holder.addressText.setText(tempCSName);
                            holder.addressText.setVisibility(View.VISIBLE);
                            holder.nameText.setGravity(Gravity.BOTTOM);
                        }
                    }
                } else if (subWorkTaskModle.getFlowState().equals("2")) {
                    // Flow state "2" shows the done icon. The end icon is set after the content
                    // choice, so it replaces the customer icon even when the second line ends up
                    // hidden.
                    holder.tipText.setVisibility(View.INVISIBLE);
                    holder.tipImage.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(subWorkTaskModle.getTaskContent())) {
                        holder.addressText.setText(subWorkTaskModle.getTaskContent());
                        holder.addressText.setVisibility(View.VISIBLE);
                        holder.nameText.setGravity(Gravity.BOTTOM);
                    } else {
                        if (TextUtils.isEmpty(tempCSName)) {
                            holder.nameText.setGravity(Gravity.CENTER_VERTICAL);
                            holder.addressText.setVisibility(View.GONE);
                        } else {
                            holder.addressText.setText(tempCSName);
                            holder.addressText.setVisibility(View.VISIBLE);
                            holder.nameText.setGravity(Gravity.BOTTOM);
                        }
                    }

                    Drawable tempDrawable = this.context.getResources().getDrawable(R.drawable.worktaskend);
                    tempDrawable.setBounds(0, 0, tempDrawable.getMinimumWidth(), tempDrawable.getMinimumHeight());
                    holder.addressText.setCompoundDrawables(tempDrawable, null, null, null);

                }

                // Flow state "1" hides the time. States "0" and "2" use the end time first, then
                // the start time, then "1小时前". Any other state leaves the right text visible, as
                // setBottomVisible made it, with its previous contents.
                if (subWorkTaskModle.getFlowState().equals("1")) {
                    holder.rightBottomText.setVisibility(View.INVISIBLE);
                } else if (subWorkTaskModle.getFlowState().equals("0") || subWorkTaskModle.getFlowState().equals("2")) {
                    holder.rightBottomText.setVisibility(View.VISIBLE);
                    holder.rightBottomText.setTextColor(Color.parseColor("#999999"));
                    String uploadTimeStr = subWorkTaskModle.getStartTime();
                    String editStr = subWorkTaskModle.getEndTime();
                    if (TextUtils.isEmpty(editStr)) {
                        if (TextUtils.isEmpty(uploadTimeStr)) {
                            holder.rightBottomText.setText("1小时前");
                        } else {
                            String t = DateUtils.formatTimeSpan(Long.parseLong(uploadTimeStr), Calendar.getInstance()
                                    .getTimeInMillis());
                            if (!TextUtils.isEmpty(t))
                                holder.rightBottomText.setText(t + "前");
                        }
                    } else {
                        String str = DateUtils.formatTimeSpan(Long
                                        .parseLong(editStr),
                                Calendar.getInstance().getTimeInMillis());
                        if (!TextUtils.isEmpty(str))
                            holder.rightBottomText.setText(str + "前");
                    }
                }

                // Runs last so that cancel state "1" shows "已撤销" (revoked) over whatever the flow
                // state chose, including the done icon.
                if (subWorkTaskModle.getCancelState().equals("1")) {
                    holder.tipText.setVisibility(View.VISIBLE);
                    holder.tipText.setText("已撤销");
                    holder.tipText.setBackgroundResource(R.drawable.transparent);
                    holder.tipText.setTextAppearance(this.context,
                            R.style.textcolor_normal_subworktaskmodle);
                    holder.tipImage.setVisibility(View.INVISIBLE);
                }

            }
        } catch (Exception e) {
            // The failure is only printed, and the partly bound row is still returned below.
            e.printStackTrace();
        }
        return v;
    }

    /**
     * GONE collapses the bar, so rows without it are shorter. Both texts are toggled as well
     * because later code hides the right text on its own and would otherwise keep that state.
     */
    private void setBottomVisible(boolean visible, ViewHolder holder) {
        if (visible) {
            holder.bottomLayout.setVisibility(View.VISIBLE);
            holder.rightBottomText.setVisibility(View.VISIBLE);
            holder.leftBottomText.setVisibility(View.VISIBLE);
        } else {
            holder.bottomLayout.setVisibility(View.GONE);
            holder.rightBottomText.setVisibility(View.GONE);
            holder.leftBottomText.setVisibility(View.GONE);

        }
    }

    /**
     * INVISIBLE keeps the space reserved, so name and address keep the same width whether or not
     * an action shows.
     */
    private void setActionVisible(boolean visible, ViewHolder holder) {
        if (visible) {
            holder.tipImage.setVisibility(View.VISIBLE);
            holder.tipText.setVisibility(View.VISIBLE);
        } else {
            holder.tipImage.setVisibility(View.INVISIBLE);
            holder.tipText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Callback for work task rows. It receives the row position, the task that was bound (captured
     * by the listener, so it stays that object even if the list changes later) and the tapped
     * view.
     */
    public interface WorkTaskClickListener {
        void onWorkTaskAction(int position, WorkTaskModle workTaskModle, View v);
    }

    /**
     * Replaces any previous work-task listener. Passing null turns off work-task taps, because the
     * click handler checks for null.
     */
    public void setWorkTaskListener(WorkTaskClickListener listener) {
        workTaskListener = listener;
    }

    /**
     * Concatenates the prefix and the text, then gives each part its own colour and size. The true
     * flag makes the sizes dip rather than pixels. Color.parseColor throws
     * IllegalArgumentException for a colour string it cannot parse.
     */
    private Spannable buildColoredText(String str, String originalText, int str_size, int originalText_size, String str_color, String originalText_color) {
        SpannableStringBuilder mbuilder = new SpannableStringBuilder(str + originalText);
        ForegroundColorSpan mSpan1 = new ForegroundColorSpan(Color.parseColor(str_color));

        ForegroundColorSpan mSpan2 = new ForegroundColorSpan(Color.parseColor(originalText_color));

        AbsoluteSizeSpan mAbsSpan1 = new AbsoluteSizeSpan(str_size, true);
        AbsoluteSizeSpan mAbsSpan2 = new AbsoluteSizeSpan(originalText_size, true);
        int line = str.length();
        int others = originalText.length();
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps a span from growing when text is inserted at its edges.
        mbuilder.setSpan(mAbsSpan1, 0, line, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mbuilder.setSpan(mSpan1, 0, line, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // SpannableStringBuilder rejects zero-length SPAN_EXCLUSIVE_EXCLUSIVE spans, so an empty
        // originalText gets no second pair of spans.
        if (others > 0) {
            mbuilder.setSpan(mAbsSpan2, line, line + others, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mbuilder.setSpan(mSpan2, line, line + others, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return mbuilder;
    }


}
