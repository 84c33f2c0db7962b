/*
 * Chained dropdowns like the cascade widget, but the table and column come only from
 * source_metadata_column_code, depth defaults to four levels, and children are matched on a
 * parentCode column. add() builds one list and adapter per level and loads level 0 under parent
 * "-1"; each pick loads the next level while setSpinnerState disables everything below. check()
 * also rejects a pick that still has more than one child. The detail and restore methods do
 * nothing here.
 */
package com.talnodex.customwidget.text;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.adapter.CasListAdapter;
import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.dao.CasListItem;
import com.talnodex.sales.R;
import com.talnodex.util.db.ControlParams;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;
import com.talnodex.widget.DropdownList;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class TsCasList extends AbstractWidget {
	private DropdownList[] mDropdownList = null;
	private CasListAdapter[] mAdapter = null;
	/**
	 * Per level, [0] holds the picked code and [1] its name; null entries mean nothing picked
	 * there.
	 */
	private String[][] mSelectedValue;
	private String mDbTable = "";//metadata_column_code 前半部分
	private String mDbCol = "";//metadata_column_code 后半部分
	/**
	 * Code of the most recent pick at any level; empty means nothing picked, which check() and
	 * isNull() test.
	 */
	private String mSelkey = "";
	private Activity mContext = null;
	private String mText = "";//控件名称
	private String mSelValue = "";//选中条目的名字
	private int mLevels = 4;
	
	public TsCasList(Element item) {
		super(item);
		String[] temp = m_item.attributeValue("source_metadata_column_code").split("\\.");
		if(temp.length>1){
			mDbTable = temp[0];
			mDbCol = temp[1];
		}
	}

	@Override
	public void add(final Activity act, LinearLayout layout) {
		mContext = ((act.getParent()!=null) ? act.getParent() : act);
		
		//获取层级数量
		String value = m_item.attributeValue("value");
		// Parse failures are printed and keep the default four levels and an empty title.
		try {
			JSONObject json = new JSONObject(value);
			if(json.isNull("levels")){
				
			}else{
				mLevels = Integer.parseInt(json.getString("levels"));
			}
			if(json.isNull("text")){
				
			}else{
				mText = json.getString("text");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mDropdownList = new DropdownList[mLevels];
		mAdapter = new CasListAdapter[mLevels];
		mSelectedValue = new String[mLevels][2];//缓存各层级选择的条目
		
		LinearLayout layoutSpinner = (LinearLayout) View.inflate(mContext, R.layout.tsctrl_caslist_tsspinner, null);
		TextView tv = (TextView) layoutSpinner.findViewById(R.id.spinner_textview);
		tv.setText(mText);
		LinearLayout linearLayoutSpinner = (LinearLayout) layoutSpinner.findViewById(R.id.spinner_layout);
		addSpinner(linearLayoutSpinner, mLevels);
		layout.addView(layoutSpinner);
		initSpinner();
		// Level 0 has no parent, so it loads under "-1"; deeper levels load only after a pick.
		updataSpinner(0, "-1");
	}

	private void initSpinner() {
		for (int i = 0; i < mLevels ; i++) {
			if(mAdapter == null){
				return;
			}
			if(mAdapter[i] == null){
				break;
			}
			if (i != 0) {
				mAdapter[i].clear();
				mAdapter[i].notifyDataSetChanged();
			}
		}
		setSpinnerState(0);
	}
	
	/**
	 * 根据mAdapter数据填充情况分别设置mLevels个spinner的可设置状态
	 */
	private void setSpinnerState(int index){
		// An index at or past mLevels changes nothing. With four levels and index 1, levels 0 and
		// 1 are clickable only if their adapters hold items, and levels 2 and 3 are disabled and
		// emptied.
		if(index < mLevels){
			for (int i = 0; i <= index; i++) {
				if(mAdapter[i].getCount() < 1){
					mDropdownList[i].setClickable(false);
					mDropdownList[i].setBackgroundResource(R.drawable.spinner_disable_bg);
				}else{
					mDropdownList[i].setClickable(true);
					mDropdownList[i].setBackgroundResource(R.drawable.spinner_normal_bg);
				}
			}
			for (int i = (index+1); i < mLevels; i++) {
				mDropdownList[i].setClickable(false);
				mDropdownList[i].setBackgroundResource(R.drawable.spinner_disable_bg);
				mAdapter[i].clear();
				mAdapter[i].notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 增加spinner
	 * @param layout 传入的layout在构造Spinner之后，统一添加到该layout
	 * @param levels 层级数
	 */
	private void addSpinner(LinearLayout layout,int levels){
		for (int i = 0; i < levels && mDropdownList != null; i++) {
			LinearLayout ll = (LinearLayout)View.inflate(mContext, R.layout.tsctrl_spinner, null);
			mDropdownList[i] = (DropdownList)ll.findViewById(R.id.dropdownList);
			mDropdownList[i].setListTag(i);
			List<CasListItem> data = new ArrayList<CasListItem>();
			mAdapter[i] = new CasListAdapter(mContext.getLayoutInflater(), data);
			mDropdownList[i].setAdapter(mAdapter[i]);
			layout.addView(ll);
			
			
			mDropdownList[i].setListener(new DropdownList.OnItemSelectListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int tag = (Integer)parent.getTag();
					CasListItem item = (CasListItem)mAdapter[tag].getItem(position);
					mSelkey = mSelectedValue[tag][0] = item.getCode();
					mSelValue = mSelectedValue[tag][1] = item.getName();

					System.out.println("tag = " + tag);
					System.out.println("mSelkey = " + mSelkey);
					System.out.println("mSelValue = " + mSelValue);
					
					for(int i = tag+1; i < mLevels; i++){
						// Fresh entries make deeper names null, so getValue writes an empty
						// segment for them until they are picked again.
						mSelectedValue[i] = new String[2];
						mDropdownList[i].clearText();
					}
					
					if(tag < (mLevels-1)){
						// An item with an empty code loads no children and only resets the deeper
						// levels to disabled; nothing loads below the last level.
						if(!mSelectedValue[tag][0].equals("")){
							updataSpinner(tag+1, item.getCode());
						}else{
							setSpinnerState(tag);
						}
					}
				}
			});
		}
	}
	
	/**
	 * 更新spinner数据
	 * @param index 需要更新第几条spinner
	 * @param parentCode 上级spinner了选中的条目id
	 */
	private void updataSpinner(int index, String parentCode) {
		ControlParams cp = new ControlParams(mContext);
		// Children are looked up by the parentCode column; size() is called on the result, so it
		// must not be null.
		List<CasListItem> data = cp.getListResult(mDbTable, mDbCol, "parentCode", parentCode);
		
		mAdapter[index].clear();
		if(data.size() > 0){
			mAdapter[index].setItems(data);
			mAdapter[index].notifyDataSetChanged();
		}
		
		setSpinnerState(index);
	}

	@Override
	public Element getValue() {
		String value = "";
		// Each level adds one "-", with an empty segment where nothing is picked: four levels with
		// picks A and B give "A-B---".
		for (int i = 0; i < mSelectedValue.length; i++) {
			if(mSelectedValue[i][1] == null){
				value += "-";
			}else{
				value += mSelectedValue[i][1] + "-";
			}
		}
		m_item.setAttributeValue("value", value);
		System.out.println("value = " + value);
		return m_item;
	}

	@Override
	public String getShowInfo() {
		return mText + "  " + mSelValue;
	}

	@Override
	public String getErrorInfo() {
		return m_errorinfo;
	}

	@Override
	public String getCalcValue(String code) {
		if(code.equals(metadata_column_code)){
			return mSelValue;
		} else {
			return null;
		}
	}

	@Override
	public void clearWidgetValue() {
		mSelkey = "";
		// mSelValue is cleared too, so getShowInfo and getCalcValue return no name.
		mSelValue = "";
		mSelectedValue = new String[mLevels][2];//清空缓存
		if(mDropdownList != null){
			for(int i = 0; i < mDropdownList.length; i++){
				mDropdownList[i].clearText();
			}
		}
		// Every level after the first is disabled and emptied, while level 0 keeps its loaded
		// items.
		setSpinnerState(0);
	}

	@Override
	public String check(Context context) {
		String result = null;
		
		// 选中条目仍有多个下级时视为未选完
		ControlParams cp = new ControlParams(mContext);
		// Example: a pick with three children gives size 3 and the error even without a notnull
		// rule; a leaf with no children falls through to the notnull test, which fails only when
		// nothing was picked.
		List<CasListItem> data = cp.getListResult(mDbTable, mDbCol, "parentCode", mSelkey);

		if(data.size() > 1){
			result = mText + " 不允许为空";
		}else{
			String validation = m_item.attributeValue("validation");
			if (validation != null && !"".equals(validation)) {// 判断是否允许为空
				JSONObject json;
				try {
					json = new JSONObject(validation);
					// Only a non-null notnull key matters, not its value; a parse error is printed
					// and the field passes.
					if (!json.isNull("notnull")){
						if ("".equals(mSelkey)) {
							result = mText + " 不允许为空";
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	@Override
	public void detailAdd(final Activity act, LinearLayout layout) {}

	@Override
	public String getDetailItem(Context context) {
		// This widget adds no line to the detail text.
		return "";
	}

	@Override
	public void setValue(){}
	
	//生成各层级选中值组成的信息
	@Override
	public Element getInfoValue(){
		// Builds the same joined string as getValue and also stores it as infoValue.
		String value = "";
		for (int i = 0; i < mSelectedValue.length; i++) {
			if(mSelectedValue[i][1] == null){
				value += "-";
			}else{
				value += mSelectedValue[i][1] + "-";
			}
		}
		m_item.setAttributeValue("value", value);
		m_item.addAttribute("infoValue", value);
		System.out.println("value = " + value);
		return m_item;
	}
	
	@Override
	public void setValue(String value) {}

	// 是否为空
	@Override
	public boolean isNull() {
		// True before add() allocates the array, with zero levels, or while nothing is picked.
		return (mSelectedValue == null ||  mSelectedValue.length<=0 || "".equals(mSelkey));
	}
}
