/*
 * Places customer markers on a Baidu map view, and the zoom level decides which kind: above 9.5
 * each customer gets a pin, otherwise each city gets a composite icon with a count and a name.
 * refreshIcons is the entry point. It rebuilds markers only when the zoom band, the selected
 * filter index or the current data source's changed flag says so, and it keeps the gallery adapter
 * in step with the customer list. overlayItems, selectedItem and currentLevel are shared by marker
 * clicks, info windows and refreshes. A marker click finds its item by identity and posts a
 * message to the supplied handler. refreshIcons uses the dictionaries, data sources, gallery and
 * adapter without null checks, so their setters must run first.
 */
package com.talnodex.customer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.talnodex.customer.dao.BriefCustomerInfo;
import com.talnodex.customer.dao.CityCustomeNumber;
import com.talnodex.customer.dao.CityCustomerInfos;
import com.talnodex.customer.dao.CityCustomerNumbers;
import com.talnodex.customer.dao.DictInfo;
import com.talnodex.customer.dao.LocationOverlayItem;
import com.talnodex.log.Logger;
import com.talnodex.map.BaiduMapRenderer;
import com.talnodex.map.MapLocation;
import com.talnodex.mapevent.TalnodexMapView;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay {
    /**
     * getMapLevel only returns CITY or QUXIAN. UNKNOWN only seeds currentLevel, so the first
     * refreshIcons call always sees a level change.
     */
    public enum MapLevel {
        UNKNOWN,
        CITY,
        QUXIAN
    }

    private Context context;
    private Callback callback;
    private TalnodexMapView mapView;
    private List<LocationOverlayItem> overlayItems = new ArrayList<LocationOverlayItem>();
    private LocationOverlayItem selectedItem;
    /**
     * Index into levelDicts; the code of that entry is the filter key passed to both data sources
     * in refreshIcons.
     */
    private int selectedIndex = 0;

    Bitmap defaultIcon;
    private List<BriefCustomerInfo> customers;
    private Gallery gallery;
    private CustomerGalleryAdapter adapter;
    private CityCustomerInfos cityInfos;
    private CityCustomerNumbers cityNumbers;

    /**
     * Set when the selected index changes and cleared at the end of refreshIcons, so a filter
     * change forces one rebuild even when the level and data did not change.
     */
    private boolean needsRefresh = false;
    private ArrayList<DictInfo> levelDicts;
    private ArrayList<DictInfo> typeDicts;
    private int maxVisibleCount = 569;

    /**
     * Level of the markers currently drawn; only refreshIcons updates it, after a successful
     * rebuild.
     */
    private MapLevel currentLevel = MapLevel.UNKNOWN;

    private Handler handler;

    public void setCityInfos(CityCustomerInfos cityInfos) {
        this.cityInfos = cityInfos;
    }

    public void setCityNumbers(CityCustomerNumbers cityNumbers) {
        this.cityNumbers = cityNumbers;
    }

    public void setGallery(Gallery gallery) {
        this.gallery = gallery;
    }

    public void setAdapter(CustomerGalleryAdapter adapter) {
        this.adapter = adapter;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setLevelDicts(ArrayList<DictInfo> nearbyLevels) {
        this.levelDicts = nearbyLevels;
    }

    public void setTypeDicts(ArrayList<DictInfo> nearbyTypes) {
        this.typeDicts = nearbyTypes;
    }

    public void setSelectedIndex(int selectedIndex) {
        // The flag is raised only on a real change, so setting the same index again does not
        // trigger a rebuild.
        if (this.selectedIndex != selectedIndex) {
            this.needsRefresh = true;
        }
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setMaxVisibleCount(int maxVisibleCount) {
        this.maxVisibleCount = maxVisibleCount;
    }

    public interface Callback {

    }

    public PoiOverlay(Context context, Bitmap bmpDefaultIcon, TalnodexMapView mapView, Handler handler) {
        this.context = context;
        this.defaultIcon = bmpDefaultIcon;
        this.mapView = mapView;
        this.handler = handler;
        this.mapView.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {

                // The clicked Marker is matched by reference against each stored overlay. City
                // cluster items are in overlayItems too, so they match here as well; their info is
                // null, so the info window shows empty texts.
                for (int i = 0; i < overlayItems.size(); i++) {
                    final LocationOverlayItem item = overlayItems.get(i);
                    Overlay overlay = item.getOverlay();
                    if (marker == overlay) {
                        showInfoWindow(i);
                        Message message = new Message();
                        // 104: select in gallery, 110: move to marker
                        if (getMapLevel() == MapLevel.QUXIAN) {
                            message.what = 104;
                        } else {
                            message.what = 110;
                            message.obj = item.getPoint();
                        }
                        // At customer level, items are added in list order, so i is also the
                        // customer's index and its gallery tag.
                        message.arg1 = i;
                        message.arg2 = 1;
                        handler.sendMessage(message);
                        break;
                    }
                }
                // Returns true even when no stored overlay matched, so the click is consumed
                // either way.
                return true;
            }
        });


    }

    public List<LocationOverlayItem> getOverlayItems() {
        return overlayItems;
    }

    public void showInfoWindow(final int index) {
        // index must be within overlayItems, or get throws; a null point shows no window and
        // leaves selectedItem unchanged.
        final LocationOverlayItem item = overlayItems.get(index);
        Point point = item.getPoint();
        if (point != null) {
            selectedItem = item;
            View infoView = LayoutInflater.from(mapView.getContext()).inflate(
                    R.layout.map_info_window_twoline,
                    null, false);

            ((TextView) infoView.findViewById(R.id.tv_title)).setText(buildTitle(selectedItem.getInfo()));
            ((TextView) infoView.findViewById(R.id.tv_content)).setText(buildSubtitle(selectedItem.getInfo()));

            // The Point's x and y are passed to MapLocation in stored order; addMarker for cities
            // stores them already swapped to match.
            LatLng latlng = BaiduMapRenderer.locationToLatLng(new MapLocation(point.x, point.y));
            mapView.setPosition(latlng);
            mapView.showInfoWindow(infoView, latlng, -defaultIcon.getHeight());
        }
    }

    public List<BriefCustomerInfo> getCustomers() {
        return customers;
    }

    private void showCustomers(List<BriefCustomerInfo> customers) {
        if (mapView == null || customers == null) {
            return;
        }
        this.customers = customers;

        // Empties overlayItems and the map. selectedItem is kept only if its customer is still in
        // the new list, so the loop below can reuse it.
        removeStaleOverlays(customers);

        for (int i = 0; i < customers.size(); i++) {
            BriefCustomerInfo customer = customers.get(i);
            LocationOverlayItem item = null;
            // Reusing the selected item object keeps the selection across rebuilds; setTag then
            // gives it the customer's new index.
            if (selectedItem != null && customer.equals(selectedItem.getInfo())) {
                item = selectedItem;
            } else {
                item = new LocationOverlayItem(customer.latlonPoint);
            }
            item.setInfo(customer);
            item.setTag(i);
            // Every customer, including the reused selection, gets a fresh marker, because
            // removeStaleOverlays cleared the whole map.
            Overlay overlay = mapView.addMarker(defaultIcon,
                    new MapLocation(customer.latlonPoint.x, customer.latlonPoint.y));
            item.setOverlay(overlay);
            overlayItems.add(item);
        }

        //循环显示
        final int base = 1073741823;
        // refreshIcons only calls this with a non-empty list, so size is never zero here.
        int size = customers.size();
        this.adapter.setCustomers(customers);
        if (selectedItem != null) {

            gallery.setSelection(base - base % size + selectedItem.getTag());
        } else {
            gallery.setVisibility(View.GONE);
        }
    }

    public void selectGalleryPosition(int pos) {
        int size = getCustomers().size();
        this.adapter.setCustomers(getCustomers());

        if (size != 0) { //循环显示
            gallery.setVisibility(View.VISIBLE);
            // A single customer is selected at position 0 directly, without the large-offset
            // arithmetic.
            if (size == 1) {
                gallery.setSelection(0);
            } else {
                final int base = 1073741823;
                // Same arithmetic as in showCustomers; for size 4 and pos 2, base % 4 = 3, giving
                // 1073741820 + 2 = 1073741822, whose remainder mod 4 is 2.
                gallery.setSelection(base - base % size + pos);
            }
        } else {
            gallery.setVisibility(View.GONE);
        }

    }

    public MapLevel getMapLevel() {
        float low = Float.valueOf(9.5F);
        // The comparison is strict, so a zoom of exactly 9.5 counts as CITY.
        if (Float.compare(this.mapView.getZoomLevel(), low) > 0) {
            return MapLevel.QUXIAN;
        } else {
            return MapLevel.CITY;
        }
    }

    public boolean isDistrictLevel() {
        return getMapLevel() == MapLevel.QUXIAN;
    }

    public boolean isCityLevel() {
        return getMapLevel() == MapLevel.CITY;
    }

    private boolean levelChanged() {
        MapLevel level = getMapLevel();
        Logger.debug("PoiOverlay", "showIconMapLevelChanged:Level=" + level.toString());
        // Compared against the level last drawn, not the one last queried, so it stays true until
        // refreshIcons completes a rebuild at the new level.
        if (level != currentLevel) {
            return true;
        }
        return false;
    }

    private boolean needsRefresh() {
        // The changed flag of the cityInfos source is checked only at QUXIAN, and that of the
        // cityNumbers source only at CITY. The final false branch is reached only if getMapLevel
        // returns UNKNOWN, which it does not.
        return (levelChanged() || needsRefresh) || (getMapLevel() == MapLevel.QUXIAN ? cityInfos.isDataChanged() : (getMapLevel() == MapLevel.CITY ? cityNumbers.isDataChanged() : false));
    }

    public void refreshIcons() {
        if (needsRefresh()) {
            Logger.debug("PoiOverlay", "refrsh icons");
            // selectedIndex must be a valid index into levelDicts, or get throws before any
            // redraw.
            String type = levelDicts.get(selectedIndex).getCode();


            if (getMapLevel() == MapLevel.QUXIAN) {
                List<BriefCustomerInfo> list = cityInfos.getBriefCustomerInfo(type);
                if (list != null && list.size() > 0) {
                    Logger.debug("PoiOverlay", "refreshIconsIfNesessary:显示具体客户");
                    showCustomers(list);
                } else {
                    clearOverlays();
                }
                // Clearing the data flag after drawing stops the next call from rebuilding unless
                // something changes again.
                cityInfos.setDataChanged(false);
                currentLevel = MapLevel.QUXIAN;

            } else if (getMapLevel() == MapLevel.CITY) {
                Logger.debug("PoiOverlay", "refreshIconsIfNesessary:城市级别");
                List<CityCustomeNumber> list = cityNumbers.getCityCustomeNumberList(type);
                if (list == null) {
                    Logger.debug("PoiOverlay", "refreshIconsIfNesessary:list为null");
                } else {
                    Logger.debug("PoiOverlay", "refreshIconsIfNesessary:list" + list.toString());
                }
                if (list != null && list.size() > 0) {
                    Logger.debug("PoiOverlay", "refreshIconsIfNesessary:显示客户数");
                    showCityNumbers(list);
                } else {
                    clearOverlays();
                }
                // The gallery lists individual customers, so it is hidden whenever city clusters
                // are shown.
                gallery.setVisibility(View.GONE);
                cityNumbers.setDataChanged(false);
                currentLevel = MapLevel.CITY;

            } else {
                Logger.debug("PoiOverlay", "refreshIconsIfNesessary:清除图标");
                gallery.setVisibility(View.GONE);
                clearOverlays();

            }
            // Reset only inside the refresh branch, so a pending index change survives calls that
            // find nothing to do.
            needsRefresh = false;
        }
    }

    private boolean isSelectedMissing(List<BriefCustomerInfo> customers) {
        // Uses equals on the customer info, so a new list with equal but distinct objects still
        // keeps the selection.
        if (selectedItem != null) {
            boolean missing = true;
            for (BriefCustomerInfo customer : customers) {
                if (customer.equals(selectedItem.getInfo())) {
                    missing = false;
                    break;
                }
            }
            return missing;
        }
        // With no selection, the result is missing, which leaves nothing to keep.
        return true;
    }

    private void clearOverlays() {
        overlayItems.clear();
        mapView.clearMap();
        // Dropping the selection means the next showCustomers creates all items fresh and hides
        // the gallery.
        selectedItem = null;

        adapter.setCustomers(null);
        gallery.setVisibility(View.GONE);
    }

    private void removeStaleOverlays(List<BriefCustomerInfo> customers) {

        for (LocationOverlayItem item : overlayItems) {
            // The selected item's marker is left alone only while its customer remains; the item
            // object survives in selectedItem, and the map is cleared afterwards anyway.
            if (selectedItem == item) {
                if (isSelectedMissing(customers)) {
                    item.getOverlay().remove();
                    selectedItem = null;
                }
            } else {
                item.getOverlay().remove();
            }
        }
        overlayItems.clear();
        mapView.clearMap();
    }

    private String buildTitle(BriefCustomerInfo info) {
        String title = "";
        if (info == null) return title;
        if (info.name == null) return title;
        // Names over 30 characters become 27 characters plus three dots, so the title never
        // exceeds 30; a 35-character name is cut to its first 27.
        if (info.name.length() > 30) {
            title = info.name.substring(0, 27) + "...";
        } else {
            title = info.name;
        }
        return title;
    }

    private String buildSubtitle(BriefCustomerInfo info) {
        String subtitle = "";
        if (info == null) return subtitle;
        // lookupLevelText falls back to a fixed label, so level is never null and length() is
        // safe.
        String level = lookupLevelText(info.levelCode);
        // Labels over 8 characters are cut to 8 plus three dots, giving at most 11 characters.
        if (level.length() > 8) {
            level = level.substring(0, 8) + "...";
        }
        // Writes the shortened display texts back onto the info object as a side effect of
        // building the subtitle.
        info.levelText = level;
        subtitle = "等级：" + level;
        // An empty or null typeCode skips the dictionary lookup and uses the unclassified label
        // directly.
        if (TextUtils.isEmpty(info.typeCode)) {
            subtitle += "  类型：未分类";
            info.typeText = "未分类";
        } else {
            String type = lookupTypeText(info.typeCode);
            if (type.length() > 8) {
                type = type.substring(0, 8) + "...";
            }
            info.typeText = type;
            subtitle += "   类型：" + type;
        }
        return subtitle;
    }

    private String lookupLevelText(String code) {
        String label = null;
        for (int i = 0; i < levelDicts.size(); i++) {
            // The first entry whose non-null code equals the given code wins; a null code never
            // matches, because equals(null) is false.
            if (levelDicts.get(i).getCode() != null
                    && levelDicts.get(i).getCode().equals(code)) {
                label = levelDicts.get(i).getText();
                break;
            }
        }
        if (label == null) {
            label = "未分级";
        }
        return label;
    }

    private String lookupTypeText(String code) {
        String label = null;
        for (int i = 0; i < typeDicts.size(); i++) {
            if (typeDicts.get(i).getCode() != null
                    && typeDicts.get(i).getCode().equals(code)) {
                label = typeDicts.get(i).getText();
                break;
            }
        }
        // A code missing from typeDicts gets the same unclassified label as an empty typeCode.
        if (label == null) {
            label = "未分类";
        }
        return label;
    }


    private void showCityNumbers(List<CityCustomeNumber> cityNumbers) {
        // Clearing first removes any customer pins and the selection, so only clusters remain.
        clearOverlays();
        addCityMarkers(cityNumbers);
    }

    public void addCityMarkers(List<CityCustomeNumber> cityNumbers) {
        for (CityCustomeNumber item : cityNumbers) {
            Bitmap icon;
            icon = createClusterIcon(item.num, item.cityName);
            // A value of -1 in either coordinate marks a city without a location; its icon is
            // built but no marker is added.
            if (item.latlon != null && item.latlon.y != -1 && item.latlon.x != -1) {
                Overlay marker = mapView.addMarker(icon,
                        new MapLocation(item.latlon.y, item.latlon.x));
                // Cluster items get no info and no tag, unlike customer items.
                LocationOverlayItem overlayItem = new LocationOverlayItem(new Point(item.latlon.y, item.latlon.x));
                overlayItem.setOverlay(marker);
                overlayItems.add(overlayItem);
            }
        }

        mapView.doNothing();
    }

    private Bitmap createCircleIcon() {
        // 45 dp converted to pixels, so the circle scales with screen density.
        int size = DensityUtil.dip2px(context, 45);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#cce15151"));
        // Dividing by a float keeps the centre and radius exact when the pixel size is odd.
        canvas.drawCircle(size / (float) 2, size / (float) 2, size / (float) 2, paint);
        return bitmap;
    }

    private void drawCountText(Bitmap bitmap, String content) {
        Canvas canvas = new Canvas(bitmap);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);//设置画笔的锯齿效果  
        textPaint.setFilterBitmap(true);
        // The text size is in raw pixels, so unlike the circle it does not scale with density.
        textPaint.setTextSize(38);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        int x = canvas.getWidth() / 2;
        // ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically. With ascent -30 and descent 8, y = height/2 + 11.
        int y = (int) (canvas.getHeight() / 2 - ((textPaint.descent() + textPaint.ascent()) / 2));
        canvas.drawText(String.valueOf(content), x, y, textPaint);
    }

    private Bitmap createLabelBitmap(String content) {
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);//设置画笔的锯齿效果  
        paint.setFilterBitmap(true);
        paint.setTextSize(30);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        // The text is centred, so the extra 20 pixels give 10 pixels of padding on each side; an
        // empty label still yields a 20-pixel-wide bitmap.
        float width = (paint.measureText(content) + 20);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // bottom minus top covers the full font extent, so descenders are not clipped.
        float height = (fm.bottom - fm.top);
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.parseColor("#cc836f6f"));
        canvas.drawRect(0, 0, width, height, p);
        int x = (int) (width / 2);
        int y = (int) (height / 2 - ((paint.descent() + paint.ascent()) / 2));
        canvas.drawText(content, x, y, paint);
        return bitmap;
    }

    private Bitmap createClusterIcon(String text, String label) {

        Bitmap circleBitmap = createCircleIcon();
        drawCountText(circleBitmap, text);
        Bitmap labelBitmap = createLabelBitmap(label);

        // The canvas is as wide as the wider of the two parts, so each part is centred
        // horizontally below.
        float w = Math.max(circleBitmap.getWidth(), labelBitmap.getWidth());
        float h = circleBitmap.getHeight()
                + labelBitmap.getHeight() + DensityUtil.dip2px(context, 2) + 1;
        Bitmap sumbitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sumbitmap);
        float topy = 0;
        Paint paint = new Paint();
        float leftx, lefty;
        leftx = (w - circleBitmap.getWidth()) / 2;
        lefty = 0;
        canvas.drawBitmap(circleBitmap, leftx, lefty, paint);
        leftx = (w - labelBitmap.getWidth()) / 2;
        lefty = topy + circleBitmap.getHeight() + 1;
        canvas.drawBitmap(labelBitmap, leftx, lefty, paint);
        // Both parts have already been drawn into sumbitmap, so their own pixel memory can be
        // released.
        circleBitmap.recycle();
        labelBitmap.recycle();
        return sumbitmap;
    }

    public void moveToLatLng(LatLng latLng) {
        if (latLng != null) {
            // Zoom 11 is above the 9.5 threshold, so the next refreshIcons call switches to
            // customer level.
            mapView.setZoom(11);
            mapView.setPosition(latLng);
        }
    }

    public void moveToPoint(Point point) {
        if (point != null) {
            // Same zoom as moveToLatLng; the Point's x and y are passed in stored order, matching
            // showInfoWindow.
            mapView.setZoom(11);
            LatLng latlng = BaiduMapRenderer.locationToLatLng(new MapLocation(point.x, point.y));
            mapView.setPosition(latlng);
        }
    }
}
