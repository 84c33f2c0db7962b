/*
 * Shows news rows with title, content, source and date, and a tap on a row logs the click and
 * opens the detail screen with that article's URL. Date strings are parsed with the yyyy年MM月dd日
 * pattern and shown again as yyyy-MM-dd. Any exception while binding a row is printed and
 * swallowed, so the row is still returned, possibly only partly filled.
 */
package com.talnodex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.NewsDetailActivity;
import com.talnodex.dao.News;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat") public class NewsAdapter extends BaseAdapter {
	private Context context;
	List<News> newsList;
	
	/**
	 * One formatter instance is reused for the date parse of every row.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");

	public NewsAdapter(Context context, List<News> newsList) {
		super();
		this.context = context;
		this.newsList = newsList;
	}

	// 获取Item的数目
	public int getCount() {
		// A null list counts as empty; getItem has no such guard and would throw.
		return newsList != null ? newsList.size() : 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	// 获取某个Item
	public Object getItem(int position) {
		return newsList.get(position);
	}

	public final class ViewHolder {
		public TextView content;
		public TextView title;
		public TextView time;
		public TextView from;
	}

	// 获取Item的ID
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		try {
			// A recycled view without a tag is treated like a fresh one and inflated again.
			if (convertView == null || convertView.getTag() == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.news_list_item, null);
				viewHolder.content = (TextView) convertView.findViewById(R.id.tv_content);
				viewHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
				viewHolder.from = (TextView) convertView.findViewById(R.id.tv_from);
				viewHolder.time = (TextView) convertView.findViewById(R.id.tv_time);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final News news = newsList.get(position);
			viewHolder.content.setText(news.getContent());
			viewHolder.title.setText(news.getTitle());
			viewHolder.from.setText("来自：" + news.getFrom());
			final String url = news.getUrl();
			// The listener is set on each bind, replacing the one from the row's earlier position,
			// so the captured url matches the article now shown.
			convertView.setClickable(true);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					UserTrackLogger.recordTitleClick("zxlb");
					Intent intent = new Intent(context, NewsDetailActivity.class);
					intent.putExtra("url", url);
					context.startActivity(intent);
				}

			});
			// dateTime must match yyyy年MM月dd日. Any exception in this method, including a parse
			// failure, is only printed, and the row is returned with its time text left empty.
			viewHolder.time.setText("");
			Date date = dateFormat.parse(news.getDateTime());
			// The parsed date becomes epoch milliseconds as text, which formatDateString turns
			// into the yyyy-MM-dd form.
			viewHolder.time.setText(NetworkUtil2.formatDateString(date.getTime() + "", "yyyy-MM-dd"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * @return the list
	 */
	public List<News> getNewsList() {
		return newsList;
	}

}
