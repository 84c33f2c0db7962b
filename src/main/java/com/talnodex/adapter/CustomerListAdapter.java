/*
 * Shows customers in item_customer_list rows whose subtitle, section header and buttons depend on
 * a sort type, an expanded position and three flags set by the screen. sectionOf gives each row a
 * key: its upper-case first letter under sort 2, or its level under 4 and 5. getView shows that
 * key as a header only where it differs from the row above, so the data must arrive already sorted
 * for groups to be whole. Visit and detail taps go by position to one OnItemActionListener.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.dao.CustomerModle;
import com.talnodex.sales.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The customer list. Sorted by name (sort type 2) or by level (4, 5) the rows are grouped under
 * their first letter or level, which the side bar jumps to. A tapped row opens (expanded
 * position) to show its visit and detail actions.
 */
public class CustomerListAdapter extends BaseAdapter {

    public interface OnItemActionListener {
        void onVisitClick(int position);

        void onDetailClick(int position);
    }

    private final LayoutInflater inflater;
    private List<CustomerModle> data = new ArrayList<CustomerModle>();
    private OnItemActionListener listener;
    /**
     * Defaults to 2, so a new adapter groups by name letter until told otherwise.
     */
    private int sortType = 2;
    /**
     * -1 means no row is open; setData resets it because a position in the old list would point at
     * a different customer.
     */
    private int expandedPosition = -1;
    private boolean tempVisit;
    private boolean owner;
    private boolean filterEnabled;

    public CustomerListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<CustomerModle> list) {
        // The caller's list is kept, not copied, and addData appends into it, so both act on the
        // caller's own list.
        data = list == null ? new ArrayList<CustomerModle>() : list;
        expandedPosition = -1;
    }

    public void addData(List<CustomerModle> list) {
        if (list != null) {
            data.addAll(list);
        }
    }

    public List<CustomerModle> getData() {
        return data;
    }

    public CustomerModle getCustomer(int position) {
        return data.get(position);
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /** Sort types: 0/1 visit time, 2 name, 3 distance, 4/5 level, 6/7 creation time. */
    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    /** The temporary-visit screen's name for setSortType. */
    public void setSortMode(int sortType) {
        setSortType(sortType);
    }

    public int getExpandedPosition() {
        return expandedPosition;
    }

    public void setExpandedPosition(int position) {
        expandedPosition = position;
    }

    /** Rows offer the visit action for a visit outside the plan. */
    public void setTempVisit(boolean tempVisit) {
        this.tempVisit = tempVisit;
    }

    /** The user sees other employees' customers: rows name their employee. */
    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }

    private String sectionOf(CustomerModle c) {
        String key = null;
        if (sortType == 2) {
            key = c.getLetter();
        } else if (sortType == 4 || sortType == 5) {
            key = c.getLevel();
        }
        // An empty letter or level, and every other sort type, gives "#"; for example a letter
        // value "zhang" gives "Z".
        if (TextUtils.isEmpty(key)) {
            return "#";
        }
        return sortType == 2 ? key.substring(0, 1).toUpperCase(Locale.US) : key;
    }

    private boolean grouped() {
        return sortType == 2 || sortType == 4 || sortType == 5;
    }

    /** The first row of the group that starts with the given character, or -1. */
    public int getPositionForSection(int section) {
        if (!grouped()) {
            return -1;
        }
        // Scans from the top and returns the first match, so with sorted data this is the first
        // row of the group; levels match only by their first character, so levels "A1" and "A2"
        // both answer section 'A' with the earlier row.
        for (int i = 0; i < data.size(); i++) {
            String key = sectionOf(data.get(i));
            if (key.length() > 0 && Character.toUpperCase(key.charAt(0)) == Character.toUpperCase((char) section)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private String infoOf(CustomerModle c) {
        switch (sortType) {
            case 0:
            case 1:
                // Last visit time is read as epoch milliseconds; empty or "0" gives the
                // not-visited label, and Long.parseLong throws NumberFormatException for a
                // non-numeric value.
                return TextUtils.isEmpty(c.getLastVisitTime()) || "0".equals(c.getLastVisitTime()) ? "未拜访" : "最近拜访：" + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(Long.parseLong(c.getLastVisitTime())));
            case 3:
                return TextUtils.isEmpty(c.getDistance()) ? "" : c.getDistance() + "米";
            case 4:
            case 5:
                return TextUtils.isEmpty(c.getLevel()) ? "" : "级别：" + c.getLevel();
            case 6:
            case 7:
                // Creation time is used as milliseconds directly; zero or less shows nothing.
                return c.getCreateon() <= 0 ? "" : "创建：" + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(c.getCreateon()));
            default:
                // Sort 2 and any unknown sort type fall through to here and show the address, with
                // null shown as empty.
                return c.getAddress() == null ? "" : c.getAddress();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_customer_list, parent, false);
        CustomerModle c = data.get(position);
        TextView section = (TextView) view.findViewById(R.id.tv_customer_section);
        String key = sectionOf(c);
        // A header shows on the first row and wherever the key changes from the row before; keys
        // A, A, B put headers on rows 0 and 2.
        boolean first = grouped() && (position == 0 || !key.equals(sectionOf(data.get(position - 1))));
        section.setVisibility(first ? View.VISIBLE : View.GONE);
        section.setText(key);
        ((TextView) view.findViewById(R.id.tv_customer_name)).setText(c.getName());
        ((TextView) view.findViewById(R.id.tv_customer_info)).setText(infoOf(c));
        TextView employee = (TextView) view.findViewById(R.id.tv_customer_employee);
        // The employee line needs the owner or filter flag plus a non-empty name; its text is
        // cleared when hidden so a recycled row carries nothing over.
        boolean showEmployee = (owner || filterEnabled) && !TextUtils.isEmpty(c.getEmployeeName());
        employee.setVisibility(showEmployee ? View.VISIBLE : View.GONE);
        employee.setText(showEmployee ? "负责人：" + c.getEmployeeName() : "");
        view.findViewById(R.id.ll_visit_layout).setVisibility(position == expandedPosition ? View.VISIBLE : View.GONE);
        TextView visit = (TextView) view.findViewById(R.id.btn_customer_visit);
        // Visit state 1 gives the continue label whatever tempVisit says; otherwise tempVisit
        // picks the temporary label over the plain one.
        visit.setText(c.getVisitState() == 1 ? "继续拜访" : (tempVisit ? "临时拜访" : "拜访"));
        // Click handlers are set again on every bind so a recycled row reports its current
        // position; the listener is read at click time, so one set later still gets the call.
        visit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVisitClick(position);
                }
            }
        });
        view.findViewById(R.id.btn_customer_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDetailClick(position);
                }
            }
        });
        return view;
    }
}
