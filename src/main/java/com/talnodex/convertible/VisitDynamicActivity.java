/*
 * Specializes the dynamic form screen for submitting. setResultData returns result code 16 with
 * the module id and complete set to true. requestData attaches extra elements through an ExtraFunc
 * built for the module, or submits a null document when the factory returns none.
 */
package com.talnodex.convertible;

import android.content.Intent;

import com.talnodex.convertible.extras.ExtraFunc;
import com.talnodex.convertible.extras.ExtraFuncFactory;
import com.talnodex.convertible.extras.ExtraFuncFactoryImpl;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.customwidget.extras.ExpandCtrl;
import com.talnodex.customwidget.extras.InfoCtrl;

import java.util.ArrayList;
import java.util.List;

public class VisitDynamicActivity extends DynamicIncreasedActivity {


    @Override
    public void setResultData() {
        Intent intent = new Intent();
        intent.putExtra("moduleId", moduleId);
        intent.putExtra("complete", true);
        setResult(16, intent);
    }

    @Override
    public void requestData(CarameCallBack.LoadCallback requestCallback) {
        setLoadCallback(requestCallback);
        ExtraFuncFactory factory = new ExtraFuncFactoryImpl();
        ExtraFunc ef = null;
        // For modules code 29, the factory also gets a visit code column built from the table
        // prefix of the first plain widget whose column contains a dot; for example, "a.b" yields
        // "a.v30_bd_visit_code". InfoCtrl and ExpandCtrl widgets are skipped, and if no column has
        // a dot the list stays empty.
        if ("29".equals(modulesId)) {
            List<String> corpJsonItems = new ArrayList<String>();
            WidgetItem[] widgetItems = this.widgets;
            String column = null;
            String[] strArr = null;
            for (WidgetItem widget : widgetItems) {
                if ((widget instanceof InfoCtrl) || (widget instanceof ExpandCtrl)) {
                } else {
                    column = widget.metadataColumnCode;
                    strArr = column.split("\\.");
                    if (strArr.length > 1) {
                        break;
                    }
                }
            }
            if (strArr != null && strArr.length > 1) {
                column = strArr[0] + ".v30_bd_visit_code";
                corpJsonItems.add(column);
            }
            ef = factory.createFunc(modulesId, moduleId, corpJsonItems, this);
        } else {
            ef = factory.createFunc(modulesId, moduleId, this);
        }

        if (ef != null) {
            ef.addExtraElement(this);
        } else {
            submitXmlDocument(null);
        }
    }
}
