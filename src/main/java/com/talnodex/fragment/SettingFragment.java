/*
 * Shows a single placeholder layout whose text view is set to the fragment's class name; it holds
 * no state and does nothing beyond building that view.
 */
package com.talnodex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnodex.sales.R;

public class SettingFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_viewpager1_layout1, null);
		TextView textView1 = (TextView) view.findViewById(R.id.textView1);
		textView1.setText("SettingFragment");
		return view;
	}
}
