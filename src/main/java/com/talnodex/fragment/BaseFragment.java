/*
 * Base for fragments that keep their host as a FragmentActivity and report page use: recordPage
 * sends the runtime class's toString to PageTracker, and each visibility or lifecycle hook
 * forwards to VdsAgent after the framework call.
 */
package com.talnodex.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.PageTracker;

@Instrumented
public abstract class BaseFragment extends Fragment {
	protected FragmentActivity activity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is not a FragmentActivity; the field is
		// set from attach onward.
		this.activity = (FragmentActivity) activity;
	}
	
	/**
	 * 把当前页面的类名交给页面统计
	 */
	public void recordPage(){
		// Class.toString() adds a prefix, so ApplyFragment is recorded as "class
		// com.talnodex.fragment.ApplyFragment".
		String flag = this.getClass().toString();
		// Uses getActivity rather than the stored field, so it needs an attached fragment.
		PageTracker.trackPage(getActivity(), flag);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns Fragment's default, a null view, unless a subclass overrides it.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		VdsAgent.onFragmentHiddenChanged(this, hidden);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		VdsAgent.onFragmentPause(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		VdsAgent.onFragmentResume(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
	}
}
