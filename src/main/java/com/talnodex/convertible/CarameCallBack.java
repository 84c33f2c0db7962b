package com.talnodex.convertible;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.talnodex.activity.UserTrackActivity;
import com.talnodex.camera.CameraActivity;
import com.talnodex.camera.ImagePagerActivity;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.customwidget.extras.CameraWidget;
import com.talnodex.customwidget.func.TsCamera;
import com.talnodex.customwidget.product.ProductListWidget;
import com.talnodex.handler.OperatorRecordDao;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the form screens built from module XML. The form's widgets call back into it (camera,
 * picture viewer, product list, a chosen value), and the built document is handed to the
 * LoadCallback that the host (a tab activity) set. The fields are the form state that the
 * screens share (several screens name the same thing differently).
 */
public abstract class CarameCallBack extends UserTrackActivity {

    /** Request code of the camera; its result carries "imgfilepath" and "poiInfo". */
    public static final int REQUEST_CAMERA = 1;
    /** Request code of the picture viewer; its result carries the deleted "index" and "path". */
    public static final int REQUEST_PICTURES = 2;

    /** Receives the form's document once it is built; null when the form is not valid. */
    public interface LoadCallback {
        void onLoaded(Document document);
    }

    /** Hides the soft keyboard when the form is touched; the touch goes on as usual. */
    public static class TouchDismissListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return false;
        }
    }

    /** Hands a built document to the callback that is set at that time. */
    public class Submitter {
        public void submit(Document document) {
            if (loadCallback != null) {
                loadCallback.onLoaded(document);
            }
        }
    }

    private LoadCallback loadCallback;
    private final Submitter submitter = new Submitter();
    private ProgressDialog progressDialog;

    protected Context context;
    protected InputMethodManager inputMethodManager;
    protected Handler uiHandler = new Handler();
    public String moduleId = "";
    public String modulesId = "";
    public String parentId = "";
    public String parentModuleId = "";
    public String titleName = "";
    /** The form's widgets, one slot per element (null where no widget was made). */
    public WidgetItem[] widgets;
    public WidgetItem[] controllers;
    /** Indexes where a new card of the form starts. */
    protected List<Integer> groupStarts;
    protected List<Integer> rowBreaks;
    protected List names;
    protected List columns;
    protected List<HashMap<String, String>> ctrlInfos;
    protected List controlInfos;
    protected List<Element> elements;
    protected List<Element> columnDefinitions;
    protected List<Element> ctrlElements;
    protected List<Element> controlElements;
    protected LinearLayout customerParent;
    protected LinearLayout containerLayout;
    protected LinearLayout parentLayout;
    protected LinearLayout bizLayout;
    /** The widget waiting for the product list. */
    protected WidgetItem pendingItem;
    protected WidgetItem currentListWidget;
    /** The photo widget waiting for the camera or the picture viewer. */
    protected CameraWidget cameraWidget;
    protected CameraWidget currentCameraWidget;
    protected CameraWidget pendingWidget;
    /** Label of the widget whose value could not be built. */
    protected String errorLabel = "";
    protected String warningText = "";
    /** The form's data as XML. */
    protected String document;
    protected boolean isStopped;
    protected boolean stopped;
    protected ProductListWidget autoCodeController;
    protected OperatorRecordDao operatorRecordDao;

    public void setLoadCallback(LoadCallback callback) {
        this.loadCallback = callback;
    }

    /** Registers the callback that receives the next built document. */
    public void loadData(LoadCallback callback) {
        setLoadCallback(callback);
    }

    public Submitter getSubmitter() {
        return submitter;
    }

    public void showProgress(String title, String message) {
        dismissProgress();
        progressDialog = ProgressDialog.show(getParent() == null ? this : getParent(), title, message, true, false);
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Shows the pictures in the picture viewer from index; with deletable the result (request 2)
     * names the pictures deleted there.
     */
    public void showOptionsDialog(Activity activity, int index, String[] paths, boolean deletable) {
        Intent intent = new Intent(activity, ImagePagerActivity.class);
        intent.putExtra("image_urls", paths);
        intent.putExtra("image_index", index);
        intent.putExtra("isDelete", deletable);
        activity.startActivityForResult(intent, REQUEST_PICTURES);
    }

    /** A form widget wants a photo taken for it. */
    public void openCamera(CameraWidget widget) {
        cameraWidget = widget;
        startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_CAMERA);
    }

    /** A photo widget's picture was tapped: show its pictures from that one. */
    public void showOptions(CameraWidget widget, String[] paths, int index) {
        cameraWidget = widget;
        showOptionsDialog(this, index, paths, true);
    }

    /** The photo grid of a form widget asks for the camera. */
    public void startCamera(TsCamera camera) {
        openCamera(CameraWidget.of(camera));
    }

    /** The photo grid of a form widget shows its pictures. */
    public void startCameraDetail(TsCamera camera, String[] paths, int index) {
        showOptions(CameraWidget.of(camera), paths, index);
    }

    /** Reads the screen's intent and builds the form; the screens call it once their views exist. */
    public void initData() {
    }

    /** The form's data is loaded (or submitted): the screen finishes its set-up. */
    public void onDataReady() {
    }

    /** A widget of the form changed its value. */
    public void onControlChanged(WidgetItem item) {
    }

    /** The product list that receives the form's code (customer code or automatic number). */
    public void setAutoCodeController(ProductListWidget widget) {
        autoCodeController = widget;
    }

    public void setAutoCode(String code) {
        if (autoCodeController != null) {
            autoCodeController.setCode(code);
        }
    }

    /**
     * Builds the form's "add" document (the widgets' elements, then one "item" per extra row)
     * and hands it to the load callback; null when a widget has no value to give (errorLabel
     * then names it).
     */
    public void submitXmlDocument(List<java.util.Map> rows) {
        Document doc = DocumentHelper.createDocument();
        Element module = doc.addElement("module");
        module.addAttribute("id", moduleId);
        module.addAttribute("parentModulesId", modulesId);
        module.addAttribute("type", "cus_module");
        module.addAttribute("actionType", "add");
        module.addAttribute("name", titleName);
        if (widgets != null) {
            for (WidgetItem widget : widgets) {
                if (widget == null) {
                    continue;
                }
                Element element = widget instanceof CameraWidget
                        ? ((CameraWidget) widget).toPhotoElement() : widget.toElement();
                if (element != null) {
                    module.add(element.createCopy());
                } else {
                    errorLabel = widget.getLabel();
                    doc = null;
                }
            }
        }
        if (rows != null) {
            for (java.util.Map row : rows) {
                Element item = module.addElement("item");
                for (Iterator<?> it = row.entrySet().iterator(); it.hasNext();) {
                    java.util.Map.Entry<?, ?> entry = (java.util.Map.Entry<?, ?>) it.next();
                    item.addAttribute(entry.getKey().toString(), String.valueOf(entry.getValue()));
                }
            }
        }
        getSubmitter().submit(doc);
    }

    /** Leaving the form: asks first where the screen does (showExitDialog). */
    public void confirmExit() {
        showExitDialog();
    }

    public void showExitDialog() {
        finish();
    }

    /** A form widget wants products picked from the product list. */
    public void openProductList(WidgetItem item) {
    }

    /** A search field of the form had a value chosen. */
    public void onValueSelected(String value) {
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }
}
