/*
 * Manages a repeatable group of form widgets: the user fills one set of entry widgets, taps add to
 * store it as a group, and sees a numbered summary of stored groups with a computed total. Stored
 * groups live in four parallel lists (groups, groupTexts, values1, values2); saveGroup appends to
 * them, and the delete dialog removes from them at the same index. When the XML children carry a
 * "flag" attribute, addToLayout treats them as previously saved groups, replays each through the
 * widgets to rebuild those lists, and then clears the widgets for new input. toElement writes
 * every group back as flagged children, so its output can be read in again the same way.
 */
package com.talnodex.customwidget.extras;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.customwidget.WidgetFactory;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.customwidget.lines.LabelControl;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

@SuppressLint("NewApi")
public class InfoCtrl extends WidgetItem {
	/**
	 * Holds the entry widgets; in flagged mode it has groupCount slots reused for each group,
	 * otherwise one slot per child node.
	 */
	public WidgetItem[] controls;
	private ArrayList<Element> elements = new ArrayList<Element>();
	private Paint smallPaint;
	private Paint largePaint;
	private int lineWidth;
	private String dashLine;
	private String dashLineLarge;
	/**
	 * Number of child nodes per group; with no flags it equals the child count.
	 */
	private int groupCount;

	private String title = ""; 	// 合并和显示标题
	private String unit = ""; 	// 显示单位

	private String operand1 = null; 		// 合并计算第一个变量名，可以不定义
	private String operand2 = null; 		// 合并计算第二个变量名，可以不定义
	private String operator = null; 		// 合并运算符(add,sub,mul,div)，可以不定义
	private String displayMode = "";		// 显示类型

	private ArrayList<String> values1 = new ArrayList<String>();		// 变量1中的待计算数字
	private ArrayList<String> values2 = new ArrayList<String>();		// 变量2中的待计算数字

	private TextView totalText = null;
	private LinearLayout summaryLayout = null;
	private TextView deleteBtn = null;		// 删除按钮
	private TextView addBtn = null;
	private Activity activity = null;

	private LinearLayout ctrlLayout = null;
	private RelativeLayout topLayout = null;		//	最外层
	
	// 用于中转添加/删除/预览后待提交的分组数据
	private ArrayList<Element> groups = new ArrayList<Element>();
	private ArrayList<String> groupTexts = new ArrayList<String>();
	/**
	 * Set by toElement when it saves the on-screen entry as a temporary group, so that group is
	 * discarded right after serializing.
	 */
	private boolean pendingReset = false;
	
