/*
 * Builds a chain of dropdown lists over a hierarchical dictionary, where picking an entry at one
 * level loads that entry's children into the next level. The constructor takes the table and
 * column from a "table.column" attribute. addToLayout reads the level count and label, creates one
 * DropdownList and CasListAdapter per level, and loads level 0 with parent code "-1". Each pick
 * records its code and name, clears every deeper level, and then either loads the next level or
 * refreshes which levels are enabled. toElement joins the picked names with "-", and
 * getErrorMessage treats a pick that still has children as incomplete.
 */
package com.talnodex.customwidget.cascade;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.adapter.CasListAdapter;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.dao.CasListItem;
import com.talnodex.sales.R;
import com.talnodex.util.storage.DictionaryQueryHelper;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.widget.DropdownList;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class CascadeSpinner extends WidgetItem {
	/**
	 * spinners, adapters and selections are sized to levelCount in addToLayout, and index i always
	 * means level i.
	 */
	private DropdownList spinners[] = null;
	private CasListAdapter adapters[] = null;
	private String tableName = "";
	private String columnName = "";
	private String selectedCode = "";
	private Activity activity = null;
	private String labelText = "";
	private String selectedName = "";
	/**
	 * selections[level] holds {code, name} for the entry picked at that level; null entries mean
	 * nothing is picked there.
	 */
	private String[][] selections;
	/**
	 * Default depth, replaced by the "levels" key of the value JSON.
	 */
	private int levelCount = 4;

	public CascadeSpinner(Element element) {
		super(element);
		String sourceMetaDataColumnCode = this.element
				.attributeValue("source_metadata_column_code");
		// A source code without a dot leaves both table and column empty.
		String[] metaDataCodeArray = sourceMetaDataColumnCode.split("\\.");
		if (metaDataCodeArray.length > 1) {
			this.tableName = metaDataCodeArray[0];
			this.columnName = metaDataCodeArray[1];
		}
	}

	@Override
	public void addToLayout(Activity activity, LinearLayout layout) {
		// Inflation and dictionary queries use the parent activity when there is one, otherwise
		// the given activity.
		this.activity = activity.getParent() != null ? activity.getParent()
				: activity;
		String value = element.attributeValue("value");
		JsonObject2 jobj;
		// If parsing fails, levelCount stays 4 and the label stays empty, but the arrays below are
		// still built.
		try {
			jobj = new JsonObject2(value);
			if (!jobj.isNull("levels"))
				levelCount = Integer.parseInt(jobj.getString("levels"));
			if (!jobj.isNull("text"))
				labelText = jobj.getString("text");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These must exist before addSpinners, which returns at once when spinners is null.
		spinners = new DropdownList[levelCount];
		adapters = new CasListAdapter[levelCount];
		selections = new String[levelCount][2];

		LinearLayout spinnerContainer = (LinearLayout) View.inflate(
				this.activity, R.layout.tsctrl_caslist_tsspinner, null);
		TextView spinnerTextView = (TextView) spinnerContainer
				.findViewById(R.id.spinner_textview);
		spinnerTextView.setText(labelText);
		addSpinners(
				(LinearLayout) spinnerContainer.findViewById(R.id.spinner_layout),
				levelCount);
		layout.addView(spinnerContainer);
		// Resetting first leaves every level disabled, so level 0 becomes clickable only if the
		// query below returns rows.
		resetAdapters();
		// "-1" is the parent code of the top level.
		loadLevel(0, "-1");
	}

	/**
	 * Empties every level except the first and stops at the first missing adapter, then recomputes
	 * enabled state from level 0.
	 */
	private void resetAdapters() {
		for (int i = 0; i < levelCount; i++) {
			if (adapters == null) {
				return;
			}
			if (adapters[i] == null) {
				break;
			}
			if (i != 0) {
				adapters[i].clear();
				adapters[i].notifyDataSetChanged();
			}
		}
		updateLevelState(0);
	}

	/**
	 * Levels 0..index are enabled only when their adapter has at least one item; deeper levels are
	 * disabled and emptied. With 4 levels and index 1, levels 0 and 1 follow their counts and
	 * levels 2 and 3 are cleared. An index of levelCount or more changes nothing.
	 */
	private void updateLevelState(int index) {
		if (index < levelCount) {
			for (int i = 0; i <= index; i++) {
				if (adapters[i].getCount() < 1) {
					spinners[i].setClickable(false);
					spinners[i].setBackgroundResource(R.drawable.spinner_disable_bg);
				} else {
					spinners[i].setClickable(true);
					spinners[i].setBackgroundResource(R.drawable.spinner_normal_bg);
				}
			}
			for (int i = index + 1; i < levelCount; i++) {
				spinners[i].setClickable(false);
				spinners[i].setBackgroundResource(R.drawable.spinner_disable_bg);
				adapters[i].clear();
				adapters[i].notifyDataSetChanged();
			}
		}
	}

	private void addSpinners(LinearLayout layout, int count) {
		for (int i = 0; i < count; i++) {
			if (spinners == null)
				return;
			LinearLayout spinnerContainer = (LinearLayout) View.inflate(
					this.activity, R.layout.tsctrl_spinner, null);
			final DropdownList spinner = (DropdownList) spinnerContainer
					.findViewById(R.id.dropdownList);
			// The tag is the level index, which onItemSelected reads back.
			spinner.setListTag(i);
			spinners[i] = spinner;
			List<CasListItem> emplist = new ArrayList<CasListItem>();
			CasListAdapter emplistadapter = new CasListAdapter(
					this.activity.getLayoutInflater(), emplist);
			spinner.setAdapter(emplistadapter);
			adapters[i] = emplistadapter;
			layout.addView(spinnerContainer);
			spinner
					.setListener(new DropdownList.OnItemSelectListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// 列表的 tag 即所在层级
							int index = (Integer) parent.getTag();
							CasListItem item = adapters[index]
									.getCasItem(position);
							// selectedCode and selectedName follow the most recent pick at any
							// level, so the field value is that level's name.
							selectedCode = selections[index][0] = item.getCode();
							selectedName = selections[index][1] = item.getName();
							System.out.println("tag = " + index);
							System.out.println("mSelkey = " + selectedCode);
							System.out.println("mSelValue = " + selectedName);
							// A new pick voids every deeper choice; the fresh String[2] holds
							// nulls, which toElement writes as an empty segment.
							for (int i = index + 1; i < levelCount; i++) {
								spinners[i].clearText();
								selections[i] = new String[2];
							}
							// The last level has no children to load.
							if (index >= levelCount - 1)
								return;
							// An empty code skips the query and only refreshes state, which clears
							// the deeper levels.
							if (!selections[index][0].equals("")) {
								loadLevel(index + 1, item.getCode());
							} else {
								updateLevelState(index);
							}
						}
					});

		}
	}

	/**
	 * The adapter is cleared before the query, so an empty result leaves level i empty and,
	 * through updateLevelState, disabled.
	 */
	private void loadLevel(int i, String parentCode) {
		DictionaryQueryHelper dqh = new DictionaryQueryHelper(activity);
		List<CasListItem> citys = dqh.queryAreaList(this.tableName, columnName,
				"parentCode", parentCode);
		adapters[i].clear();
		if (citys.size() > 0) {
			adapters[i].setItems(citys);
			adapters[i].notifyDataSetChanged();
		}
		updateLevelState(i);
	}

	@Override
	public String getDisplayValue() {
		return labelText + "  " + selectedName;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getValueForColumn(String column) {
		// Answers only for its own column, with the picked name rather than the code.
		if (column.equals(metadataColumnCode)) {
			return selectedName;
		} else {
			return null;
		}
	}

	@Override
	public void reset() {
		selectedCode = "";
		selectedName = "";
		// Level 0 keeps its loaded items; updateLevelState(0) clears and disables every deeper
		// level.
		selections = new String[levelCount][2];
		if (spinners != null) {
			for (int i = 0; i < spinners.length; i++) {
				spinners[i].clearText();
			}
		}
		updateLevelState(0);
	}

	@Override
	public String getErrorMessage(Context context) {
		DictionaryQueryHelper dqh = new DictionaryQueryHelper(activity);
		// Any child rows under the current code mean a deeper level is still unpicked, which is
		// reported whatever the validation config says.
		List<CasListItem> citys = dqh.queryAreaList(this.tableName, columnName,
				"parentCode", selectedCode);
		// 当前选中项仍有下级时视为未选完
		if (citys.size() > 0) {
			return labelText + " 不允许为空";
		}
		String validationMsg = null;
		String validation = element.attributeValue("validation");
		if (validation == null || "".equals(validation)) {
			return null;
		} else {
			JsonObject2 json;
			try {
				json = new JsonObject2(validation);
				if ((!json.isNull("notnull")) && "".equals(selectedCode)) {
					validationMsg = labelText + " 不允许为空";
				}
			} catch (JsonException e) {
				e.printStackTrace();
			}
		}
		return validationMsg;
	}

	@Override
	public boolean addDetailView(Activity activity, LinearLayout layout) {
		return false;
	}

	@Override
	public void loadOriginal() {
	}

	@Override
	public Element toElement() {
		String str = "";
		// Each level adds its name plus "-", or just "-" when unpicked; with 3 levels picked
		// "A","B" and none, the result is "A-B--".
		for (int i = 0; i < selections.length; i++) {
			if (null == selections[i][1]) {
				str += "-";
			} else {
				str += selections[i][1] + "-";
			}
		}
		// Writes into the widget's own element and returns it, not a copy.
		element.setAttributeValue("value", str);
		element.addAttribute("infoValue", str);
		System.out.println("value = " + str);
		return element;
	}

	@Override
	public void setValue(String code) {
	}

	@Override
	public boolean isEmpty2() {
		// Empty only when selections was never sized or has zero levels; the picked entries
		// themselves are not inspected.
		if (null == selections || selections.length <= 0) {
			return true;
		} else {
			return false;
		}
	}
}
