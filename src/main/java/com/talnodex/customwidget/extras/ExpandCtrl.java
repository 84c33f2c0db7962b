/*
 * Builds a collapsible section whose children are other form widgets, described by the child nodes
 * of its own XML element. The constructor keeps those child nodes. addToLayout (entry form) or
 * addDetailView (read-only view) then inflates a header with an icon and caption plus an info
 * container, creates one widget per child through WidgetFactory, and puts each into that
 * container. Tapping the header shows or hides the container. Reset, validation, loading, value
 * setting, emptiness and serialization all walk the controls array, which exists only after one of
 * the two layout methods has run.
 */
package com.talnodex.customwidget.extras;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.customwidget.WidgetFactory;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.customwidget.lines.LabelControl;
import com.talnodex.sales.R;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

public class ExpandCtrl extends WidgetItem{
	private Activity activity = null;
	private ImageView expandImg = null;
	private String text = "";// 展开icon后面的文字
	private boolean plainMode = true; 
	private ArrayList<Element> elements = new ArrayList<Element>();
	private ArrayList<String> values = new ArrayList<String>();
	private LinearLayout infoCtrl = null;
	public WidgetItem[] controls;
	
	/**
	 * Child nodes are kept in document order, so controls[i] is always built from elements.get(i).
	 */
	public ExpandCtrl(Element element) {
		super(element);
		
		// 添加所有子节点对象
		Iterator it = element.elementIterator();
		while(it.hasNext()) {
			Element ele = (Element) it.next();
			elements.add(ele);
		}
	}

