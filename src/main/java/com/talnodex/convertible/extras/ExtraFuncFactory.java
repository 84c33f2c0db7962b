/*
 * Chooses the ExtraFunc a table's form gets; the overloads differ in whether callers supply the
 * column codes.
 */
package com.talnodex.convertible.extras;

import android.content.Context;

import java.util.List;

/**
 * 功能描述：根据表编码创建ExtraFunc, 没有匹配时返回null
 */
public interface ExtraFuncFactory {

  ExtraFunc createFunc(String tableCode, String primaryColumnCodeStr, Context context);

  ExtraFunc createFunc(String tableCode, String UIType, List<String> metaDataColumnCodes, Context context);
}
