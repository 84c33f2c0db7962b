/*
 * Shows a two-pane popup for picking an organization group: the left list has one row per
 * organization with its member count, and the right list shows the members of the selected group
 * two per row. Both adapters read the popup's organizationGroups and the static currentGroupIndex,
 * so a click in the left list only changes that index and asks both lists to redraw. Confirming
 * hands the selected group's members to the listener. Tapping a member name or its icon hands over
 * that one member instead, and each of these actions closes the popup. refresh swaps in new data
 * while keeping the selection where it still fits.
 */
package com.talnodex.exreport.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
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
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.dao.OrganizationResult;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

public class OrganizationPopupWindow extends PopupWindow {
    /**
     * Flat list shown in the group list. Row i takes its name from organizations.get(i) and its
     * count from organizationGroups.get(i), so the two lists are read as parallel by index.
     */
    private ArrayList<Organization> organizations;

    /**
     * Members of each group, indexed like organizations. The entry at currentGroupIndex fills the
     * staff list and is what the OK button confirms.
     */
    private ArrayList<ArrayList<Organization>> organizationGroups;

    /**
     * This is static, so every popup instance shares it and it outlives dismissal. A new popup
     * opens on the group chosen last time (see setSelection below), or on the first group when
     * that index is not valid for the groups it is given.
     */
    private static int currentGroupIndex = 0;

    private ListView groupListView;

    private GroupAdapter groupAdapter;

    private ListView staffListView;

    private StaffAdapter staffAdapter;

    private Context context;

    private OrganizationSelectListener listener;

    private Button okButton;
    private View contentView;
    private TextView backButton;

    /**
     * OK is enabled only when there is at least one group and the selected group has members, so
     * an empty selection cannot be confirmed.
     */
    private void updateOkButtonState(){
        if(!organizationGroups.isEmpty() && organizationGroups.get(currentGroupIndex).size() > 0){
            okButton.setEnabled(true);
        }else{
            okButton.setEnabled(false);
        }
    }

