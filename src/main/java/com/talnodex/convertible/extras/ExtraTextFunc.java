/*
 * Builds two text fields from a column list of at least three entries plus a fixed value.
 */
package com.talnodex.convertible.extras;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：增加两个文本字段
 */
public class ExtraTextFunc implements ExtraFunc{
  public List<String> columnCodes;
  public Context context;
  public String fixedValue;

  public ExtraTextFunc(List<String> columnCodes, Context context, String fixedValue) {

    this.columnCodes = columnCodes;
    this.context = context;
    this.fixedValue = fixedValue;
  }

  @Override
  public void addExtraElement(final ElementCallback callback) {
    List<Map> elements = new ArrayList<Map>();
    Map map1;
    Map map2;
    map1 = new HashMap();
    map1.put("metadata_column_code", columnCodes.get(0));
    map1.put("source_metadata_column_code", "");
    map1.put("type", "tsEditText");
    map1.put("value", columnCodes.get(1));
    elements.add(map1);

    map2 = new HashMap();
    map2.put("metadata_column_code", columnCodes.get(2));
    map2.put("source_metadata_column_code", "");
    map2.put("type", "tsEditText");
    map2.put("value", fixedValue);
    elements.add(map2);

    callback.addElements(elements, false, 0, columnCodes.get(1));
  }

}