	public InfoCtrl(Element element) {
		super(element);

		// 添加所有子节点对象
		Iterator it = element.elementIterator();
		while(it.hasNext()) {
			Element ele = (Element) it.next();
			elements.add(ele);
		}

		// 获取节点属性中 JSON 数据解析
		String strJson = this.element.attributeValue("value");

		// A parse failure leaves every option at its default, so no operands or operator are set
		// and the title and unit stay empty.
		try {
			JsonObject2 obj = new JsonObject2(strJson);
			if (!obj.isNull("text")) title = obj.getString("text");
			if (!obj.isNull("quantify")) unit = obj.getString("quantify");
			if (!obj.isNull("var1")) operand1 = obj.getString("var1");
			if (!obj.isNull("var2")) operand2 = obj.getString("var2");
			if (!obj.isNull("operator")) operator = obj.getString("operator");
			if (!obj.isNull("display")) displayMode = obj.getString("display");
		} catch (JsonException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addToLayout(Activity activity, LinearLayout layout) {
		this.activity = activity;
		LinearLayout tsctrlLayout = (LinearLayout) View.inflate(activity,R.layout.tsctrl_infomanager, null);
		topLayout = (RelativeLayout) tsctrlLayout.findViewById(R.id.inf_top);

		summaryLayout = (LinearLayout) tsctrlLayout.findViewById(R.id.info_summary);
		totalText = (TextView) tsctrlLayout.findViewById(R.id.info_total);
		// 根据显示方式，显示或隐藏合计金额
		if(displayMode.equals("1")) {
			totalText.setVisibility(View.INVISIBLE);
		} else {
			totalText.setVisibility(View.VISIBLE);
		}

		deleteBtn = (TextView) tsctrlLayout.findViewById(R.id.info_delete_btn);
		deleteBtn.setOnClickListener(new DeleteClickListener());
		ctrlLayout = (LinearLayout) tsctrlLayout.findViewById(R.id.info_ctrl);

		// 此处处理共有 n 个组控件，每个分组有个 count 个控件
		controls = new WidgetItem[elements.size()];

		Map<String, String> map = new HashMap<String, String>();

		// Collects distinct flag values; scanning stops at the first child without one, so only a
		// leading run of flagged children counts.
		for(int i = 0; i < elements.size(); i++) {
			String distance = elements.get(i).attributeValue("flag");
			if (distance == null) {
				break;
			}
			else {
				map.put(distance, "flag");
			}
		}

		if(map.size() > 0) {
			// 要解析的 dom 节点的总个数 / 值域的种类 = 1组 element 里面包含的 dom  element 的数量
			groupCount = elements.size() / map.size();
			controls = new WidgetItem[groupCount];

			// 分组循环解析
			for(int i = 0; i < map.size(); i++) {
				// The parent node is emptied and refilled with only the current group's children
				// before its widgets load their original values and saveGroup copies it.
				element.clearContent();

				for(int j = groupCount * i; j < groupCount * (i + 1); j++) {
					controls[j - (groupCount * i)] = WidgetFactory.createWidget(elements.get(j));
					element.add(elements.get(j));	// 添加到父节点

					if (controls[j - (groupCount * i)] == null) continue;

					controls[j - (groupCount * i)].addToLayout(activity, ctrlLayout);	// 每次解析后，添加到combineinfo布局中						
					// Loading original values puts the stored group's data into the widgets, which
					// saveGroup then reads as if the user had entered it.
					controls[j - (groupCount * i)].loadOriginal();
				}

				saveGroup();

				// Between groups only the views are removed, and the same slots are overwritten on
				// the next pass; after the last group the widgets stay on screen but are reset for
				// new input, and the summary is drawn from the rebuilt lists.
				if (i < map.size() - 1) {
					ctrlLayout.removeAllViews();		// 移除当前combineinfo布局中的控件
				} else {
					// 最后一组解析完时，清空控件并刷新汇总
					clearControls();
					refreshSummary();
				}
			}			
		} else {
			groupCount = elements.size();
			for(int i=0; i < controls.length; i++) {
				controls[i] = WidgetFactory.createWidget(elements.get(i));

				if(controls[i] == null) continue;		// 有控件为空，跳过
				controls[i].addToLayout(activity, ctrlLayout);
				if (!(controls[i] instanceof LabelControl)) {
					if (i + 1 < controls.length) {
						ctrlLayout.addView(controls[i].createDivider(this.activity));
					}
				}
			}
		}

		// 添加按钮
		addBtn = (TextView) tsctrlLayout.findViewById(R.id.info_add_btn);
		addBtn.setOnClickListener(new AddClickListener());

		// 承载体
		layout.addView(tsctrlLayout);

		// 用来测量字段宽度
		smallPaint = new Paint();
		smallPaint.setTextSize(sp2px(this.activity, 18f));
		largePaint = new Paint();
		largePaint.setTextSize(sp2px(this.activity, 20f));
		WindowManager wm = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE); 
		lineWidth = wm.getDefaultDisplay().getWidth();
		lineWidth -= dp2px(this.activity, 20f);
		buildDashLines();
	}
	
	@Override
	public boolean addDetailView(Activity activity, LinearLayout layout) {
		boolean hasContents = false;

		this.activity = activity;
		LinearLayout tsctrlLayout = (LinearLayout) View.inflate(activity, R.layout.tsctrl_infomanager_detail, null);
		ctrlLayout = (LinearLayout) tsctrlLayout.findViewById(R.id.info_ctrl);

		controls = new WidgetItem[elements.size()];
		for(int i = 0; i < controls.length; i++) {
			controls[i] = WidgetFactory.createWidget(elements.get(i));

			if (controls[i] == null) continue;

			boolean contents = controls[i].addDetailView(activity, ctrlLayout);
			// A child with content gets a 10-unit indented divider unless it is last; an empty
			// last child removes the most recent view, which after a child with content is its
			// divider.
			if (contents && i + 1 < controls.length) {
				ctrlLayout.addView(createIndentedDivider(activity, 10f));	// 添加控件分隔线
			} else if (!contents && i + 1 == controls.length && ctrlLayout.getChildCount() > 0) {
				ctrlLayout.removeViewAt(ctrlLayout.getChildCount() - 1);	// 避免多余分隔线
			}
		}

		// The whole block is attached only when some child produced a view.
		if (ctrlLayout.getChildCount() > 0) {
			layout.addView(tsctrlLayout);
			hasContents = true;
		}

		return hasContents;
	}
	
	/**
	 * 创建占满行宽的虚线
	 */
	private void buildDashLines() {
		dashLine = "-";
		// Dashes are appended until the measured width reaches lineWidth, so each line ends just
		// at or past the available width, followed by a newline.
		while(smallPaint.measureText(dashLine) < lineWidth) {
			dashLine += "-";
		}
		dashLine += "\n";

		dashLineLarge = "-";
		while(largePaint.measureText(dashLineLarge) < lineWidth) {
			dashLineLarge += "-";
		}
		dashLineLarge += "\n";
	}

	public static int sp2px(Context context, float spValue) {
	    final float scale = context.getResources().getDisplayMetrics().scaledDensity;
	    // Adding 0.5 before the int cast rounds positive values to the nearest pixel; for example,
	    // 20dp at density 3.0 gives 60.5, cast to 60.
	    return (int) (spValue * scale + 0.5f);
	}

	public static int dp2px(Context context, float dpValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * Snapshots the current entry widgets as one group: a display text, the two operand values,
	 * and a copy of the parent node holding each widget's serialized node. Nothing is appended
	 * unless every widget serializes, which callers detect by an unchanged groups size.
	 */
	private void saveGroup() {
		// 待提交分组显示标题
		String groupText = "";

		// 复制父节点并清空子节点
		Element element2 = element.createCopy();
		element2.clearContent();
		
		String value1 = null;
		String value2 = null;

		// 循环分组元素，获取控件属性及属性值并添加到 groupText
		for(WidgetItem item : controls){
			if(item != null){
				groupText += "    " + item.getDisplayValue() + "\n";

				// When several widgets answer for the same column, the last non-null answer wins;
				// a widget returns null for columns it does not hold, as getValueForColumn here
				// shows.
				if(operand1 != null) {
					String tempVal = item.getValueForColumn(operand1);
					if(tempVal != null) {
						value1 = tempVal + "";
					}
				}

				if(operand2 != null) {
					String tempVal = item.getValueForColumn(operand2);
					if(tempVal != null) {
						value2 = tempVal + "";
					}
				}

				// 控件必填验证
				Element tempEle = item.toElement();
				// A null node is taken as a missing required entry: the widget's label is shown in
				// a toast and the whole group is dropped.
				if(tempEle == null) {
					ToastUtil.showToast(activity, item.getLabel());

					return;	// 其中 1 项必填，返回退出，后续无需处理
				} else {
					element2.add(tempEle.createCopy());		// 否则，添加正常节点（必须复制后才行）
				}
			}
		}

		// Removes the final newline and the leading four spaces; for example, "    A\n    B\n"
		// becomes "A\n    B", so later lines stay indented under the row number.
		if (groupText.length() > 0) groupText = groupText.substring(0, groupText.length() - 1).substring(4);
		// The four lists grow together, so index i in each describes the same group.
		values1.add(value1);
		values2.add(value2);
		groupTexts.add(groupText);
		groups.add(element2);
	}

	private void addSummaryRow(String text) {
		LinearLayout tabHost = (LinearLayout) View.inflate(activity,	R.layout.tsctrl_info_summary, null);
		TextView txtV = (TextView) tabHost.findViewById(R.id.info_summary_text);
		txtV.setText(text);
		summaryLayout.addView(tabHost);
	}
	
	private void addSpacer() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		int height = DensityUtil.dip2px(activity, 5);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height);
		layout.setLayoutParams(params);
		
		summaryLayout.addView(layout);
	}
	
