/*
 * Shows one pull-to-refresh, load-more list of daily entries whose kind is fixed by a type string
 * given to newInstance. "MINE" gets its own adapter, no dividers and item clicks, and any other
 * type gets the other adapter. Refresh, load-more and item-click events are not handled here. They
 * are forwarded with the type to the host activity, which must implement WorkDailyListListener.
 * The host pushes results back through showList, refreshComplete, setHasMore and scrollToPosition.
 * An inactive flag, cleared on start or resume and set on stop or teardown, makes these calls and
 * events do nothing while the fragment is not running or is detached.
 */
package com.talnodex.userdefined.workdaily;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.ListBaseAdapter;
import com.talnodex.adapter.WorkDailyMineAdapter;
import com.talnodex.adapter.WorkDailySubAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.entity.DailyEntry;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.List;

@NickName("wdrb")
@Instrumented
public class WorkDailyListFragment extends Fragment implements
		AdapterView.OnItemClickListener, LoadMoreListView.OnLoadMoreListener,
		PtrFrameLayout.OnRefreshListener {
	private String type;
    /**
     * True from onStop until the next onStart or onResume; while true, events are not forwarded
     * and pushed data is dropped.
     */
    private boolean isInactive;
 
    private WorkDailyListListener listener;
    private PtrClassicDefaultFrameLayout ptrLayout;
    private ClassicLoadMoreListView listView;
    private FragmentActivity activity;
    /**
     * Created on the first showList and kept for the fragment's life, so a recreated view gets it
     * back in onCreateView.
     */
    private ListBaseAdapter<DailyEntry> adapter;
    
    public static WorkDailyListFragment newInstance(String type) {
    	WorkDailyListFragment fragment = new WorkDailyListFragment();
        Bundle args = new Bundle();
        args.putString("TYPE", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must be a FragmentActivity, or this cast throws.
        this.activity = (FragmentActivity)context;
        if (getArguments() != null) {
            this.type = getArguments().getString("TYPE");
        }
        try {
            this.listener = (WorkDailyListListener)this.activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name, so a host that does not implement
            // WorkDailyListListener fails at attach time.
            throw new ClassCastException(this.activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_work_daily_list, container, false);
        this.ptrLayout = (PtrClassicDefaultFrameLayout)view.findViewById(R.id.work_daily_ptr);
        this.listView = (ClassicLoadMoreListView)view.findViewById(R.id.work_daily_lsv);
        if("MINE".equals(this.type)){
			this.listView.setDividerHeight(0);
        	this.listView.setOnItemClickListener(this);
    	}
        // Load-more starts enabled; the host turns it off through setHasMore when no more pages
        // exist.
        this.listView.setHasMore(true);
        this.ptrLayout.setOnRefreshListener(this);
        this.listView.setOnMoreRefreshListener(this);
        if(this.adapter != null) {
            this.listView.setAdapter(this.adapter);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
		super.onStart();
		// Views are looked up again from the current view on each start.
		this.ptrLayout = (PtrClassicDefaultFrameLayout) this.getView().findViewById(R.id.work_daily_ptr);
		this.listView = (ClassicLoadMoreListView) this.getView().findViewById(R.id.work_daily_lsv);
		this.isInactive = false;
    }

    @Override
    public void onResume() {
        VdsAgent.onFragmentResume(this);
        super.onResume();
        this.isInactive = false;
    }
    
    @Override
    public void onStop() {
        this.isInactive = true;
        super.onStop();
    }
    
    @Override
    public void onDestroyView() {
        this.isInactive = true;
        super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
        this.isInactive = true;
        super.onDestroy();
    }
    
    @Override
    public void onDetach() {
        this.isInactive = true;
        super.onDetach();
        // Dropped after detaching so the fragment holds no reference to the old activity.
        this.listener = null;
    }
	
    @Instrumented
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
        VdsAgent.onItemClick(this,arg0,arg1,pos,id);
		// Only reached for "MINE", the one type that registers this click listener.
		if(!this.isInactive && !this.isDetached() && this.listener != null) {
			this.listener.onListItemClicked(arg1, pos, this.type);
		}
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		if(!this.isInactive && !this.isDetached()) {
			if("MINE".equals(this.type)){
				UserTrackLogger.recordShare("lb");
			}else{
				UserTrackLogger.recordShare("xslb");
			}
		    if(this.listener != null)
		        this.listener.onListRefresh(this.type);
		}
	}

	@Override
	public void onLoadMore() {
		if(!this.isInactive && !this.isDetached()) {
			if("MINE".equals(this.type)){
				UserTrackLogger.recordPush("lb");
			}else{
				UserTrackLogger.recordPush("xslb");
			}
		    if(this.listener != null)
		        this.listener.onListLoadMore(this.type);
		}
	}

	@Override
	public void onLoadMoreCancelled() {
		
	}

	@Override
	public void onLoadMoreFinished() {
	}
	
	
	/**
	 * Lists pushed while inactive or detached are dropped, so the host must push again after the
	 * fragment resumes.
	 */
	public void showList(List<DailyEntry> list) {
		if(!this.isInactive && !this.isDetached()) {
			// The adapter class is chosen once, from the type at creation; later calls only
			// replace its items.
			if(this.adapter == null){
				if("MINE".equals(this.type)){
					this.adapter = new WorkDailyMineAdapter(SOSApplication.getAppContext(), list);
				}else {
					this.adapter = new WorkDailySubAdapter(SOSApplication.getAppContext(), list);
				}
				this.listView.setAdapter(this.adapter);
			}
			this.adapter.setItems(list);
		}
	}
	
	public void refreshComplete(){
		if(!this.isInactive && !this.isDetached()) {
			if(this.ptrLayout != null)
		        this.ptrLayout.refreshComplete();
		}
	}
	
	public void setHasMore(boolean hasMore) {
		if(!this.isInactive && !this.isDetached()) {
			if(this.listView != null) {
				this.listView.setHasMore(hasMore);
			}
		}
	}
	
	public void scrollToPosition(final int position) {
		// Positions at or beyond the adapter's count are ignored.
		if(!this.isInactive && !this.isDetached() && position < adapter.getCount()){
			// Posted so the selection is applied after the list has handled its pending layout.
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelection(position);
				}
			});
		}
	}

	@Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            // Restores the type saved by onSaveInstanceState.
            this.type = savedInstanceState.getString("TYPE");
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TYPE", this.type);
    }
	
	@Override
    public void onHiddenChanged(boolean hiden) {
        super.onHiddenChanged(hiden);
        VdsAgent.onFragmentHiddenChanged(this,hiden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this,isVisibleToUser);
    }

	/**
	 * Implemented by the host activity; each call carries the list's type so one host can serve
	 * several lists.
	 */
	public interface WorkDailyListListener {
		void onListItemClicked(View view, int pos, String type);
		void onListRefresh(String type);
		void onListLoadMore(String type);
	}
}