    @SuppressLint("NewApi")
    public OrganizationPopupWindow(Context context, int height, int width,OrganizationResult organizationResult) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.organizationGroups = organizationResult.getGroups();
        this.organizations = organizationResult.getOrganizations();
        // The static index may come from an earlier popup that had more groups. Clamping it here
        // keeps the get(currentGroupIndex) calls in both adapters and in the OK handler inside the
        // new list.
        if (currentGroupIndex >= organizationGroups.size()) currentGroupIndex = 0;
        contentView = inflater.inflate(R.layout.exreport_location_popupview, null);
        groupListView = (ListView) contentView.findViewById(R.id.treeview_group);
        groupListView.setCacheColorHint(0);
        groupAdapter = new GroupAdapter(context, organizations);
        groupListView.setAdapter(groupAdapter);
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // Only the shared index changes. The group list redraws to move the highlight, and
                // the staff list redraws to show the newly chosen group's members.
                currentGroupIndex = position;
                updateOkButtonState();
                groupAdapter.notifyDataSetChanged();
                staffAdapter.notifyDataSetChanged();
            }
        });

        staffListView = (ListView) contentView.findViewById(R.id.listview_staff);
        staffAdapter = new StaffAdapter(context);
        staffListView.setAdapter(staffAdapter);

        this.setContentView(contentView);
        this.setWidth(width);
        this.setHeight(height);
        this.setFocusable(true);

        this.setAnimationStyle(R.style.Report_Organization_Anim);
        // Transparent background, so only the inflated layout is visible.
        this.setBackgroundDrawable(new ColorDrawable(0));

        // Scrolls the group list to the remembered selection so it is in view when the popup
        // opens.
        groupListView.setSelection(currentGroupIndex);

        okButton = (Button)contentView.findViewById(R.id.btn_organization_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The listener is used without a check, so setOrganizationSelectListener has to be
                // called before the user can press OK.
                listener.onOrganizationsConfirmed(organizationGroups.get(currentGroupIndex));
                dismiss();
            }
        });

        backButton = (TextView) contentView.findViewById(R.id.top_left_imgBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                dismiss();
            }
        });

        // Runs last because it needs okButton, which is only looked up above.
        updateOkButtonState();
    }

    /**
     * Replaces both lists but keeps currentGroupIndex while the new groups still contain that
     * index; otherwise the first group is selected.
     */
    public void refresh(OrganizationResult organizationResult) {
        this.organizationGroups = organizationResult.getGroups();
        this.organizations = organizationResult.getOrganizations();
        if (currentGroupIndex >= organizationGroups.size()) currentGroupIndex = 0;
        updateOkButtonState();
        // setOrganizations does not notify by itself, so both adapters are told to redraw once the
        // new data and the clamped index are in place.
        groupAdapter.setOrganizations(organizations);
        staffAdapter.notifyDataSetChanged();
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * Lays out the selected group's members in two columns: row p shows member 2p on the left and
     * member 2p+1 on the right.
     */
    public class StaffAdapter extends BaseAdapter{

        private LayoutInflater inflater;

        private Context context;

        public StaffAdapter(Context context){
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        // Two staff members are shown per row
        public int getCount() {
            if (organizationGroups.isEmpty()) return 0;
            int size = organizationGroups.get(currentGroupIndex).size();
            // Rounds up: 5 members give 5/2+1 = 3 rows, 4 members give 2 rows, and an empty group
            // list gives 0.
            if(size % 2 == 0){
                return size / 2;
            }
            else {
                return size / 2 + 1;
            }
        }

        /**
         * Rows are bound straight from organizationGroups in getView, so no item object or id is
         * offered.
         */
        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            StaffViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.exreport_location_staff_item, null);
                holder = new StaffViewHolder();
                holder.staffName0 = (TextView) convertView.findViewById(R.id.staff_name_0);
                holder.trajectoryIcon0 = (ImageView) convertView.findViewById(R.id.imageview_staff_trojectory_0);
                holder.staffName1 = (TextView) convertView.findViewById(R.id.staff_name_1);
                holder.trajectoryIcon1 = (ImageView) convertView.findViewById(R.id.imageview_staff_trojectory_1);
                convertView.setTag(holder);
            } else {
                holder = (StaffViewHolder) convertView.getTag();
            }

            // A recycled row may have had its second name and icon hidden, so they are made
            // visible again before binding.
            holder.staffName1.setVisibility(View.VISIBLE);
            holder.trajectoryIcon1.setVisibility(View.VISIBLE);

            // Listeners are set again on every bind because recycled rows keep the ones from their
            // previous position. The final position captured here picks the member, while
            // currentGroupIndex is read when the click happens.
            holder.trajectoryIcon0.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    listener.onTrajectoryClick(organizationGroups.get(currentGroupIndex).get(position * 2));
                    dismiss();
                }
            });

            holder.staffName0.setText(organizationGroups.get(currentGroupIndex).get(position * 2).getName());
            holder.staffName0.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    listener.onStaffClick(organizationGroups.get(currentGroupIndex).get(position * 2));
                    dismiss();
                }
            });

            // When the group size is odd, the last row has only a left member. With 5 members, row
            // 2 would need index 5, which does not exist, so the right cell is hidden instead of
            // bound.
            if(organizationGroups.get(currentGroupIndex).size() % 2 == 1 && position == organizationGroups.get(currentGroupIndex).size() / 2){
                // INVISIBLE keeps the cell's space in the row, unlike GONE.
                holder.staffName1.setVisibility(View.INVISIBLE);
                holder.trajectoryIcon1.setVisibility(View.INVISIBLE);
            }
            else{
                holder.staffName1.setText( organizationGroups.get(currentGroupIndex).get(position * 2 + 1).getName());
                holder.staffName1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        listener.onStaffClick(organizationGroups.get(currentGroupIndex).get(position * 2 + 1));
                        dismiss();
                    }
                });

                holder.trajectoryIcon1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        listener.onTrajectoryClick(organizationGroups.get(currentGroupIndex).get(position * 2 + 1));
                        dismiss();
                    }
                });
            }

            return convertView;
        }

        public class StaffViewHolder {
            public TextView staffName0;
            public ImageView trajectoryIcon0;
            public TextView staffName1;
            public ImageView trajectoryIcon1;
        }
    }

    /**
     * Lists every organization with its member count and highlights the one at currentGroupIndex.
     * The row's style follows the organization's level.
     */
    class GroupAdapter extends BaseAdapter {
        class GroupViewHolder {
            RelativeLayout layout;
            ImageView icon;
            TextView title;
        }

        /**
         * A single holder field reused across binds. Each getView points it at the holder of the
         * row being bound before using it.
         */
        GroupViewHolder holder;

        Context context;
        List<Organization> organizations;

        LayoutInflater inflater;

        public GroupAdapter(Context context, List<Organization> organizations) {
            this.context = context;
            this.organizations = organizations;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Only swaps the reference. The caller must call notifyDataSetChanged afterwards, as
         * refresh does.
         */
        public void setOrganizations(List<Organization> organizations)
        {
            this.organizations = organizations;
        }

        public int getCount() {
            return organizations == null ? 0 : organizations.size();
        }

        public Object getItem(int arg0) {
            return organizations.get(arg0);
        }

        public long getItemId(int arg0) {
            return arg0;
        }

        @SuppressLint("NewApi")
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new GroupViewHolder();
                convertView = inflater.inflate(R.layout.report_location_group_item, null);
                holder.layout = (RelativeLayout)convertView.findViewById(R.id.report_linearlayout_group);
                holder.icon = (ImageView) convertView.findViewById(R.id.tree_view_item_icon);
                holder.title = (TextView) convertView.findViewById(R.id.tree_view_item_title);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            // The count comes from organizationGroups at the same position, so a name whose group
            // has 7 members reads Name(7).
            holder.title.setText(organizations.get(position).getName() + "(" + organizationGroups.get(position).size() +")");

            // The background is set in both branches because a recycled row may still carry the
            // highlight from its last position.
            if(currentGroupIndex == position){
                holder.layout.setBackgroundColor(context.getResources().getColor(R.color.report_gray));

            }
            else{
                holder.layout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }

            // Icon, indent and text size depend on the organization level
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
            if(organizations.get(position).getLevel() == 0){
                holder.icon.setImageResource(R.drawable.red);
                lp.leftMargin = 30;
                holder.title.setTextSize(17);
            }

            if(organizations.get(position).getLevel() == 1){
                holder.icon.setImageResource(R.drawable.yellow);
                lp.leftMargin = 60;
                holder.title.setTextSize(16);
            }

            if(organizations.get(position).getLevel() == 2){
                holder.icon.setImageResource(R.drawable.green);
                lp.leftMargin = 90;
                holder.title.setTextSize(15);
            }

            if(organizations.get(position).getLevel() == 3){
                holder.icon.setImageResource(R.drawable.blue);
                lp.leftMargin = 120;
                holder.title.setTextSize(15);
            }

            if(organizations.get(position).getLevel() == 4){
                holder.icon.setImageResource(R.drawable.gray);
                lp.leftMargin = 150;
                holder.title.setTextSize(15);
            }

            return convertView;
        }
    }

    public void setOrganizationSelectListener(OrganizationSelectListener listener){
        this.listener = listener;
    }

    /**
     * Callbacks from the popup. Each one is followed by dismiss, and all go to the listener set
     * through setOrganizationSelectListener.
     */
    public interface OrganizationSelectListener{
        /**选中组织机构后调用*/
        void onOrganizationsConfirmed(ArrayList<Organization> organizations);

        /**当点击员工后调用*/
        void onStaffClick(Organization staff);

        /**点击轨迹图标后调用*/
        void onTrajectoryClick(Organization staff);
    }
}
