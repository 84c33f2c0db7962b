/*
 * Base class for form widgets that are each built from one dom4j XML element and that keep their
 * state in that element's attributes. The constructor reads the column codes and records the
 * element's first "value" as "original". Subclasses supply the abstract methods for building
 * views, reading and setting values, checking input and clearing. The shared helpers apply a JSON
 * validation attribute to an EditTextEx, draw a thin separator line and swap "value" with
 * "original".
 */
package com.talnodex.customwidget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.talnodex.util.Tools;
import com.talnodex.sales.R;
import com.talnodex.util.json.JSONObject;
import com.talnodex.widget.EditTextEx;

import org.dom4j.Element;

/**
 * 
 * 控件类抽象父类
 *
 */
public abstract class AbstractWidget {

	/**
	 * 控件所处面板区号，默认为第一区
	 */
	protected int m_zone = 1;

	/**
	 * 表示当前控件是否在行编辑中创建
	 */
	public boolean m_isRowCtrl = false;
	
	/**
	 * 出错提示信息
	 */
	protected String m_errorinfo = "";

	/**
	 * 元控件数据库存储键名
	 */
	public String metadata_column_code = "";

	/**
	 * 元控件数据是否来自其他字段
	 */
	public String source_metadata_column_code = "";

	
	/**
	 * 结点属性
	 */
	protected Element m_item;

	/**
	 * value属性名称
	 */
	public final String KEY_VALUE = "value";

	/**
	 * 用于控件回显的属性名称 json格式存储属性
	 */
	private final String KEY_VALUE_TEXT = "text";

	/**
	 * 校验属性名称
	 */
	public final String KEY_VALIDATION = "validation";

	/**
	 * 非空校验
	 */
	public final String KEY_VALIDATION_NOTNULL = "notnull";

	/**
	 * 长度校验
	 */
	public final String KEY_VALIDATION_LENGTH = "length";

	/**
	 * 数字校验
	 */
	public final String KEY_VALIDATION_NUMBER = "number";

	/**
	 * 正则表达式
	 */
	public final String KEY_VALIDATION_REGEX = "regex";

	/**
	 * 数字，小数位校验
	 */
	public final String KEY_VALIDATION_NUMBER_FLOATLEN = "floatlen";

	/**
	 * 数字，最小值
	 */
	public final String KEY_VALIDATION_NUMBER_MIN = "min";

	/**
	 * 数字，最大值
	 */
	public final String KEY_VALIDATION_NUMBER_MAX = "max";

	/**
	 * 实例化时传入控件所在节点
	 * 
	 * @param item
	 */
	public AbstractWidget(Element item) {
		// The item must not be null. attributeValue returns null for a missing attribute, so the
		// two column-code fields can become null despite their "" initial values.
		m_item = item;
		metadata_column_code = item.attributeValue("metadata_column_code");
		source_metadata_column_code = item.attributeValue("source_metadata_column_code");
		String original = m_item.attributeValue("original");
		// The snapshot is taken only once. A second widget built on the same element keeps the
		// first "original" and does not overwrite it.
		if (original == null) {
			m_item.addAttribute("original", m_item.attributeValue("value"));
		}
	}

	/**
	 * 添加控件
	 * 
	 * @param act
	 * @param parent
	 */
	public abstract void add(Activity act, LinearLayout parent);

	/**
	 * 行控件用
	 * 
	 * @param act
	 * @param parent
	 */
	public abstract void detailAdd(Activity act, LinearLayout parent);

	/**
	 * 该控件本身存储的数据
	 * 
	 * @return
	 */
	public abstract Element getValue();

	/**
	 * 初始化数据每个控件在新建编辑时首先会初始化数据
	 */
	public abstract void setValue();
	
	
	
	/**
	 * 所有控件都将从这个方法里获取设置的值
	 */
	public abstract void setValue(String xml);
	

	/**
	 * 保存时存储的数据
	 * 
	 * @return
	 */
	public abstract Element getInfoValue();

	/**
	 * 得到单项数据时获取该控件 显示到控件界面的值
	 * 
	 * @param context
	 * @return
	 */
	public abstract String getDetailItem(Context context);

	/**
	 * 用于公式计算
	 * 
	 * @param code
	 * @return
	 */
	public abstract String getCalcValue(String code);

	/**
	 * 保存时的check
	 * 
	 * @return
	 */
	public abstract String check(Context context);

	public abstract String getShowInfo();

