/*
 * Builds Android detail views for a MyOperatorRecord from the JSON held in its request data.
 * getDetialView peels optional params, downlinkReqStr and uplinkStr wrappers, then either hands a
 * tsclientdata payload to CardDetailView and wires the edit and delete buttons to the
 * EventEditListener, or inflates a daily-report layout itself. addReasonLayout appends label and
 * value rows in both cases. The constructor chosen decides which of activity, isShow and
 * editListener get set; the (Context, boolean) form leaves activity null.
 */
package com.talnodex.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.config.Config;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.sales.R;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DynamicDetailView {
	private Activity activity;
	/**
	 * When true, failed records get a failure-reason row; the first constructor leaves it false.
	 */
	private boolean isShow;
	private LayoutInflater inflater;
	/**
	 * Null hides the edit and delete bar in getDetialView; otherwise both buttons call back with
	 * the record.
	 */
	private EventEditListener editListener = null;
	private Context mContext;
	
	public DynamicDetailView (Context context, Activity act) {
		inflater = LayoutInflater.from(context);
		this.activity = act;
		this.mContext = context;
	}
	public DynamicDetailView (Context context, Activity act, boolean isShow, EventEditListener event) {
		inflater = LayoutInflater.from(context);
		this.activity = act;
		this.isShow = isShow;
		this.editListener = event;
		this.mContext = context;
	}
	public DynamicDetailView (Context context, boolean isShow) {
		inflater = LayoutInflater.from(context);
		this.isShow = isShow;
		this.mContext = context;
	}
	
	/**
	 * Null or empty input yields null; otherwise the visit layout loses its title bar and
	 * CardDetailView draws photos into detail_parent.
	 */
	public View getPhotoView(String requestData) {
		View layout = null;
		if (requestData != null && !"".equals(requestData)) {
			layout = inflater.inflate(R.layout.detail_visit_layout, null);
			layout.findViewById(R.id.ll_title).setVisibility(View.GONE);
			LinearLayout m_llbiz = (LinearLayout)layout.findViewById(R.id.detail_parent);
			CardDetailView.drawPhotoView(activity, m_llbiz, mContext, requestData);
		}
		return layout;
	}
	
	public View getXmlDetailView(String requestData) {
		return CardDetailView.drawXmlDetailView(mContext, activity, requestData);
	}
	
	/**
	 * The contains check skips parsing for non-card payloads, which fall back to the record's
	 * content. Only a params wrapper is unwrapped here, and a JSON failure is logged and returns
	 * the empty string.
	 */
	public String getDetailName(final MyOperatorRecord vo) {
		String result = "";
		String requestData = vo.getRequestData();
		if (requestData != null && requestData.contains("tsclientdata")) {
			try {
				JSONObject obj = new JSONObject(requestData);
				if (obj.has("params")) {
					obj = obj.getJSONObject("params");
				}
				if (obj.has("tsclientdata")) {
					String xmldata = obj.get("tsclientdata").toString();
					result = CardDetailView.getXmlName(xmldata);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			result = vo.getContent();
		}
		return result;
	}
	
	public View getDetialView(final MyOperatorRecord vo) {
		View layout = null;
		String requestData = vo.getRequestData();
		String reason = vo.getReason();
		// The substring test is only a pre-filter; the branch is chosen after unwrapping. For
		// example, {"params":{"uplinkStr":"{\"type\":\"daily\",...}"}} unwraps params, parses
		// uplinkStr and lands in the daily branch.
		if (requestData != null && (requestData.contains("tsclientdata") || requestData.contains("daily"))) {
			try {
				JSONObject obj = new JSONObject(requestData);
				if (obj.has("params")) {
					obj = obj	.getJSONObject("params");
				}
				// Each wrapper replaces obj with its parsed inner string, in this order, so an
				// uplinkStr nested inside downlinkReqStr is also reached.
				if(obj.has("downlinkReqStr")){
					obj = new JSONObject(obj.getString("downlinkReqStr"));
				}
				if(obj.has("uplinkStr")){
					obj = new JSONObject(obj.getString("uplinkStr"));
				}
				if (obj.has("tsclientdata")) {
					String xmldata = obj.get("tsclientdata").toString();
					layout = CardDetailView.drawXmlViewFunction(mContext, activity,
									xmldata);
					LinearLayout linearlayout = (LinearLayout) layout.findViewById(R.id.detail_parent);
					
					if(editListener == null){
						((LinearLayout) layout.findViewById(R.id.edit_layout)).setVisibility(View.GONE);
						layout.findViewById(R.id.line).setVisibility(View.GONE);
					}else{
						((Button) layout.findViewById(R.id.detail_edit_btn))
						.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								editListener.editEvent(vo);
							}
						});
						((Button) layout.findViewById(R.id.detail_del_btn))
								.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										editListener.deleteEvent(vo);
									}
								});
					}
					// The failure-reason row appears only when isShow is set, outside demo mode,
					// and when the status is "1".
					if(isShow && !Config.isDemo() && "1".equals(vo.getStatus())){
						addReasonLayout(linearlayout, "失败原因", reason);
					}
				}else if(obj.has("type")&&obj.getString("type").equals("daily")){
					layout = inflater.inflate(R.layout.detail_view_layout, null, false);
					TextView tv = (TextView) layout.findViewById(R.id.textview_title);
					tv.setText("日报");
					LinearLayout m_llbiz = (LinearLayout)layout.findViewById(R.id.detail_parent);
					JSONObject data = obj.getJSONObject("data");
					// A missing renderTime or content key throws JSONException, which discards the
					// whole view.
					String time = data.getString("renderTime");
					if(time!=null&&!time.equals("")){
					    // A renderTime in yyyy-MM-dd HH:mm:ss form is shown again as month, day,
					    // hour and minute; any other form throws ParseException and the method
					    // returns null.
					    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
					    SimpleDateFormat format2 =new SimpleDateFormat("MM月dd日 HH:mm");
						Date date = format.parse(time);
						time = format2.format(date);
						addReasonLayout(m_llbiz, "日报时间", time);
					}
					String content = data.getString("content");
					if(content!=null&&!content.equals("")){
						addReasonLayout(m_llbiz, "日报内容", content);
					}
					layout.findViewById(R.id.edit_layout).setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				layout = null;
			} catch (ParseException e) {
				e.printStackTrace();
				layout = null;
			}
		}
		return layout;
	}
	/**
	 * Inflates one title and content row with the activity as its context and appends it to the
	 * given parent.
	 */
	private void addReasonLayout(LinearLayout linearLayout, String label, String reason) {
		LinearLayout ctrl = (LinearLayout) View.inflate(activity, R.layout.detail_tstextview, null);
		((TextView) ctrl.findViewById(R.id.tstextview_title)).setText(label);
		((TextView) ctrl.findViewById(R.id.tstextview_content)).setText(reason);
		linearLayout.addView(ctrl);
	}

	public static final String TAG = "DynamicDetailView";
	
	// 事件编辑接口
	public interface EventEditListener {
		/**
		 * Both callbacks receive the record the view was built from.
		 */
		public void editEvent(MyOperatorRecord obj);
		public void deleteEvent(MyOperatorRecord obj);
	}

}
