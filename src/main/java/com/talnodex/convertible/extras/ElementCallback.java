/*
 * Contract for receiving extra form fields built by an ExtraFunc.
 */
package com.talnodex.convertible.extras;

import java.util.List;
import java.util.Map;

/**
 * 功能描述：接收额外添加的字段
 */
public interface ElementCallback {

  void addElements(List<Map> elements, boolean hasUrls, int row, String rid);
}
