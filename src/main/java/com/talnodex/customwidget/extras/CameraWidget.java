package com.talnodex.customwidget.extras;

import android.app.Activity;
import android.widget.LinearLayout;

import com.talnodex.customwidget.WidgetAdapter;
import com.talnodex.customwidget.func.TsCamera;

import org.dom4j.Element;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The photo field of the forms (type "tsCamera"): the TsCamera grid behind the WidgetItem calls.
 * The host form opens the camera and the picture viewer for it and hands back what they return.
 */
public class CameraWidget extends WidgetAdapter {

    private static final Map<TsCamera, WeakReference<CameraWidget>> OWNERS =
            new WeakHashMap<TsCamera, WeakReference<CameraWidget>>();

    private boolean editable = true;
    private String customerName = "";

    public CameraWidget(Element ele) {
        super(ele, new TsCamera(ele));
        synchronized (OWNERS) {
            OWNERS.put(camera(), new WeakReference<CameraWidget>(this));
        }
    }

    /** The form widget that shows the given grid, or null. */
    public static CameraWidget of(TsCamera camera) {
        synchronized (OWNERS) {
            WeakReference<CameraWidget> ref = OWNERS.get(camera);
            return ref == null ? null : ref.get();
        }
    }

    private TsCamera camera() {
        return (TsCamera) widget;
    }

    /** A read-only widget shows its pictures as in the detail view. */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public void addToLayout(Activity context, LinearLayout layout) {
        if (editable) {
            super.addToLayout(context, layout);
        } else {
            super.addDetailView(context, layout);
        }
    }

    /** A picture taken by the camera (poiInfo: where it was taken, not kept by the grid). */
    public void addPhoto(String path, String poiInfo) {
        if (path != null) {
            camera().addPicture(path);
        }
    }

    /** Pictures deleted in the picture viewer ("file:///" paths). */
    public void removePhotos(String[] paths) {
        camera().deletePicture(paths);
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName == null ? "" : customerName;
    }

    /** The element to submit, with the pictures' file names as its value. */
    public Element toPhotoElement() {
        return camera().getInfoValue();
    }

    /** The element as the list of an info/expand block keeps it. */
    public Element getListElement() {
        return camera().getValue();
    }

    /** Writes the current pictures into the element's value. */
    public void confirmInput() {
        camera().getValue();
    }

    /** The form's data could not be loaded: show the grid empty. */
    public void onLoadFailed() {
        camera().clearWidgetValue();
    }
}