	public abstract void clearWidgetValue();
	
	public abstract boolean isNull();

	/**
	 * 得到出错提示信息
	 * @return
	 */
	public abstract String getErrorInfo();
	
	/**
	 * Only row controls take the new zone. Any other widget ignores the call and keeps its current
	 * zone, which starts at 1.
	 */
	public void setZone(int zone) {
		if (m_isRowCtrl) {
			this.m_zone = zone;
		}
	}

	//文本类控件通用校验，包括非空，长度，数字，正则等
	public void checkEdit(EditTextEx innEt) {
		// A missing or empty validation attribute means no setter is called, so the EditTextEx
		// keeps whatever rules it already has.
		String validation = m_item.attributeValue("validation");
		if (validation != null && !"".equals(validation)) {
			// "value" is parsed first. If it is not JSON with a "text" key, no title is set, but the
			// validation rules are still applied. A failure part way keeps the rules already set.
			try {
				try {
					String strText = m_item.attributeValue("value");
					// For example, a value of {"text":"Name"} sets the title to Name. A plain,
					// non-JSON value throws here and is only logged.
					String text = new JSONObject(strText).getString(KEY_VALUE_TEXT);//text属性用于文本回显
					innEt.setTitle(text);
				} catch (Exception e) {
					e.printStackTrace();
				}

				JSONObject jsonObj = new JSONObject(validation);
				// The field becomes required only when notnull is the string "1". Any other
				// string, such as "0", makes it optional.
				if (!jsonObj.isNull(KEY_VALIDATION_NOTNULL)) {
					String notnull = jsonObj.getString(KEY_VALIDATION_NOTNULL);
					innEt.setisNull(notnull.equals("1") ? true : false);
				}

				if (!jsonObj.isNull(KEY_VALIDATION_LENGTH)) {
					String length = jsonObj.getString(KEY_VALIDATION_LENGTH);
					// A non-numeric length throws to the outer catch. The regex and number rules
					// are then skipped.
					innEt.setLength(Integer.parseInt(length));
				}

				if (!jsonObj.isNull(KEY_VALIDATION_REGEX)) {
					innEt.setRegex(jsonObj.getString(KEY_VALIDATION_REGEX));
				}

				JSONObject j_number = null;
				// "number" must be a nested object, for example
				// {"floatlen":"2","min":"0","max":"100"}, which allows two decimals within the
				// range 0 to 100. If the key is absent, numeric mode is switched off.
				if (!jsonObj.isNull(KEY_VALIDATION_NUMBER)) {
					j_number = jsonObj.getJSONObject(KEY_VALIDATION_NUMBER);
					innEt.setIsNum(true);
				} else {
					innEt.setIsNum(false);
				}

				// Each numeric limit is applied on its own. A missing key leaves that limit unset,
				// and an unparsable one stops the later limits.
				if (j_number != null
						&& !j_number.isNull(KEY_VALIDATION_NUMBER_FLOATLEN)) {
					innEt.setfloatlen(Integer.parseInt(j_number
							.getString(KEY_VALIDATION_NUMBER_FLOATLEN)));
				}
				if (j_number != null
						&& !j_number.isNull(KEY_VALIDATION_NUMBER_MIN)) {
					innEt.setmin(Double.parseDouble(j_number
							.getString(KEY_VALIDATION_NUMBER_MIN)));
				}
				if (j_number != null
						&& !j_number.isNull(KEY_VALIDATION_NUMBER_MAX)) {
					innEt.setmax(Double.parseDouble(j_number
							.getString(KEY_VALIDATION_NUMBER_MAX)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 画线
	 * @param act
	 * @return
	 */
	public View drawLine(Activity act) {
		// The line fills the parent's width and is 0.5 dp high, converted to pixels with
		// Tools.dip2px, and takes its colour from a resource.
		View line = new View(act);
		LinearLayout.LayoutParams lineData = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, Tools.dip2px(act, 0.5f));
		line.setLayoutParams(lineData);
		line.setBackgroundColor(act.getResources().getColor(R.color.ts_line_color));
		return line;
	}

	/**
	 * Swaps "original" and "value" on the given element. Calling it twice puts both attributes
	 * back as they were.
	 */
	public void changeOriginal(Element ele) {
		String orinValue = ele.attributeValue("original");
		String item = ele.attributeValue("value");
		ele.addAttribute("original", item);
		ele.addAttribute("value", orinValue);
	}
}
