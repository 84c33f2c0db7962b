/*
 * Maps a table code to a configured ExtraFunc and returns null for any code it does not handle.
 * The first overload fixes the column codes itself and builds location or work plan funcs. The
 * second takes the column codes from the caller and builds work plan or visit code funcs.
 */
package com.talnodex.convertible.extras;

import android.content.Context;

import com.talnodex.dao.config.ConfigConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：创建extrafun
 */
public class ExtraFuncFactoryImpl implements ExtraFuncFactory {

  @Override
  public ExtraFunc createFunc(String tableCode, String primaryColumnCodeStr, Context context) {
    ExtraFunc extraFunc = null;
    if (tableCode.equals("6")) {
      List<String> metaDataColumnCodes = new ArrayList<String>();
      metaDataColumnCodes.add("v30_md_distributor.location");
      metaDataColumnCodes.add("v30_md_distributor.code");
      extraFunc = new ExtraLocationFunc(metaDataColumnCodes, context, ConfigConstant.getAddLocation());
    } else if (tableCode.equals("5")) {

      List<String> metaDataColumnCodes = new ArrayList<String>();
      metaDataColumnCodes.add("v30_md_customer.location");
      metaDataColumnCodes.add("v30_md_customer.code");
      extraFunc = new ExtraLocationFunc(metaDataColumnCodes, context, ConfigConstant.getAddLocation());
    } else if (tableCode.equals("8800")) {
      List<String> columnCodes = new ArrayList<String>();
      columnCodes.add("v30_bd_work_plan.code");
      columnCodes.add("v30_bd_work_plan.category");
      // The string passed in as primaryColumnCodeStr becomes the value of the category column.
      extraFunc = new ExtraWorkPlanFunc(columnCodes, context, primaryColumnCodeStr);
    }
    return extraFunc;
  }


  @Override
  public ExtraFunc createFunc(String tableCode, String primaryColumnCodeStr,
                              List<String> metaDataColumnCodes, Context context) {

    ExtraFunc extraFunc = null;
    if (tableCode.equals("8800")) {
      extraFunc = new ExtraWorkPlanFunc(metaDataColumnCodes,
              context, primaryColumnCodeStr);
    } else if (tableCode.equals("29")) {
      for (String columnCode : metaDataColumnCodes) {
        extraFunc = new ExtraVisitCodeFunc(columnCode, context);
      }
    }
    return extraFunc;
  }

}
