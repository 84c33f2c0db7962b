/*
 * Shows a popup with two lists: organization groups, and the staff whose parent code matches the
 * selected group. Picking a group stores its index in the static selectedPosition, repaints the
 * group list and rebuilds staffList in refreshStaff by filtering allOrganizations. Tapping a staff
 * name, a staff trajectory icon or the OK button builds a Request, sends it to the report service
 * through startService, calls the ActionListener with a distinct number and closes the popup.
 * setListener must be called before those taps, because each of the three handlers calls listener
 * without a null check. setData swaps in new groups and organizations and keeps the selection
 * while it is still in range.
 */
package com.talnodex.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.report.model.Organization;
import com.talnodex.report.model.Request;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class LocationPopupWindow extends PopupWindow {

    private Context context;
    /**
     * Sent unchanged as both the extra and the param of the trajectory request built from a staff
     * row.
     */
    private String code;
    /**
     * Staff of the selected group; refreshStaff clears and refills this same object, and
     * StaffAdapter reads it directly, so replacing the reference elsewhere would leave the adapter
     * showing the old list.
     */
    private ArrayList<Organization> staffList;
    private View rootView;
    private ListView groupListView;
    private GroupAdapter groupAdapter;
    /**
     * Static, so one selected index is shared by every instance and outlives a single popup; the
     * constructor overwrites it with its position argument, and GroupAdapter reads it to choose
     * the highlighted row.
     */
    private static int selectedPosition = 0;
    private ListView staffListView;
    private StaffAdapter staffAdapter;
    private ArrayList<Organization> groups;
    /**
     * Flat list of organizations; refreshStaff keeps those whose parent code equals the selected
     * group's code.
     */
    private ArrayList<Organization> allOrganizations;
    private Button okButton;
    private ActionListener listener;

    /**
     * height comes before width in the parameters. position must be a valid index into groups
     * whenever staffs has entries, because refreshStaff calls groups.get(position) once per entry.
     */
    public LocationPopupWindow(final Context context, int height, int width, ArrayList<Organization> groups,
                               ArrayList<Organization> staffs, String code, int position) {
        super(context);
        this.context = context;
        selectedPosition = position;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.staffList = new ArrayList<Organization>();
        this.allOrganizations = staffs;
        this.groups = groups;
        this.code = code;
        rootView = inflater.inflate(R.layout.report_location_popupview, null);
        groupListView = (ListView) rootView.findViewById(R.id.treeview_group);
        // A transparent cache color hint stops the list from painting a solid color over the popup
        // background while it scrolls.
        groupListView.setCacheColorHint(Color.TRANSPARENT);
        groupAdapter = new GroupAdapter(context, groups);
        groupListView.setAdapter(groupAdapter);

        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Reports the click to the VdsAgent instrumentation before the handler's own work.
                VdsAgent.onItemClick(this, arg0, arg1, position, arg3);
                // The index is stored before notifying so getView highlights the new row, and
                // refreshStaff then refills the staff list for that same group.
                selectedPosition = position;
                groupAdapter.notifyDataSetChanged();
                refreshStaff(position);
            }
        });

        staffListView = (ListView) rootView.findViewById(R.id.listview_staff);
        staffAdapter = new StaffAdapter(context);
        staffListView.setAdapter(staffAdapter);

        this.setContentView(rootView);
        this.setWidth(width);
        this.setHeight(height);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.Report_Location_AnimRight);
        // A non-null background lets a focusable PopupWindow dismiss on outside touches and the
        // back key on older platform versions; a fully transparent color keeps it invisible.
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // touching outside the popup content closes the window
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getTop is relative to pop_layout's parent while getY is relative to rootView, so
                // the comparison holds when pop_layout sits directly inside rootView. For example,
                // with top 120, an ACTION_UP at y 40 dismisses and one at y 200 does nothing.
                int top = rootView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        LocationPopupWindow.this.dismiss();
                    }
                }
                // Returning true consumes every touch that reaches rootView itself, whether or not
                // it dismissed.
                return true;
            }
        });

        // Fills the staff list for the preselected group; setSelection then scrolls so that group
        // is visible.
        refreshStaff(selectedPosition);
        groupListView.setSelection(selectedPosition);

        okButton = (Button) rootView.findViewById(R.id.report_location_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // With no staff in the selected group there is no parent code to send, so OK does
                // nothing and the popup stays open.
                if (staffList == null || staffList.size() == 0) {
                    return;
                }

                Request request = new Request();
                request.setType(10);
                // The group code comes from the first staff entry's parent code; every entry
                // shares it because refreshStaff only keeps organizations whose parent code equals
                // the selected group's code.
                request.setCode(staffList.get(0).getParentCode());

                Intent serviceIntent = new Intent("com.ixnofen.report.ReportService");
                // Request travels as the REQUEST extra, so it must be Serializable or Parcelable
                // for this putExtra call to compile.
                serviceIntent.putExtra("REQUEST", request);
                context.startService(serviceIntent);

                // 3 tells the listener the OK button was used; a staff name tap sends 1 and a
                // trajectory tap sends 2.
                listener.onAction(3);

                dismiss();
            }
        });
    }

    /**
     * selectedPosition is kept while it is a valid index into the new groups; otherwise the first
     * group is selected.
     * setGroups does not notify its own list; refreshStaff does that, but only when staffs is
     * non-null.
     */
    public void setData(ArrayList<Organization> groups, ArrayList<Organization> staffs) {
        allOrganizations = staffs;
        this.groups = groups;
        // Example: with selectedPosition 5 and 3 new groups the selection falls back to 0; with 6
        // or more groups it stays at 5.
        if (groups != null && selectedPosition >= groups.size()) {
            selectedPosition = 0;
        }
        groupAdapter.setGroups(groups);
        refreshStaff(selectedPosition);
    }

    /**
     * Rebuilds staffList from allOrganizations for the group at position. It returns at once when
     * groups is null. When allOrganizations is null the list is left cleared and neither adapter
     * is notified. Otherwise both adapters are notified, so the staff rows and the group highlight
     * repaint together.
     */
    private void refreshStaff(int position) {
        if (groups == null) {
            return;
        }

        if (staffList != null) {
            // Clearing in place keeps the list object that StaffAdapter reads.
            staffList.clear();
        } else {
            staffList = new ArrayList<Organization>();
        }

        if (allOrganizations != null) {
            for (int i = 0; i < allOrganizations.size(); i++) {
                Organization organization = allOrganizations.get(i);
                // The group code is the receiver of equals, so an organization with a null parent
                // code just fails to match.
                if (groups.get(position).getCode().equals(organization.getParentCode())) {
                    staffList.add(organization);
                }
            }
            staffAdapter.notifyDataSetChanged();
            groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Renders the groups as an indented tree. Levels 0 to 4 choose the icon, left margin and text
     * size, and the row at selectedPosition gets the highlight background.
     */
    class GroupAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        List<Organization> groups;

        /**
         * Reassigned on every getView call; it only holds the row that is being bound at that
         * moment.
         */
        GroupViewHolder holder;

        public GroupAdapter(Context context, List<Organization> groups) {
            super();

            this.context = context;
            this.groups = groups;
            inflater = LayoutInflater.from(context);
        }

        public void setGroups(List<Organization> groups) {
            this.groups = groups;
        }

        class GroupViewHolder {
            ImageView icon;
            TextView titleView;
            RelativeLayout container;
        }

        @Override
        public int getCount() {
            // A null group list shows as an empty list instead of throwing.
            return groups == null ? 0 : groups.size();
        }

        @Override
        public Object getItem(int arg0) {
            return groups.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new GroupViewHolder();
                convertView = inflater.inflate(R.layout.report_location_group_item, null);
                holder.container = (RelativeLayout) convertView.findViewById(R.id.report_linearlayout_group);
                holder.icon = (ImageView) convertView.findViewById(R.id.tree_view_item_icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.tree_view_item_title);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            // Title is the name followed by the staff count in parentheses, e.g. a group Sales
            // with count 12 reads Sales(12人).
            holder.titleView.setText(groups.get(position).getName() + "(" + groups.get(position).getStaffCount() + "人)");
            if (selectedPosition == position) {
                holder.container.setBackgroundDrawable(context.getResources().getDrawable(
                        R.drawable.report_organization_staff_color_normal));
            } else {
                holder.container.setBackgroundDrawable(context.getResources().getDrawable(
                        R.drawable.report_organization_color));
            }
            // The layout params are changed in place; each level adds 30 to the left margin, from
            // 30 at level 0 to 150 at level 4.
            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
            if (groups.get(position).getLevel() == 0) {
                holder.icon.setImageResource(R.drawable.red);
                iconParams.leftMargin = 30;
                holder.titleView.setTextSize(17);
            }
            if (groups.get(position).getLevel() == 1) {
                holder.icon.setImageResource(R.drawable.yellow);
                iconParams.leftMargin = 60;
                holder.titleView.setTextSize(16);
            }
            if (groups.get(position).getLevel() == 2) {
                holder.icon.setImageResource(R.drawable.green);
                iconParams.leftMargin = 90;
                holder.titleView.setTextSize(15);
            }
            if (groups.get(position).getLevel() == 3) {
                holder.icon.setImageResource(R.drawable.blue);
                iconParams.leftMargin = 120;
                holder.titleView.setTextSize(15);
            }
            if (groups.get(position).getLevel() == 4) {
                holder.icon.setImageResource(R.drawable.gray);
                iconParams.leftMargin = 150;
                holder.titleView.setTextSize(15);
            }

            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
            return convertView;
        }
    }

    /**
     * Reads the outer staffList directly, so it shows whatever refreshStaff last put there.
     * getItem always returns null and getItemId always returns 0, so callers must index staffList
     * themselves.
     */
    public class StaffAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public StaffAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public class StaffViewHolder {
            public TextView nameText;
            public ImageView trajectoryButton;
        }

        @Override
        public int getCount() {
            // staffList is assigned in the constructor before this adapter exists, so it is
            // non-null here.
            return staffList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            StaffViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.report_location_staff_item, null);
                holder = new StaffViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.staff_name);
                holder.trajectoryButton = (ImageView) convertView.findViewById(R.id.imageview_staff_trojectory);
                convertView.setTag(holder);
            } else {
                holder = (StaffViewHolder) convertView.getTag();
            }

            // Listeners are set again on every bind because a recycled row may now show another
            // position; each listener captures the final position of this bind.
            holder.trajectoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View arg0) {
                    VdsAgent.onClick(this, arg0);
                    Intent serviceIntent = new Intent("com.ixnofen.report.ReportService");
                    Request request = new Request();
                    request.setType(12);
                    request.setExtra(code);
                    request.setParam(code);
                    // The staff member is identified by this row's code, while the popup's code
                    // fills both the extra and the param.
                    request.setCode(staffList.get(position).getCode());
                    serviceIntent.putExtra("REQUEST", request);
                    context.startService(serviceIntent);

                    // 2 tells the listener a trajectory was requested; the popup then closes.
                    listener.onAction(2);
                    dismiss();
                }
            });

            holder.nameText.setText(staffList.get(position).getName());
            holder.nameText.setOnClickListener(new View.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(View arg0) {
                    VdsAgent.onClick(this, arg0);
                    Intent serviceIntent = new Intent("com.ixnofen.report.ReportService");
                    Request request = new Request();
                    request.setType(9);
                    request.setCode(staffList.get(position).getCode());
                    serviceIntent.putExtra("REQUEST", request);
                    context.startService(serviceIntent);

                    // 1 tells the listener a staff name was picked; the popup then closes.
                    listener.onAction(1);

                    dismiss();
                }
            });

            return convertView;
        }

    }

    /**
     * Receives 1, 2 or 3 from the staff name, trajectory and OK handlers, each time just before
     * the popup dismisses.
     */
    public interface ActionListener {
        public void onAction(int type);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }
}
