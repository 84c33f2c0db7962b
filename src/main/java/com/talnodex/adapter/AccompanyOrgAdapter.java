/*
 * Binds a list of AccompanyOrg entries to rows of the accompany_item layout, each row showing the
 * entry's name and its organisation name. The list starts empty and setOrgs replaces it as a
 * whole. getView reuses recycled rows through a ViewHolder kept in each row's tag.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.dao.AccompanyOrg;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录adapter
 */
public class AccompanyOrgAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<AccompanyOrg> orgs;

    public AccompanyOrgAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        orgs = new ArrayList<AccompanyOrg>();
    }

    /**
     * Replaces the backing list by reference and does not notify, so the list view shows the new
     * entries only after notifyDataSetChanged is called. A null list makes getCount throw.
     */
    public void setOrgs(List<AccompanyOrg> orgs) {
        this.orgs = orgs;
    }

    @Override
    public int getCount() {
        return orgs.size();
    }

    @Override
    public Object getItem(int position) {
        return getOrg(position);
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }

    public AccompanyOrg getOrg(int position) {
        return orgs.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccompanyOrg org = orgs.get(position);
        ViewHolder v = null;
        // A new row is inflated and its two TextViews are looked up once. Recycled rows get them
        // back from the tag instead of calling findViewById again.
        if (convertView == null) {
            v = new ViewHolder();
            convertView = inflater.inflate(R.layout.accompany_item, null);
            v.name = (TextView) convertView.findViewById(R.id.contact_name);
            v.department = (TextView) convertView.findViewById(R.id.contact_department);
            convertView.setTag(v);
        } else {
            v = (ViewHolder) convertView.getTag();
        }
        v.name.setText(org.getName());
        v.department.setText(org.getOrgName());
        return convertView;
    }

    static final class ViewHolder {
        TextView name;
        TextView department;
    }
}
