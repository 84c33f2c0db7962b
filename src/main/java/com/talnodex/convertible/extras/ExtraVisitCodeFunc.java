/*
 * Fills one form column with the visit code of the first active visit that VisitDataManager
 * returns, and sends it to the callback as a single text field at row 0 with an empty record id.
 */
package com.talnodex.convertible.extras;

import android.content.Context;

import com.talnodex.entity.VisitEntity;
import com.talnodex.handler.VisitDataManager;
import com.talnodex.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：为用于拜访的客户表单填写默认的拜访code
 */
public class ExtraVisitCodeFunc implements ExtraFunc {
  public String columnCode = "";
  public Context context;

  public ExtraVisitCodeFunc(String columnCode, Context context) {
    this.columnCode = columnCode;
    this.context = context;
  }

  @Override
  public void addExtraElement(ElementCallback callback) {
    Logger.log("ExtraFunc", "ExtraVisitCodeFunc addExtraElement begin");
    VisitEntity entity = VisitDataManager.queryFirstActiveVisit("", false);
    // When there is no active visit, the callback is never called, so the form gets no extra field
    // and the end log line is skipped.
    if(entity != null){
      String visitCode = entity.getVisitCode();

      List<Map> elements = new ArrayList<Map>();
      Map element;
      element = new HashMap();
      element.put("metadata_column_code", columnCode);
      element.put("source_metadata_column_code", "");
      element.put("type", "tsEditText");
      // The visit code goes into the map as returned, even if it is null.
      element.put("value", visitCode);
      elements.add(element);
      callback.addElements(elements, false, 0, "");

      Logger.log("ExtraFunc", "ExtraVisitCodeFunc addExtraElement end");
    }
  }
}
