/*
 * Shows a list of organizations as a menu and hands the chosen one back to the fragment that
 * opened it. A tap sends the selected Organization to the target fragment's onActivityResult under
 * the key "MenuListFragment", with the target request code and RESULT_OK, and then dismisses the
 * menu. The back label and handleBack only dismiss.
 */
package com.talnodex.report.module.location;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.report.module.ReportLocationBaseFragment;
import com.talnodex.sales.R;

import java.util.ArrayList;

public class ReportLocationMenuListFragment extends ReportLocationBaseFragment implements
		View.OnClickListener, View.OnTouchListener {

	private TextView backView;
	private ListView listView;
	private ArrayList<Organization> organizations;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_list_fragment_location,
				container, false);
		backView = (TextView) view.findViewById(R.id.tv_back);
		listView = (ListView) view.findViewById(R.id.lv_child);

		backView.setOnClickListener(this);
		checkOwnership();

		// The organizations list must match the list view positions, and a target fragment must
		// have been set before a tap.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				Organization item = organizations.get(position);
				Intent intent = new Intent();
				intent.putExtra("MenuListFragment", item);
				Fragment fragment = getTargetFragment();
				fragment.onActivityResult(
						ReportLocationMenuListFragment.this
								.getTargetRequestCode(), Activity.RESULT_OK,
						intent);
				dismiss();
			}
		});
		return view;
	}

	private void checkOwnership() {
		if (sift.isOwner) {
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Touches on the root view are consumed so they do not reach views behind this menu.
		view.setOnTouchListener(this);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.tv_back:
			dismiss();
			break;
		}
	}

	/**
	 * Sets the transaction's enter and exit animations for this menu.
	 */
	@Override
	public void applyAnimations(FragmentTransaction t) {
		t.setCustomAnimations(R.animator.short_menu_pop_right_in,
				R.animator.short_menu_pop_right_out);
	}

	/**
	 * A null name with POP_BACK_STACK_INCLUSIVE pops every entry on this fragment manager's back
	 * stack.
	 */
	@Override
	public void popBackStack2() {
		FragmentManager fm = getFragmentManager();
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Returns true so the caller treats the back press as handled after dismissing.
	 */
	public boolean handleBack() {
		dismiss();
		return true;
	}

	/**
	 * Returning true marks every touch as handled.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

}
