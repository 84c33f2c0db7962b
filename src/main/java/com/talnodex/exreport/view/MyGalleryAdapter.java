/*
 * Feeds a horizontal gallery of location cards built from a list of LocationOverlayItem, and makes
 * the list look endless whenever it does not hold exactly one point. getView fills each reused
 * card with the point's name, receive time and address. It also wires two click targets: the
 * address text starts a background reverse-geocoding request through getItemAddress when it shows
 * a retry text, and the trajectory icon hands the point's LocationInfo to the registered
 * OnTrojectoryClick. RequestGeo writes the resolved or failure text into that LocationInfo with
 * setGeo, then sends a message to the Handler given to the constructor so the owner can redraw.
 */
package com.talnodex.exreport.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnodex.exreport.dao.LocationInfo;
import com.talnodex.exreport.dao.LocationOverlayItem;
import com.talnodex.util.Tools;
import com.talnodex.sales.R;
import com.ellaza.poiquery.ReverseGeocoder;
import com.ellaza.poiquery.ReverseGeocoderDetail;
import com.ixnofen.soslocation.UtilConverter;

import java.util.List;

public class MyGalleryAdapter extends BaseAdapter {
	/**
	 * Source list; every position is folded into it with a modulo, so the same element backs many
	 * gallery positions.
	 */
	private List<LocationOverlayItem> mPoints;
	private LayoutInflater mInflater;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Longest side of the default display in pixels, taken once at construction, so it stays the
	 * same after rotation.
	 */
	private int width;

	public MyGalleryAdapter(Context context, LayoutInflater inflater,
			List<LocationOverlayItem> points, Handler mHandler) {
		this.mInflater = inflater;
		this.mContext = context;
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Taking the larger of the two sides gives the same card width in portrait and landscape,
		// e.g. 1080x1920 yields 1920.
		width = Math.max(dm.widthPixels, dm.heightPixels);
		this.mPoints = points;
		this.mHandler = mHandler;
	}

	public List<LocationOverlayItem> getPoints() {
		return mPoints;
	}

