/*
 * Lists visit entries, each either a staff member of type "1" or a group, with three label and
 * value lines. Staff rows show a trajectory button, and other rows show a spread button and the
 * staff count. Trajectory and location taps open LocationActivity with a Request in the REQUEST
 * extra. A spread tap counts the click and sends a Request with the row's code to the report
 * service in this app's package. setVisits replaces the shown list and reports whether any entry
 * has type "0", and filterById narrows the list to the first entry with a given code.
 */
package com.talnodex.report;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.report.model.Request;
import com.talnodex.report.model.VisitInfo;
import com.talnodex.sales.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VisitAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<VisitInfo> visits = new ArrayList<VisitInfo>();
    /**
     * Snapshot of the shown list that filterById takes just before narrowing it.
     */
    private ArrayList<VisitInfo> allVisits = new ArrayList<VisitInfo>();

    /**
     * Incremented on every spread tap; callers read and reset it through the getter and setter.
     */
    private int clickCount = 0;

    public VisitAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public static class VisitViewHolder {
        public RelativeLayout headerLayout;
        public TextView nameView;
        public ImageView spreadButton;
        public ImageView trajectoryButton;
        public ImageView locationButton;
        public TextView firstInfo;
        public TextView secondInfo;
        public TextView thirdInfo;
    }

    public int getClickCount() {
        return clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    /**
     * Refills the existing list object rather than replacing it, so a list obtained from getVisits
     * stays live. Copying starts at index 1, so items.get(0) is neither shown nor checked for type
     * "0". items must be non-null. Returns true when at least one copied entry has type "0".
     */
    public boolean setVisits(ArrayList<VisitInfo> items) {
        boolean hasUnvisited = false;
        if (visits == null) {
            visits = new ArrayList<VisitInfo>();
        }
        visits.clear();

        if (visits != null) {
            for (int i = 1; i < items.size(); i++) {
                VisitInfo visit = items.get(i);
                if ("0".equals(visit.getType())) {
                    hasUnvisited = true;
                }
                visits.add(visit);
            }
            notifyDataSetChanged();
        }

        return hasUnvisited;
    }

    /**
     * Returns the live list the adapter renders, not a copy.
     */
    public ArrayList<VisitInfo> getVisits() {
        return visits;
    }

    public void filterById(String code) {
        // clone is a shallow copy, so allVisits shares the VisitInfo objects. A second call in a
        // row snapshots the already narrowed list.
        allVisits = (ArrayList<VisitInfo>) visits.clone();
        visits.clear();
        for (int i = 0; i < allVisits.size(); i++) {
            if (allVisits.get(i).getCode().equals(code)) {
                visits.add(allVisits.get(i));
                // break keeps at most one match, the first entry whose code equals the argument.
                break;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visits == null ? 0 : visits.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Always null, so callers must read getVisits to reach an entry.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VisitViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.report_visit_item, null);
            holder = new VisitViewHolder();
            holder.headerLayout = (RelativeLayout) convertView.findViewById(R.id.relativelayout_item_header);
            holder.nameView = (TextView) convertView.findViewById(R.id.textview_visit_name);
            holder.spreadButton = (ImageView) convertView.findViewById(R.id.imageview_visit_spread);
            holder.trajectoryButton = (ImageView) convertView.findViewById(R.id.imageview_visit_trajectory);
            holder.locationButton = (ImageView) convertView.findViewById(R.id.imageview_visit_location);
            holder.firstInfo = (TextView) convertView.findViewById(R.id.textview_visit_0);
            holder.secondInfo = (TextView) convertView.findViewById(R.id.textview_visit_1);
            holder.thirdInfo = (TextView) convertView.findViewById(R.id.textview_visit_2);
            convertView.setTag(holder);
        } else {
            holder = (VisitViewHolder) convertView.getTag();
        }

        // The background is reset on every bind so a recycled row never keeps another row's state.
        holder.headerLayout.setBackgroundResource(R.color.ffrs_item_bg);
        if ("1".equals(visits.get(position).getType())) {
            holder.trajectoryButton.setVisibility(View.VISIBLE);
            holder.spreadButton.setVisibility(View.GONE);
            holder.nameView.setText(visits.get(position).getName());
        } else {
            // INVISIBLE keeps the trajectory button's space, so group rows keep the same layout,
            // while staff rows remove the spread button with GONE.
            holder.trajectoryButton.setVisibility(View.INVISIBLE);
            holder.spreadButton.setVisibility(View.VISIBLE);
            holder.nameView.setText(
                    visits.get(position).getName() + " (" + visits.get(position).getStaffCount() + "人)");
        }

        holder.firstInfo.setText(visits.get(position).getFirstLabel() + ": " + visits.get(position).getFirstValue());
        holder.secondInfo.setText(visits.get(position).getSecondLabel() + ": " + visits.get(position).getSecondValue());
        holder.thirdInfo.setText(visits.get(position).getThirdLabel() + ": " + visits.get(position).getThirdValue());

        // Listeners are bound again on each call and capture this bind's final position.
        holder.trajectoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                Intent intent = new Intent(context, LocationActivity.class);
                String code = visits.get(position).getCode();
                Request request = new Request();
                request.setCode(code);
                // The pattern comes from a string resource, and the current time is formatted in
                // the default locale and time zone; the resulting date is sent as the extra.
                SimpleDateFormat sdf = new SimpleDateFormat(
                        context.getResources().getString(R.string.report_trajectory_request_date_format));
                String date = sdf.format(new Date());
                request.setExtra(date);
                request.setType(12);
                intent.putExtra("REQUEST", request);
                context.startActivity(intent);
            }
        });

        holder.locationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                Intent intent = new Intent(context, LocationActivity.class);
                String staffCode = visits.get(position).getCode();
                String type = visits.get(position).getType();
                Request request = new Request();
                request.setCode(staffCode);
                request.setCategory(type);
                // A type "1" row sends request type 9, and any other sends 10; the raw row type
                // also goes along as the category.
                if ("1".equals(type)) {
                    request.setType(9);
                } else {
                    request.setType(10);
                }
                intent.putExtra("REQUEST", request);
                context.startActivity(intent);
            }
        });

        holder.spreadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                clickCount++;
                Intent serviceIntent = new Intent("com.ixnofen.report.ReportService");
                // setPackage limits delivery to a service in this app's own package.
                serviceIntent.setPackage(context.getPackageName());
                String code = visits.get(position).getCode();
                Request request = new Request();
                request.setType(6);
                request.setCode(code);
                serviceIntent.putExtra("REQUEST", request);
                context.startService(serviceIntent);
            }
        });

        return convertView;
    }

}