	private void refreshSummary() {
		summaryLayout.removeAllViews();

		for (int i = 0; i < groupTexts.size(); i++) {
			// Rows are numbered from 1 and separated by a 5dp spacer, with none after the last
			// row.
			addSummaryRow((i + 1) + " " + groupTexts.get(i));

			if (i + 1 < groupTexts.size()) addSpacer();
		}

		// 当前在有无合计金额中的格式不相同
		if (calcTotal() == null) {
			String showLeaveTxt = dashLineLarge + title + " 0.00" + unit;
			totalText.setText(showLeaveTxt);
		} else {
			// For example, title "Total", total "12.50" and unit "kg" give "Total 12.50kg".
			String showLeaveTxt = title + " " + calcTotal() + unit;
			totalText.setText(showLeaveTxt);
		}

		// The top block is shown only while at least one group is stored.
		if (groupTexts.size() > 0) {
			topLayout.setVisibility(View.VISIBLE);
		} else {
			topLayout.setVisibility(View.GONE);
		}
	}

	// 计算合计金额
	private String calcTotal() {
		// Example with operator "mul": a group holding "3" and "2.5" adds 7.5, a group with only
		// "4" adds 4, and a group whose first value is null or unparseable adds nothing.
		double sum = 0.0;

		// 循环所有计算值数组进行合计计算
		for(int i = 0; i < values1.size(); i++) {
			// 空值处理
			if (values1.get(i) == null) continue;
			
			// 无变量(多用于求合)
			if(values2.get(i) == null || operator == null) {
				try {
					Double tempSum = Double.parseDouble(values1.get(i));
					sum += tempSum;
				} catch (Exception e) {
				}
				continue;
			}

			// 2 个变量
			if(operator != null) {
				Double util = calculate(values1.get(i), values2.get(i), operator);
				// Covers unknown operators and unparseable operands alike, since calculate returns
				// null for both.
				if(util == null) {		// 运算符错误，将忽略该运算符
					try {
						Double tempSum = Double.parseDouble(values1.get(i));	// 只取左值
						sum += tempSum;
					} catch (Exception e) {
					}					
				}
				else {		// 计算完成
					sum += util;
				}
			}
		}	

		// The "0.00" pattern always shows two decimals and a leading zero, so 0.5 becomes "0.50".
		// Division by "0" gives Infinity without an exception.
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(sum);
	}
	
