/*
 * A search filter panel. Each condition row shows the matching value from an
 * IMWorkSearchCondition, or "不限" when that value is empty. Every tap on a row, or on the reset or
 * confirm button, goes to one listener method. The fragment never changes the condition itself:
 * the host picks a value and hands the updated condition back through refreshCondition.
 */
package com.talnodex.widget.popMenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnodex.dao.IMWorkSearchCondition;
import com.talnodex.sales.R;

/**
 * The filter panel of the work-circle search: one row per condition showing its current choice
 * ("不限" when none); a tap asks the listener to pick it, and the reset / confirm buttons end the
 * edit.
 */
public class IMWorkSiftFragment extends Fragment implements View.OnClickListener {

	public interface OnSiftActionListener {
		void onSelectCustomer();

		void onSelectWorkType();

		void onSelectDepartment();

		void onSelectEmployee();

		void onSelectStartTime();

		void onSelectEndTime();

		void onReset();

		void onConfirm();
	}

	/**
	 * onCreateView makes this fragment the click listener of each of these ids, so every one must
	 * exist in fragment_im_work_sift.
	 */
	private static final int[] ROW_IDS = { R.id.sift_customer, R.id.sift_work_type, R.id.sift_department,
			R.id.sift_employee, R.id.sift_start_time, R.id.sift_end_time, R.id.sift_reset, R.id.sift_confirm };

	private IMWorkSearchCondition condition;
	private OnSiftActionListener listener;
	private View rootView;

	public void setCondition(IMWorkSearchCondition condition) {
		// Only stores the condition; the rows show it when the view is created, or at the next
		// refreshCondition.
		this.condition = condition;
	}

	public void setOnSiftActionListener(OnSiftActionListener listener) {
		this.listener = listener;
	}

	/** Shows the given condition, e.g. after a pick or a reset. */
	public void refreshCondition(IMWorkSearchCondition condition) {
		// Replaces the held condition and redraws the rows at once if the view already exists.
		this.condition = condition;
		showCondition();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_im_work_sift, container, false);
		for (int id : ROW_IDS) {
			rootView.findViewById(id).setOnClickListener(this);
		}
		showCondition();
		return rootView;
	}

	private void showCondition() {
		// Before onCreateView, or with no condition, nothing is filled in; the values appear once
		// both exist.
		if (rootView == null || condition == null) {
			return;
		}
		setValue(R.id.sift_customer_value, condition.getCustomerName());
		setValue(R.id.sift_work_type_value, condition.getWorkType());
		setValue(R.id.sift_department_value, condition.getDepartment());
		setValue(R.id.sift_employee_value, condition.getEmployee());
		setValue(R.id.sift_start_time_value, condition.getStartTime());
		setValue(R.id.sift_end_time_value, condition.getEndTime());
	}

	/**
	 * A null or empty value shows the placeholder text, so no row is left blank.
	 */
	private void setValue(int id, String value) {
		((TextView) rootView.findViewById(id)).setText(TextUtils.isEmpty(value) ? "不限" : value);
	}

	@Override
	public void onClick(View v) {
		// With no listener set, every tap in the panel does nothing.
		if (listener == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.sift_customer) {
			listener.onSelectCustomer();
		} else if (id == R.id.sift_work_type) {
			listener.onSelectWorkType();
		} else if (id == R.id.sift_department) {
			listener.onSelectDepartment();
		} else if (id == R.id.sift_employee) {
			listener.onSelectEmployee();
		} else if (id == R.id.sift_start_time) {
			listener.onSelectStartTime();
		} else if (id == R.id.sift_end_time) {
			listener.onSelectEndTime();
		} else if (id == R.id.sift_reset) {
			listener.onReset();
		} else if (id == R.id.sift_confirm) {
			listener.onConfirm();
		}
	}
}
