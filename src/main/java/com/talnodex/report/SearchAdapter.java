/*
 * Searches a list of visits or organizations by name or phone and shows the matches as name and
 * phone rows. setItems stores the source list and setFilterType says how to read its elements.
 * getFilter().filter(text) then runs SearchFilter, which keeps elements of type "1" whose name or
 * phone contains the text and copies name, phone and code into SearchItem rows. getItemCode maps a
 * shown row back to that element's code.
 */
package com.talnodex.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.talnodex.report.model.Organization;
import com.talnodex.report.model.VisitInfo;
import com.talnodex.sales.R;

import java.util.ArrayList;

public class SearchAdapter<T> extends BaseAdapter implements Filterable {

    private ArrayList<T> items;
    private ArrayList<SearchItem> filteredItems;
    private LayoutInflater inflater;
    private SearchFilter filter;
    /**
     * 0 reads items as VisitInfo; 1, 2 and 3 read them as Organization, and all three copy the
     * same fields.
     */
    private int filterType;

    public SearchAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<T>();
    }

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int type) {
        filterType = type;
    }

    /**
     * Only valid once a filter pass has published results, because filteredItems is null until
     * then.
     */
    public String getItemCode(int position) {
        return filteredItems.get(position).code;
    }

    /**
     * Clears old results and notifies the list; the new items are searched only on the next
     * filter call.
     */
    public void setItems(ArrayList<T> items) {
        if (filteredItems != null) {
            filteredItems.clear();
            notifyDataSetChanged();
        }
        this.items = items;
    }

    @Override
    public int getCount() {
        return filteredItems == null ? 0 : filteredItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's name string, not the source element.
        return filteredItems.get(position).name;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The parent is passed with attachToRoot false, so the row layout's own layout params
            // are applied.
            convertView = inflater.inflate(R.layout.report_search_item, parent, false);
        }

        TextView nameText = (TextView) convertView.findViewById(R.id.report_search_name);
        nameText.setText(filteredItems.get(position).name);
        TextView phoneText = (TextView) convertView.findViewById(R.id.report_search_phone);
        phoneText.setText(filteredItems.get(position).phone);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new SearchFilter();
        }
        return filter;
    }

    private class SearchFilter extends Filter {

        /**
         * Filter calls this on a worker thread, so it reads items and filterType from there while
         * publishResults later runs on the UI thread.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            ArrayList<SearchItem> filtered = new ArrayList<SearchItem>();
            // A null or empty constraint leaves values null and count 0, so publishResults sets
            // filteredItems to null and the list shows nothing.
            if (constraint != null && constraint.length() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    SearchItem item = new SearchItem();
                    if (filterType == 0) {
                        // The cast relies on filterType matching the element type; a mismatch
                        // throws ClassCastException.
                        VisitInfo info = (VisitInfo) items.get(i);
                        if (!"1".equals(info.getType())) {
                            continue;
                        }
                        item.name = info.getName();
                        item.phone = info.getPhone();
                        item.code = info.getCode();
                    } else if ((filterType == 1) || (filterType == 3)) {
                        Organization staff = (Organization) items.get(i);
                        if (!"1".equals(staff.getType())) {
                            continue;
                        }
                        item.name = staff.getName();
                        item.phone = staff.getPhone();
                        item.code = staff.getCode();
                    } else if (filterType == 2) {
                        Organization group = (Organization) items.get(i);
                        if (!"1".equals(group.getType())) {
                            continue;
                        }
                        item.name = group.getName();
                        item.phone = group.getPhone();
                        item.code = group.getCode();
                    }
                    // Case-sensitive substring test on both fields; for example, the text 55
                    // matches a phone of 0551234.
                    if (item.name.contains(constraint.toString()) || item.phone.contains(constraint.toString())) {
                        filtered.add(item);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            filteredItems = (ArrayList<SearchItem>) filterResults.values;
            // With no matches the list is invalidated rather than changed, telling the view the
            // old data is no longer valid.
            if (filterResults.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

    /**
     * Holds the three strings copied from a matched element, so rows never touch the source list.
     */
    private class SearchItem {
        public String name;
        public String phone;
        public String code;
    }
}