	class ExpandClickListener implements View.OnClickListener {
		@Instrumented
		@Override
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			toggleInfo();
		}	
	}
	
	/**
	 * 添加展开模块
	 * @param activity
	 * @param layout
	 */
	@Override
	public void addToLayout(Activity activity, LinearLayout layout) {
		this.activity = activity;
		LinearLayout tsctrlLayout = (LinearLayout) View.inflate(activity,R.layout.tsctrl_expandmanager, null);

		// The "value" attribute holds JSON whose "text" key becomes the header caption; if parsing
		// fails, the caption keeps its previous value, initially an empty string.
		String strJson = element.attributeValue("value");

		try {
			JsonObject2 obj = new JsonObject2(strJson);
			if (!obj.isNull("text")) text = obj.getString("text");
		} catch (JsonException e) {
			e.printStackTrace();
		}

		expandImg = (ImageView) tsctrlLayout.findViewById(R.id.ts_expand_img);
		
		View expandBtn = tsctrlLayout.findViewById(R.id.expand_layout);
		expandBtn.setOnClickListener(new ExpandClickListener());
		
		TextView txtV = (TextView) tsctrlLayout.findViewById(R.id.expand_lable);
		txtV.setText(text);
		
		infoCtrl = (LinearLayout) tsctrlLayout.findViewById(R.id.info_ctrl);
		
		// 根据子节点生成控件数组
		controls = new WidgetItem[elements.size()];
		for(int i = 0; i < controls.length; i++) {
			controls[i] = WidgetFactory.createWidget(elements.get(i));
			
			if (controls[i] == null) continue;

			if (plainMode == false) {
				if (controls[i] instanceof CameraWidget) {
					CameraWidget cw = (CameraWidget)controls[i];
					cw.setEditable(false);
				}
			}
			
			controls[i].addToLayout(activity, infoCtrl);			// 添加到 详细布局
			
			// No divider follows a label widget, and none is added after the last slot.
			if (!(controls[i] instanceof LabelControl)) {
				if (i + 1 < controls.length) {
					infoCtrl.addView(controls[i].createDivider(this.activity));
				}
			}
		}

		// 最后添加承载体
		layout.addView(tsctrlLayout);
	}
	
	/**
	 * 添加展开模块的详情展示
	 * @param activity
	 * @param layout
	 */
	@Override
	public boolean addDetailView(Activity activity, LinearLayout layout) {
		this.activity = activity;
		LinearLayout tsctrlLayout = (LinearLayout) View.inflate(activity,R.layout.tsctrl_expandmanager, null);

		// 解析 JSON 数据
		String strJson = element.attributeValue("value");
		try {
			JsonObject2 obj = new JsonObject2(strJson);
			if (!obj.isNull("text")) text = obj.getString("text");
		} catch (JsonException e) {
			e.printStackTrace();
		}

		// 展开收回 icon
		expandImg = (ImageView) tsctrlLayout.findViewById(R.id.ts_expand_img);		
		
		// 展开收回 btn 与 txt
		View expandBtn = tsctrlLayout.findViewById(R.id.expand_layout);
		expandBtn.setOnClickListener(new ExpandClickListener());
		TextView txtV = (TextView) tsctrlLayout.findViewById(R.id.expand_lable);
		txtV.setText(text);
		
		// 详情
		infoCtrl = (LinearLayout) tsctrlLayout.findViewById(R.id.info_ctrl);

		// 子节点处理
		controls = new WidgetItem[elements.size()];
		for(int i = 0; i < controls.length; i++) {
			controls[i] = WidgetFactory.createWidget(elements.get(i));
			
			if (controls[i] == null) continue;

			boolean hasContents = controls[i].addDetailView(activity, infoCtrl);
			// A child that showed content gets a 15-unit indented divider unless it is last; when
			// the last child shows nothing, the most recently added view is removed, which after a
			// child with content is its divider.
			if (hasContents && i + 1 < controls.length) {
				infoCtrl.addView(createIndentedDivider(activity, 15f));
			} else if (!hasContents && i + 1 == controls.length && infoCtrl.getChildCount() > 0) {
				infoCtrl.removeViewAt(infoCtrl.getChildCount() - 1);
			}
		}

		// 添加布局内容
		layout.addView(tsctrlLayout);
		
		// The section reports content only when at least one view is left in the container.
		return infoCtrl.getChildCount() > 0;
	}
	
	@Override
	public String getLabel() {
		return this.label;
	}

	@Override
	public String getValueForColumn(String column) {		
		return "";
	}

	@Override
	public String getDisplayValue() {
		return "";
	}

	@Override
	public void reset() {		
		for(WidgetItem item : controls) {
			if (item != null) item.reset();
		}
	}

	@Override
	public String getErrorMessage(Context context) {		
		String error = null;
		// Returns the first non-null message in child order, or null when every child passes or
		// there are no children.
		for(WidgetItem item : controls) {
			if (item == null) continue;
			error = item.getErrorMessage(context);
			if(error != null) {
				break;
			}
		}
		return error;
		
	}

	@Override
	public void loadOriginal() {
		for(WidgetItem item : controls) {
			if(item != null) {
				item.loadOriginal();
			}
		}	
	}

	/**
	 * 展开收回
	 */
	private void toggleInfo() {
		// GONE also frees the space the container took; the two drawables mark the collapsed and
		// expanded states.
		if (infoCtrl.getVisibility() == View.VISIBLE) {	
			infoCtrl.setVisibility(View.GONE);
			expandImg.setImageResource(R.drawable.ts_expand_rgith_1);
		} else {
			infoCtrl.setVisibility(View.VISIBLE);
			expandImg.setImageResource(R.drawable.ts_expand_rgith_2);
		}	
	}
	
	@Override
	public Element toElement() {
		// 继承父类属性并清空所有子节点
		Element element2 = this.element.createCopy();			
		element2.clearContent();
		
		for(WidgetItem item : controls) {	
			if(plainMode == false && item instanceof CameraWidget) {	
				CameraWidget cw = (CameraWidget) item;				
				element2.add(cw.getListElement());
			} else {
				if (item != null) element2.add(item.toElement());
			}
		}

		return element2;
	}

	@Override
	public void setValue(String value) {
		// The same value string is handed to every built child.
		for(WidgetItem item : controls){
			if(item != null){
				item.setValue(value);
			}
		}
	}
	
	@Override
	public boolean isEmpty2(){
		// True only when every built child is empty; with no children, or only null slots, it is
		// also true.
		for(WidgetItem item : controls) {
			if(item != null){
				if(!item.isEmpty2()){
					return false;
				}else{
					continue;
				}
			}
		}
		return true;
	}
	
}
