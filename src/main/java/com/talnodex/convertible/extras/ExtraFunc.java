/*
 * Builds extra form fields and passes them to an ElementCallback.
 */
package com.talnodex.convertible.extras;

/**
 * 功能描述：为表单额外添加字段
 */
public interface ExtraFunc {

  public void addExtraElement(ElementCallback callback);
}
