/*
 * Builds one text field per column code for a work plan form. The category column gets a supplied
 * value, and every other column gets a device-id-plus-time record id.
 */
package com.talnodex.convertible.extras;

import android.content.Context;

import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：为工作计划表单填写记录编码和类别
 */
public class ExtraWorkPlanFunc implements ExtraFunc{
  public List<String> columnCodes;
  public Context context;
  public String categoryValue;

  public ExtraWorkPlanFunc(List<String> columnCodes, Context context, String categoryValue) {

    this.columnCodes = columnCodes;
    this.context = context;
    this.categoryValue = categoryValue;
  }

  @Override
  public void addExtraElement(final ElementCallback callback) {
    List<Map> elements = new ArrayList<Map>();
    Map element;
    String recordId = "";
    // Each non-category column makes its own id from a new Date, so two such columns may differ by
    // a millisecond. The id passed back is the last one made, or empty when the list holds only
    // the category column.
    for(int i=0; i<columnCodes.size(); i++){
      element = new HashMap();
      element.put("metadata_column_code", columnCodes.get(i));
      element.put("source_metadata_column_code", "");
      element.put("type", "tsEditText");
      if(columnCodes.get(i).equals("v30_bd_work_plan.category")) {
        element.put("value", categoryValue);
      } else{
        recordId = UserSession.getDeviceId(context) + "_"
                + new Date().getTime();
        element.put("value", recordId);
      }
      elements.add(element);
    }

    callback.addElements(elements, false, 0, recordId);
  }

}
