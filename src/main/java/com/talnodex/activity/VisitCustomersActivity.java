/*
 * Loads data for a customer list screen with load-more support and closes the screen from the
 * top-left button. Each time the activity resumes, reloadData cancels any running LoadTask and
 * starts a new one. Before the task runs it opens a cancelable progress dialog, and cancelling
 * that dialog reaches cancelLoad through cancelListener. The loadTask field is shared by
 * reloadData and cancelLoad and always holds the most recently started task.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.sales.R;
import com.talnodex.util.cache.CancelableAsyncTask;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;

import java.util.HashMap;

public class VisitCustomersActivity extends Activity implements LoadMoreListView.OnLoadMoreListener{

	private TextView leftImgBtn;
	private TextView visitTimeType; // 访问时间类型
	private ClassicLoadMoreListView customerListView; // 客户列表
	
	private int page = 1;// 页码
	

	/** 总页数 **/
	private int pageCount = 0;
	/**
	 * Holds the latest task; reloadData and cancelLoad cancel it only if it is not already
	 * cancelled.
	 */
	private LoadTask loadTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_customers);
		initData();
		initViews();
	}

	/**
	 * @Description: 初始化数据
	 */
	private void initData() {

		
	}

	/**
	 * @Description: 初始化控件
	 */
	private void initViews() {
		leftImgBtn = (TextView) findViewById(R.id.top_left_imgBtn);
		visitTimeType = (TextView) findViewById(R.id.tv_visittimetype);
		customerListView = (ClassicLoadMoreListView) findViewById(R.id.lv_customersum);
		// 设置加载更多监听事件
		customerListView.setOnMoreRefreshListener(this);
		
		leftImgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				VisitCustomersActivity.this.finish();
				
			}
		});
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, including the first one after onCreate, so coming back to the
		// screen restarts the load.
		reloadData();
	}
	

	private void reloadData(){
		// Stops an older load before loadTask is pointed at the new one; after that the older task
		// can no longer be reached.
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
		}
		
		loadTask = new LoadTask();
		loadTask.executeOnPool();
	}
	
	private class LoadTask extends CancelableAsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground();
		}
		

        /**
         * Returns null, so onLoaded receives null.
         */
        protected HashMap<String, Object> loadInBackground(Void... voids) {
            return null;
        }
        
        
		@Override
		@SuppressWarnings("unchecked")
		protected void onPostExecute(Object result) {
			// The unchecked cast holds because doInBackground returns the HashMap from
			// loadInBackground, or null.
			onLoaded((HashMap<String, Object>)result);
		}

		/**
          * 异步加载结束后在UI线程中处理结果
          * @param result loadInBackground方法中的返回值
          */
        protected void onLoaded(HashMap<String, Object> result) {
        	super.onPostExecute(result);
        }

		@Override
        protected void onPreExecute() {
			super.onPreExecute();
			// Avoids opening a second dialog when one is still visible, for example when a reload
			// starts before the previous load's dialog has closed.
			if (!isProgressShowing()) {
                showProgress("正在刷新数据...");
            }
        }
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}

    

    @Override
    public void onLoadComplete() {
    }

	// 进度对话框取消时的监听
	private final DialogHelper.DialogCancelListener cancelListener = new DialogHelper.DialogCancelListener() {
		@Override
		public void onCancel() {
			cancelLoad();
		}
	};
	
    /**
     * 展示正在加载中的dialog， 并且添加取消事件监听
     *
     * @param message 对话框中显示的信息
     */
    public void showProgress(String message) {
        // When the activity runs inside a parent activity, the dialog is tied to the parent,
        // otherwise to this activity. isProgressShowing uses the same rule, so it checks the same
        // context.
        Activity ctx = ((getParent() != null) ? getParent() : VisitCustomersActivity.this);
        DialogHelper.getInstance(ctx).showProgressDialog("请稍候...", message, cancelListener);
        // A cancelable dialog lets the user back out, which fires cancelListener and then
        // cancelLoad.
        DialogHelper.getInstance(ctx).setCancelable(true);
    }

    public boolean isProgressShowing() {
        Activity ctx = ((getParent() != null) ? getParent() : VisitCustomersActivity.this);
        return DialogHelper.getInstance(ctx).isShowing();
    }
    
    /**
     * 取消异步加载
     *
     */
    private void cancelLoad() {
        if (loadTask != null && !loadTask.isCancelled()) {
        	loadTask.cancel(true);
        }
    }
    

	
	
	
}