	/**
	 * 根据运算符执行相应的运算
	 * @param value1 操作数1
	 * @param value2 操作数2
	 * @param operator 运算符
	 * @return 计算结果 
	 */
	private Double calculate(String value1, String value2, String operator) {
		// Any parse failure ends in the catch and yields null, the same result as an unknown
		// operator.
		try {
			if(operator.equals("add")) {		// 加法
				return Double.parseDouble(value1) + Double.parseDouble(value2);
			}
			else if(operator.equals("sub")) {	// 减法
				return Double.parseDouble(value1) - Double.parseDouble(value2);
			}
			else if(operator.equals("mul")) {	// 乘法
				return Double.parseDouble(value1) * Double.parseDouble(value2);
			}
			else if(operator.equals("div")) {	// 除法
				return Double.parseDouble(value1) / Double.parseDouble(value2);
			} else {
				return null;
			}
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 生成分组控件元素
	 */
	@Override
	public Element toElement() {
		// 继承父类属性并清空所有子节点
		Element element2 = this.element.createCopy();			

		// With no stored group, the on-screen entry is saved so the output is not empty, and
		// pendingReset marks it as temporary; if that save fails validation, groups stays empty
		// and only the bare node is returned.
		if(groups.size() == 0) {
			saveGroup();
			pendingReset = true;
		}	

		element2.clearContent();

		for(int i = 0; i < groups.size(); i++) {
			Iterator it = groups.get(i).elementIterator();
			while(it.hasNext()) {
				Element eltInfo = (Element) it.next();
				
				// The group index is written onto each stored child before copying, and
				// addToLayout reads it back to split groups; for example, the second group's
				// children get flag "1".
				eltInfo.addAttribute("flag", "" + i);
				element2.add(eltInfo.createCopy());
			}
		}	
		
		// Clears the temporary group and hides the summary block, so the stored state matches what
		// it was before serializing.
		if (pendingReset) {
    		if(groups != null){
    			groups.clear();
    		}
    		if(groupTexts != null){
    			groupTexts.clear();
    		}
    		if(values1 != null){
    			values1.clear();
    		}
    		if(values2 != null){
    			values2.clear();
    		}

    		topLayout.setVisibility(View.GONE);

    		pendingReset = false;
		}	

		return element2;		
	}
	
	@Override
	public String getDisplayValue() {
		return "";
	}

	// InfoCtrl 控件无单元格，直接返回当前标签
	@Override
	public String getLabel() {
		return this.label;
	}

	@Override
	public String getValueForColumn(String columnCode) {
		// Answers only for its own column code, with an empty string; any other column gives null,
		// meaning not present.
		if (columnCode.equals(metadataColumnCode)) {
			return "";
		}
		return null;
	}

	/**
	 * Resets only the entry widgets; stored groups are untouched, unlike reset.
	 */
	public void clearControls() {
		for(WidgetItem item : controls) {
			if (item != null) item.reset();
		}
	}
	
	@Override
	public void reset() {
		// Clears the entry widgets and all four group lists, then hides the summary block;
		// topLayout is set only in addToLayout, so that must have run first.
		clearControls();

		if(groups != null){
			groups.clear();
		}
		if(groupTexts != null){
			groupTexts.clear();
		}
		if(values1 != null){
			values1.clear();
		}
		if(values2 != null){
			values2.clear();
		}

		topLayout.setVisibility(View.GONE);
	}
	
	@Override
	public String getErrorMessage(Context context) {
		String error = null;
		for(WidgetItem item : controls) {
			if (item == null) continue;
			error = item.getErrorMessage(context);
			if(error != null) {
				break;
			}
		}
		return error;
	}

	public String getFallbackText(Context context) {
		// Once any group is stored, the entry widgets need not be valid, so no message is
		// returned.
		if (groups.size() > 0) return null;

		return getErrorMessage(context);
	}

	@Override
	public void loadOriginal() {
		// The first child carries a flag only when flagged groups were loaded. In that case the
		// entry widgets must stay empty instead of showing original values.
		if (!elements.isEmpty() && elements.get(0).attributeValue("flag") != null) {
			return;
		}

		for(WidgetItem item : controls) {
			if(item != null){
				item.loadOriginal();
			}
		}
	}

	public void commitInputs() {
		for(WidgetItem item : controls) {
			// instanceof is false for null slots, so they are skipped.
			if (item instanceof CameraWidget) {
				CameraWidget widget = (CameraWidget) item;
				widget.confirmInput();
			}
		}
	}

	@Override
	public void setValue(String value) {
		for(WidgetItem item : controls) {
			if (item != null) item.setValue(value);
		}
	}
	
	/**
	 * 原值会空返回true，否则返回false
	 */
	@Override
	public boolean isEmpty2() {
		// Any stored group counts as content; otherwise the control is empty only if every built
		// widget is empty.
		if (groups.size() > 0) {
			return false;
		}
		
		for (WidgetItem item : controls) {
			if (item == null) {
				continue;
			}
			
			if (!item.isEmpty2()) {
				return false;
			}
		}
		
		return true;
	}

	class DeleteClickListener implements View.OnClickListener, DialogHelper.OnItemSelectListener {
		private int selectedIndex = 0;
		List options = new ArrayList();

		@Instrumented
		@Override
		public void onClick(View v) {
			VdsAgent.onClick(this, v);

			UserTrackLogger.recordTitleClick("sc");	// 删除

			selectedIndex = 0;
			// When this activity is hosted inside a parent activity, the dialog is shown from that
			// parent.
			Activity pActivity = activity.getParent() != null ? activity.getParent() : activity;

			if(options.size() > 0) {
				options.clear();
			}
			
			// Each option is the group number plus the first line of its text, for example "2.A"
			// for the second group.
			for (int i = 0; i < groupTexts.size(); i++) {
				String[] texts = groupTexts.get(i).split("\n");
				options.add((i + 1) + "." + texts[0]);
			}

			DialogHelper.getInstance(pActivity).showSingleChoice("请选择：", selectedIndex,
					options, this);
		}

		@Override
		public void onSelect(int which) {
			selectedIndex = which;

			// The index is checked against the list size, and the same index is removed from all
			// four lists to keep them aligned.
			if (groupTexts.size() > selectedIndex) {
				groupTexts.remove(selectedIndex);
				groups.remove(selectedIndex);		// 删除指定的分组节点
				values1.remove(selectedIndex);
				values2.remove(selectedIndex);
				refreshSummary();
			}
		}
	}

	class AddClickListener implements View.OnClickListener {
		@Instrumented
		@Override
		public void onClick(View v) {
			VdsAgent.onClick(this, v);

			UserTrackLogger.recordTitleClick("jxtj");  // 继续添加
			
			// 控件验证，通过后保存当前分组
			Object message = getErrorMessage(activity);
			if(message != null) {
				DialogHelper.getInstance(activity)
					.showAlert("提示", message.toString());
			} else {
				int before = groups.size();
				saveGroup();
				// saveGroup adds nothing when a widget's node is null; returning here keeps the
				// user's input on screen.
				if (groups.size() == before) return;
				refreshSummary();
				// The widgets are cleared only after the summary has been redrawn with the new
				// group.
				clearControls();
			}
		}
	}
}
