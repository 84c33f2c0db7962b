/*
 * Loads news about a customer, named by the "customer" argument, in pages of ten and shows them in
 * a load-more list with an empty-state image. Each page is fetched by NewsFetcher on a fresh
 * AsyncTask and appended to newsList, which backs a NewsAdapter created when the first load
 * completes. offset is raised by pageSize before every load-more. It is stepped back when a page
 * comes back empty or fails, so the next attempt asks for that same page again.
 */
package com.talnodex.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.NewsAdapter;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.News;
import com.talnodex.fragment.BaseFragment;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.CollectionUtils;
import com.talnodex.util.NewsFetcher;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;

import java.util.ArrayList;
import java.util.List;

@NickName("xgzx")
public class CustomerNewsFragment extends BaseFragment implements View.OnClickListener {

    public static String PAGE_NAME="CustomerNewsActivity";

    /**
     * 分页加载的偏移值
     */
    public int offset = 0;
    /**
     * Number of items per page, and the step by which offset moves.
     */
    private final int pageSize = 10;

    private String customerName;

    List<News> newsList = new ArrayList<News>();

    private ClassicLoadMoreListView listView;

    private ImageView emptyImage;
    private NewsAdapter adapter;

    public CustomerNewsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_customer_news, null);
        bindViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Requires a "customer" parcelable in the arguments. The first page is requested here,
        // before onCreateView, and is shown only once its task completes.
        customerName = ((CustomerModle) bundle.getParcelable("customer")).getName();
        loadNews();
    }

    private void bindViews(View rootView){
        listView = (ClassicLoadMoreListView) rootView.findViewById(R.id.news_listview);
        emptyImage = (ImageView) rootView.findViewById(R.id.iv_info_null);
        listView.setOnMoreRefreshListener(new NewsLoadMoreListener());
    }

    private void loadNews(){
        LoadNewsTask task = new LoadNewsTask();
        task.execute();
    }
    
    class LoadNewsTask extends AsyncTask<Void, Void, Integer> {

        private final int RESULT_ERROR = -1;
        private final int RESULT_LOADED = 100;
        private final int RESULT_END = 200;

        /**
         * Items from this task's fetch; left null when the page is empty or the fetch fails, so
         * nothing is appended in those cases.
         */
        private List<News> loaded;
    	
		@Override
		protected Integer doInBackground(Void... params) {
	    	return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer resultCode) {
			updateUi(resultCode);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void updateUi(Integer resultCode){
	        // Runs after the fetch and uses listView and emptyImage, so it relies on onCreateView
	        // having bound them.
	        if (loaded != null) {
	            newsList.addAll(loaded);
	        }
	        // The first completion creates the adapter over newsList even if its page was empty;
	        // later completions redraw only when new items arrived.
	        if (null == adapter) {
	            adapter = new NewsAdapter(activity, newsList);
	            listView.setAdapter(adapter);
	        } else {
	            if (resultCode == RESULT_LOADED) {
	                adapter.notifyDataSetChanged();
	            }
	        }

	        // An empty page ends paging and undoes the offset step that requested it.
	        if(resultCode == RESULT_END){
	            listView.setNoMoreData();
	            rewindOffset();
	        }

	        if(resultCode == RESULT_ERROR){
	            rewindOffset();
	        }

	        // The empty image is shown whenever the adapter holds no news at all, for example
	        // after the first page fails.
	        if (adapter.getNewsList().size() > 0) {
	            emptyImage.setVisibility(View.GONE);
	            listView.setVisibility(View.VISIBLE);
	        } else {
	            emptyImage.setImageResource(R.drawable.today_plan_null_icon);
	            emptyImage.setVisibility(View.VISIBLE);
	            listView.setVisibility(View.GONE);
	        }
		}

		protected Integer loadInBackground(Void... params) {
	        // Any exception from the fetch yields RESULT_ERROR; otherwise the result depends on
	        // whether the page held any items.
	        int resultCode = -1;
	        try {
	            List<News> list = NewsFetcher.fetchNews(customerName, offset);
	            if (CollectionUtils.isEmpty(list)) {
                    resultCode = RESULT_END;
	            } else {
	                loaded = list;
                    resultCode = RESULT_LOADED;
	            }

	        } catch (Exception e) {
	            e.printStackTrace();
                resultCode = RESULT_ERROR;
	        }

	        return resultCode;
		}
    	
    }

    private void rewindOffset() {
        // Never goes below zero: offset 0 stays 0, while a failed load at offset 20 returns it to
        // 10.
        if (offset < pageSize) {
            return;
        } else {
            offset -= pageSize;
        }
    }

    class NewsLoadMoreListener implements LoadMoreListView.OnLoadMoreListener{
        @Override
        public void onLoadStart() {

        }

        @Override
        public void onLoadMore() {
            UserTrackLogger.recordShare("zxlb");
            // The offset moves before loading so that the task fetches the next page; the rewind
            // in updateUi undoes this step when that page is empty or fails.
            offset += pageSize;
            loadNews();
        }

        @Override
        public void onLoadEnd() {

        }
    }

	@Override
	@Instrumented
	public void onClick(View arg0) {
		VdsAgent.onClick(this, arg0);
	}
}
