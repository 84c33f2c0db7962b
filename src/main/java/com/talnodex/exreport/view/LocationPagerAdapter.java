/*
 * Feeds a scrolling strip of location cards. Each card shows one MapLocation's name, its
 * department path and a rate text. With more than one location the adapter reports
 * Integer.MAX_VALUE items and reduces every position modulo the list size, so the strip wraps
 * around endlessly. Taps on the left or right half of a card log a user-track event and go to the
 * LocationClickListener set through setClickListener. The department path and the rate text are
 * read from local DAOs each time a card is bound.
 */
package com.talnodex.exreport.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.exreport.db.OrganizationDao;
import com.talnodex.exreport.dao.LocationInfo;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.map.MapLocation;
import com.talnodex.sales.R;
import com.talnodex.userdefined.warings.WaringPoint;
import com.talnodex.userdefined.warings.WaringPointDao;
import com.talnodex.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class LocationPagerAdapter extends BaseAdapter {
    private List<MapLocation> data;

    private LayoutInflater inflater;
    private Context context;
    /**
     * Shorter side of the screen in pixels. It is measured on the first inflation and reused for
     * later cards; 0 means not yet measured.
     */
    private int itemWidth;

    public LocationPagerAdapter(Context context, LayoutInflater inflater, List<MapLocation> data) {
        this.inflater = inflater;
        this.context = context;
        this.data = data;
    }

    public List<MapLocation> getData() {
        return data;
    }

    /**
     * Swaps the list reference and notifies, so getCount and the modulo mapping in getView and the
     * click handlers pick up the new size.
     */
    public void setData(List<MapLocation> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // More than one item pages endlessly; positions wrap around the data size
        return data.size() > 1 ? Integer.MAX_VALUE : data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the raw, possibly huge position rather than a MapLocation; a caller wanting the
        // location must apply position % data.size() itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.location_pager_item, null);
            LinearLayout itemLayout = (LinearLayout) convertView.findViewById(R.id.gallery_item);
            if (itemWidth == 0) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
                itemWidth = Math.min(dm.widthPixels, dm.heightPixels);
            }
            // The card is 87% of the shorter screen side wide and 100dp high. For example, a
            // 1080x1920 screen gives (int) (1080 * 0.87) = 939 px.
            LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams((int) (itemWidth * 0.87), DensityUtil.dipToPx(
                    context, 100.0F));
            itemLayout.setLayoutParams(containerLayout);

            viewHolder.title = (TextView) convertView.findViewById(R.id.textview_title);
            viewHolder.subtitle = (TextView) convertView.findViewById(R.id.textview_subtitle);
            viewHolder.rightText = (TextView) convertView.findViewById(R.id.textview_right_text);
            viewHolder.leftLayout = (LinearLayout) convertView.findViewById(R.id.left_ll);
            viewHolder.rightLayout = (LinearLayout) convertView.findViewById(R.id.right_ll);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // An empty list reports no items; any view asked for then is returned without being
        // bound.
        if (data.size() != 0) {
            // Wraps the endless position onto the list: with 3 locations, position 7 maps to index
            // 1.
            MapLocation pointdata = data.get(position % data.size());
            final LocationInfo point = pointdata.getInfo();

            viewHolder.title.setText(point.getName());

            viewHolder.subtitle.setText(getDepartmentPath(point));
            viewHolder.rightText.setText(getRateText(point));

            viewHolder.leftLayout.setOnClickListener(new View.OnClickListener() {

                @Instrumented
                @Override
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // The list is read again at click time because setData may have replaced it
                    // after binding. The empty check avoids a modulo by zero.
                    if (data.isEmpty()) {
                        return;
                    }
                    LocationInfo point = data.get(position % data.size()).getInfo();
                    if (clickListener != null) {
                        // The event is logged only for a non-null point, but onDetailClick is
                        // still called and may receive null.
                        if (point != null) {
                            UserTrackLogger.recordTitleClick("ryxq");
                        }
                        clickListener.onDetailClick(point);
                    }

                }
            });

            viewHolder.rightLayout.setOnClickListener(new View.OnClickListener() {

                @Instrumented
                @Override
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    if (data.isEmpty()) {
                        return;
                    }
                    LocationInfo point = data.get(position % data.size()).getInfo();
                    if (clickListener != null) {
                        UserTrackLogger.recordTitleClick("ckgj");
                        clickListener.onTrackClick(point);
                    }
                }
            });
        }

        return convertView;
    }

    class ViewHolder {
        TextView title;
        TextView subtitle;
        TextView rightText;
        LinearLayout leftLayout;
        LinearLayout rightLayout;
    }

    public interface LocationClickListener {
        void onDetailClick(LocationInfo point);

        void onTrackClick(LocationInfo point);
    }

    /**
     * While this is null, card taps do nothing beyond the VdsAgent call.
     */
    private LocationClickListener clickListener;

    public void setClickListener(LocationClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Builds a "部门：" line from the ancestors of the location's organization, excluding the
     * organization itself. Unknown codes give an empty string; an organization with no parent
     * gives only the prefix.
     */
    private String getDepartmentPath(LocationInfo info) {
        OrganizationDao organizationDao = new OrganizationDao(context);
        Organization organization = organizationDao.findByCode(info.getCode());
        if (organization == null) {
            return "";
        }
        Organization parentOrganization = organizationDao.findByCode(organization.getParentCode());
        ArrayList<String> departmentlist = new ArrayList<String>();
        // Walks up the parent codes until a lookup returns null. For org A under B under root C,
        // the list becomes [B, C] and the result is "部门：C/B".
        while (parentOrganization != null) {
            departmentlist.add(parentOrganization.getName());
            parentOrganization = new OrganizationDao(context).findByCode(parentOrganization.getParentCode());
        }
        // Ancestors were collected bottom-up; print them from the root down
        StringBuilder sb = new StringBuilder("部门：");
        for (int i = departmentlist.size() - 1; i >= 0; i--) {
            // A separator goes before every name except the first one printed, which is the root.
            if (i != departmentlist.size() - 1) {
                sb.append("/");
            }
            sb.append(departmentlist.get(i));
        }
        return sb.toString().toString();
    }

    /**
     * A digits-only gray point gets a percent sign, for example "85" becomes "85%". Other values
     * are returned unchanged, and "---" is returned when no record exists for the code.
     */
    private String getRateText(LocationInfo info) {
        WaringPoint point = new WaringPointDao(context).queryPointByCode(info.getCode());
        if (point != null) {
            if (TextUtils.isDigitsOnly(point.getGrayPoint())) {
                return point.getGrayPoint() + "%";
            }
            return point.getGrayPoint();
        } else {
            return "---";
        }
    }
}