	/**
	 * Replacing the list and calling notifyDataSetChanged makes the gallery rebind every visible
	 * card against the new points.
	 */
	public void setPoints(List<LocationOverlayItem> mPoints) {
		this.mPoints = mPoints;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Exactly one point gives one fixed card; any other size, including zero, reports
		// Integer.MAX_VALUE so the gallery can be scrolled far in both directions.
		return mPoints.size() == 1 ? 1 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		// Returns the raw position, not a point, because positions run far past the list size.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.location_pager_item, null);
			LinearLayout llItem = (LinearLayout) convertView
					.findViewById(R.id.gallery_item);

			// Card width is the larger of 500dp and four fifths of the longest side; with a 1920
			// px side that is 1536 px unless 500dp converts to more on a dense screen.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.max(
					Tools.dip2px(mContext, 500.0F), width * 4 / 5),
					Tools.dip2px(mContext, 60.0F));
			llItem.setLayoutParams(lp);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.textview_name);
			holder.tvTime = (TextView) convertView
					.findViewById(R.id.textview_time);
			holder.pbRetryAddr = (ProgressBar) convertView
					.findViewById(R.id.retry_address_progressbar);
			holder.tvAddress = (TextView) convertView
					.findViewById(R.id.textview_address);
			holder.ivTrojectory = (ImageView) convertView
					.findViewById(R.id.imageview_trojectory);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A reused card may still show the spinner from an earlier retry, so it is hidden before
		// binding.
		holder.pbRetryAddr.setVisibility(View.GONE);
		if (mPoints.size() != 0) {
			// With three points, position 7 maps to index 7 % 3 = 1; the size check above keeps
			// this modulo from dividing by zero.
			final LocationInfo locationInfo = mPoints.get(position
					% mPoints.size()).getLocationInfo();
			holder.tvName.setText(locationInfo.getName());
			holder.tvTime.setText(locationInfo.getReceiveTime());
			String geo = locationInfo.getGeo();
			// An empty geo means no lookup result has been stored yet, so a waiting text is shown
			// instead of a blank line.
			if (TextUtils.isEmpty(geo)) {
				holder.tvAddress.setText("正在获取定位地址...");
			} else {
				holder.tvAddress.setText(locationInfo.getGeo());
			}
			holder.tvAddress.setVisibility(View.VISIBLE);
			// The anonymous listener needs a final reference, and holder itself is assigned in two
			// branches.
			final ViewHolder finalHolder = holder;
			holder.tvAddress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String address = finalHolder.tvAddress.getText().toString();
					// Only texts containing 点击 start a lookup; both retry texts set in
					// onReverseGeoRequest contain it, while the no-detail text does not, so a
					// point whose address is only missing cannot be retried.
					if (!TextUtils.isEmpty(address) && address.contains("点击")) {
						finalHolder.tvAddress.setVisibility(View.GONE);
						finalHolder.pbRetryAddr.setVisibility(View.VISIBLE);
						getItemAddress(locationInfo);
					}
				}
			});
			holder.ivTrojectory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looks the point up again when clicked rather than capturing it, so it
					// reflects the list at click time.
					LocationInfo locationInfo = mPoints.get(position
							% mPoints.size()).getLocationInfo();
					if (onTrojectory != null) {
						onTrojectory.onTrojectoryClick(locationInfo);
					}
				}
			});
		}
		return convertView;
	}

	class ViewHolder {
		TextView tvName;
		TextView tvTime;
		ProgressBar pbRetryAddr;
		TextView tvAddress;
		ImageView ivTrojectory;
	}

	public interface OnTrojectoryClick {
		public void onTrojectoryClick(LocationInfo locationInfo);
	}

	/**
	 * One reverse-geocoding request for a single LocationInfo, acting both as the thread body and
	 * as the geocoder's callback.
	 */
	private class RequestGeo implements Runnable,
			ReverseGeocoder.EventHandler {
		private ReverseGeocoder mReverseGeocoder;
		private LocationInfo info;

		public RequestGeo(LocationInfo currentPointLocationInfo) {
			this.info = currentPointLocationInfo;
		}

		public void run() {
			String location = info.getCoordinate();
			// The coordinate is expected as two comma-separated numbers; any other shape skips the
			// request, and the spinner stays visible.
			String[] locationlds = location.split(",");

			if (locationlds.length == 2) {

				// The first field is read as longitude and the second as latitude, but
				// wgs84ToGcj02 takes latitude first.
				double mLongitude = Double.valueOf(locationlds[0]);
				double mLatitude = Double.valueOf(locationlds[1]);
				double[] result = UtilConverter.wgs84ToGcj02(mLatitude,
						mLongitude);

				Point locPoint = new Point(0, 0);
				// result[1] becomes x and result[0] becomes y, each scaled by 100000 and
				// truncated, e.g. 116.397128 becomes 11639712.
				locPoint.set((int) (result[1] * 1E5), (int) (result[0] * 1E5));
				// Passing this makes onReverseGeoRequest below receive the outcome.
				mReverseGeocoder = new ReverseGeocoder(this);
				mReverseGeocoder.setMode(0);
				mReverseGeocoder.start(locPoint);

			}
		}

		public void onReverseGeoRequest(ReverseGeocoder reverseGeocoder,
				int retCode, int errorCode, Object reverseGeocoderResult) {
			String pos = null;
			// retCode 2 reads the geocoder result, retCode 3 builds a failure text chosen by
			// errorCode, and any other code leaves geo untouched.
			switch (retCode) {
			case 2:
				try {
					ReverseGeocoderDetail grr = reverseGeocoder
							.getResult();
					// A null field is joined as the text "null". A null poiAddress throws at
					// trim(), and the catch sets the retryable failure text instead.
					pos = grr.city + grr.area + grr.roadName
							+ grr.roadDirection + grr.poiAddress.trim();
					reverseSuccessResult(pos);
				} catch (Exception e) {
					e.printStackTrace();
					reverseSuccessResult("获取地址失败, 点击重试");
				}
				break;
			case 3:
				try {
					StringBuilder sb = new StringBuilder();
					// This retry text is the fallback; errorCode 2 and 4 replace it with their own
					// texts.
					sb.append("获取地址失败, 点击重试");
					switch (errorCode) {
					case 2:
						sb = new StringBuilder();
						sb.append("没有详细地址信息");
						break;
					case 4:
						sb = new StringBuilder();
						sb.append("请连接网络后，点击获取地址");
						break;
					default:
						break;
					}
					reverseSuccessResult(sb.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}

		/**
		 * Despite the name, it also stores failure texts; with a null info nothing is stored and
		 * no message is sent.
		 */
		private void reverseSuccessResult(String pos) {
			if (info != null) {
				info.setGeo(pos);
				if (mHandler != null) {
					// The message carries no data, so the receiver has to read the new text from
					// the LocationInfo that was updated.
					mHandler.sendEmptyMessage(10003);
				}
			}
		}
	}

	private OnTrojectoryClick onTrojectory;

	public OnTrojectoryClick getOnTrojectory() {
		return onTrojectory;
	}

	public void setOnTrojectory(OnTrojectoryClick onTrojectory) {
		this.onTrojectory = onTrojectory;
	}

	/**
	 * Starts a new thread on each call, so repeated taps can run several lookups that each
	 * overwrite the same geo.
	 */
	public void getItemAddress(LocationInfo currentPointLocationInfo) {
		new Thread(new RequestGeo(currentPointLocationInfo)).start();
	}

}
