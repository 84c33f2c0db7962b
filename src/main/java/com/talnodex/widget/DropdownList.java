/*
 * A TextView that opens a DropdownDialog list when tapped and then shows the chosen row's text in
 * itself. Every constructor calls init, so the dialog exists before setAdapter, setListTag or
 * setListener pass calls on to it. On a row click, the listener from setListener runs first, then
 * the row's text is copied in and the dialog is dismissed.
 */
package com.talnodex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.sales.R;

 public class DropdownList extends TextView implements View.OnClickListener {

	 private OnItemSelectListener listener;
	 private DropdownDialog popup;
	 private Context context;
	 public DropdownList(Context context) {
		 super(context);
		 this.context = context;
		 init();
	 }

	 public DropdownList(Context context, AttributeSet attrs) {
		 super(context, attrs);
		 this.context = context;
		 init();
	 }

	 public DropdownList(Context context, AttributeSet attrs, int defStyle) {
		 super(context, attrs, defStyle);
		 this.context = context;
		 init();
	 }

	 public void init() {
		 popup = new DropdownDialog(context,
				 R.layout.layout_list_caslist, R.id.lv_caslist);
		 this.setOnClickListener(this);
	 }

	 public void setListTag(int tag) {
		 popup.setListTag(tag);
	 }

	 public int getListTag() {
		 return popup.getListTag();
	 }

	 @Override
	 @Instrumented
	 public void onClick(View v) {
		 VdsAgent.onClick(this, v);
		 // A tap while the dialog is already showing does nothing.
		 if (popup != null && !popup.isShowing())
			 popup.show();
	 }
	 
	 public void clearText() {
		 setText("");
	 }

	 public void setAdapter(BaseAdapter adapter) {
		 this.popup.setAdapter(adapter);
	 }

	 public void setListener(final OnItemSelectListener listener) {
		 this.listener = listener;
		 popup.setOnItemClickListener(new DropdownDialog.OnItemClickListener() {

			 @Override
			 @Instrumented
			 public void onItemClick(AdapterView<?> parent, View view, int position,
					 long id) {
				 VdsAgent.onItemSelected(this, parent, view, position, id);
				 // Needs a non-null listener from setListener. The clicked row view must be a
				 // TextView, because its text is copied through a cast.
				 DropdownList.this.listener.onItemSelected(parent, view, position,
						 id);
				 setText(((TextView) view).getText());
				 if (popup != null && popup.isShowing())
					 popup.dismiss();
			 }
		 });
	 }

	 public interface OnItemSelectListener {
		 @Instrumented
		 void onItemSelected(AdapterView<?> parent, View view, int position,
				 long id);
	 }
 }
