/*
 * Builds a chain of linked dropdowns from an XML element, where each level lists the rows whose
 * parent code equals the code picked one level up. add() reads the level count, title and source
 * table and column, creates one DropdownList and CasListAdapter per level, then loads level 0
 * under parent code "-1". A pick fills the next level through updataSpinner, and setSpinnerState
 * keeps only filled levels up to the current one clickable. Codes and names per level sit in
 * mSelectedValue, which getValue and getInfoValue join with "-", and setValue walks the levels by
 * name to restore a saved chain.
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

public class TsCasCade extends AbstractWidget {
	/**
	 * This array and mAdapter hold one entry per level at the same index; both stay null until
	 * add() sizes them to mLevels.
	 */
	private DropdownList[] mDropdownList = null;
	private CasListAdapter[] mAdapter = null;
	private String mDbTable = "";//metadata_column_code 前半部分
	private String mDbCol = "";//metadata_column_code 后半部分
	/**
	 * Code of the most recent pick at any level, not only the deepest; empty means nothing picked,
	 * which check() and isNull() test.
	 */
	private String mSelkey = "";
	/**
	 * Per level, [0] holds the picked code and [1] its name; null entries mean nothing picked at
	 * that level.
	 */
	private String[][] mSelectedValue;
	private Activity mContext = null;
	private String mText = "";//控件名称
	private String mSelValue = "";//选中条目的名字
	private int mLevels = 0;//层级数
	
	public TsCasCade(Element item) {
		super(item);
		// Splits on a literal dot, so "t.c" gives table t and column c; a value without a dot
		// leaves both as empty strings.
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
		// Any parse error is printed and skipped, keeping the level count and title from before.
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
			if(json.isNull("cas_cade_show_field")){
				
			}else{
				String[] temp = json.getString("cas_cade_show_field").split("\\.");
				if(temp.length>1){
					mDbTable = temp[0];
					mDbCol = temp[1];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Sources apply in the order constructor, JSON, then this attribute, so each later one
		// overrides the table and column; input_cas_cade_level overrides the JSON level count the
		// same way.
		String tablecol = m_item.attributeValue("cas_cade_show_field");
		if(tablecol != null){
			String[] temp = tablecol.split("\\.");
			if(temp.length>1){
				mDbTable = temp[0];
				mDbCol = temp[1];
			}
		}
		
		String strLevels = m_item.attributeValue("input_cas_cade_level");
		if(strLevels != null){
			mLevels = Integer.parseInt(strLevels);
		}
		
		// All three arrays must be sized before addSpinner fills them, since it writes into them
		// by level index.
		mDropdownList = new DropdownList[mLevels];
		mAdapter = new CasListAdapter[mLevels];
		mSelectedValue = new String[mLevels][2];
		
		LinearLayout layoutSpinner = (LinearLayout) View.inflate(mContext, R.layout.tsctrl_caslist_tsspinner, null);
		TextView tv = (TextView) layoutSpinner.findViewById(R.id.spinner_textview);
		tv.setText(mText);
		LinearLayout linearLayoutSpinner = (LinearLayout) layoutSpinner.findViewById(R.id.spinner_layout);
		addSpinner(linearLayoutSpinner, mLevels);
		layout.addView(layoutSpinner);
		initSpinner();
		// Level 0 has no parent, so it loads under "-1"; deeper levels load only once a pick is
		// made.
		updataSpinner(0, "-1");
	}

	/**
	 * Empties every adapter after the first, stopping early at a missing one, then
	 * setSpinnerState(0) disables all levels but the first.
	 */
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
		// An index at or past mLevels changes nothing. With three levels and index 1, levels 0 and
		// 1 are clickable only if their adapters hold items, and level 2 is disabled and emptied.
		if(index < mLevels){
			int i = 0;
			for (i = 0; i <= index; i++) {
				if(mAdapter[i].getCount() < 1){
					mDropdownList[i].setClickable(false);
					mDropdownList[i].setBackgroundResource(R.drawable.spinner_disable_bg);
				}else{
					mDropdownList[i].setClickable(true);
					mDropdownList[i].setBackgroundResource(R.drawable.spinner_normal_bg);
				}
			}
			for (i = (index+1); i < mLevels; i++) {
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
	private void addSpinner( LinearLayout layout,int levels){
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
					// The level is read back from the AdapterView tag and indexes the shared
					// arrays.
					int tag = (Integer)parent.getTag();
					CasListItem item = (CasListItem)mAdapter[tag].getItem(position);
					mSelkey = mSelectedValue[tag][0] = item.getCode();
					mSelValue = mSelectedValue[tag][1] = item.getName();

					System.out.println("tag = " + tag);
					System.out.println("mSelkey = " + mSelkey);
					System.out.println("mSelValue = " + mSelValue);
					
					// Deeper levels lose their text and stored code and name, since those belonged
					// to the previous parent.
					for(int i = tag+1; i < mLevels; i++){
						mDropdownList[i].clearText();
						mSelectedValue[i][0] = null;
						mSelectedValue[i][1] = null;
					}
					
					// Nothing loads below the last level; an item with an empty code loads no
					// children and only resets the deeper levels to disabled.
					if(tag < (mLevels-1)){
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
		// Matches rows of mDbTable and mDbCol on the parent_code column; size() is called on the
		// result, so it must not be null.
		List<CasListItem> data = cp.getListResult(mDbTable, mDbCol, "parent_code", parentCode);
		
		mAdapter[index].clear();
		if(data.size() > 0){
			mAdapter[index].setItems(data);
			mAdapter[index].notifyDataSetChanged();
		}
		
		// Runs after the load so this level's clickability matches its items and every deeper
		// level is disabled and emptied.
		setSpinnerState(index);
	}

	@Override
	public Element getValue() {
		String value = "";
		// Each level adds one "-", with an empty segment where nothing is picked: three levels
		// with picks A and B give "A-B--".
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
		mSelValue = "";
		// setSpinnerState(0) then disables and empties every level after the first, while level 0
		// keeps its loaded items.
		mSelectedValue = new String[mLevels][2];//清空缓存
		if(mDropdownList != null){
			for(int i = 0; i < mDropdownList.length; i++){
				mDropdownList[i].clearText();
			}
		}
		setSpinnerState(0);
	}

	@Override
	public String check(Context context) {
		String result = null;
		
		String validation = m_item.attributeValue("validation");
		if (validation != null && !"".equals(validation)) {// 判断是否允许为空
			JSONObject json;
			try {
				json = new JSONObject(validation);
				// Only a non-null notnull key matters, not its value; a parse error is printed and
				// the field passes.
				if (!json.isNull("notnull")){
					if ("".equals(mSelkey)) {
						result = mText + " 不允许为空";
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public void detailAdd(final Activity act, LinearLayout layout) {
		//获取控件title
		String original = m_item.attributeValue("original");
		try {
			JSONObject json = new JSONObject(original);
			// A missing or malformed original leaves mText as it was; with no title nothing is
			// added.
			mText = json.getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mText == null || mText.equals(""))
			return;
		
		LinearLayout ctrl = (LinearLayout) View.inflate(act,R.layout.detail_tstextview, null);
		layout.addView(ctrl);
		TextView title = (TextView) ctrl.findViewById(R.id.tstextview_title);
		title.setText(mText);

		// infoValue, written by getInfoValue, is shown in preference to the text attribute.
		if(m_item.attribute("infoValue") != null){
			String text = m_item.attributeValue("infoValue");
			if (text != null) {
				TextView content = (TextView) ctrl.findViewById(R.id.tstextview_content);
				content.setText(text);
			}
		}else if(m_item.attribute("text") != null){
			String text = m_item.attributeValue("text");
			if (text != null) {
				TextView content = (TextView) ctrl.findViewById(R.id.tstextview_content);
				content.setText(text);
			}
		}
	}

	@Override
	public String getDetailItem(Context context) {
		//获取控件title
		String original = m_item.attributeValue("original");
		try {
			JSONObject json = new JSONObject(original);
			mText = json.getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(mText != null && !mText.equals("")){
			String text = m_item.attributeValue("value");
			if (text == null) {
				return "";
			}
			// A title already holding the full-width colon is used as is; otherwise one is added:
			// title "区域" with value "A-B-" gives "区域：A-B-\n".
			if(mText.contains("：")){
				return (mText+text+"\n");
			}else{
				return (mText+"："+text+"\n");
			}
		}else{
			return "";
		}
	}

	//重设置控件内容
	@Override
	public void setValue(){
		// Matching reads adapter contents, so add() must have loaded level 0 first; an absent or
		// empty original changes nothing.
		String text = m_item.attributeValue("original");
		if(text==null || text.equals("")){
			return;
		}
		
		// String.split drops trailing empty strings, so a saved "A-B--" yields ["A", "B"], and the
		// length check below leaves deeper levels unmatched.
		String[] itemValues = text.split("-");
		System.out.println("length = " + itemValues.length);
		// Each level is matched by name against its adapter. A match loads the next level's
		// entries, so the next pass can match there. When nothing matches, the next level is not
		// reloaded. mSelkey and mSelValue follow the last match.
		for (int i = 0; i < mLevels; i++) {
			for (int j = 0; j < mAdapter[i].getCount(); j++) {
				if(itemValues.length > i && mAdapter[i].getItem(j).getName().equals(itemValues[i])){
					System.out.println("i = " + itemValues[i]);
					System.out.println("j = " + j);
					mSelkey = mSelectedValue[i][0] = mAdapter[i].getItem(j).getCode();
					mSelValue = mSelectedValue[i][1] = itemValues[i];
					mDropdownList[i].setText(itemValues[i]);
					if(i < (mLevels-1) && !itemValues[i].equals("")){
						updataSpinner(i+1, mAdapter[i].getItem(j).getCode());
					}
					break;
				}
			}
		}
	}
	
	//生成各层级选中值组成的信息
	@Override
	public Element getInfoValue(){
		// Builds the same joined string as getValue and also stores it as infoValue, which
		// detailAdd prefers.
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
