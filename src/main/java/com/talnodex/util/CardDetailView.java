/*
 * Renders form and visit records as Android views. Form records arrive as XML whose root's direct
 * children each describe one field. getItemList and getItemElements read those children in the
 * same order, and loadControllers pairs them by index, handing each element to
 * CustomerWidgetFactory so it can add a widget to a LinearLayout. Visit, attendance and photo
 * records arrive as JSON and are bound straight onto inflated layouts, and a tap on a photo opens
 * ImagePagerActivity. Parse failures are printed, and the method returns whatever view or default
 * value it had built so far.
 */
package com.talnodex.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.application.SOSApplication;
import com.talnodex.camera.ImagePagerActivity;
import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.customwidget.CustomerWidgetFactory;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.util.json.JSONArray;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixnofen.logapi.tools.log.LogApi;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class CardDetailView {


	/**
	 * Log tag passed to LogApi by loadControllers.
	 */
	public final static String TAG = "CardDetailView";
	
	/**
	 * 解析XML文本，外部实体一律解析为空内容
	 * @param text XML内容
	 * @return Document
	 */
	private static Document parseXml(String text) throws DocumentException {
		// A new reader is built on each call, so no parser state is shared between callers.
		SAXReader reader = new SAXReader();
		// Every external entity reference resolves to an empty stream, so parsing never opens a
		// file or URL named by the document.
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader.read(new StringReader(text));
	}
	
	/**
	 * Returns the root element's name attribute: "" when the XML fails to parse, and null when it
	 * parses but the root has no name attribute. Callers such as drawXmlDetailView check for both.
	 */
	public static String getXmlName(String requestData) {
		
		String name = "";
		
	     Document m_doc;
		try {
			// Emoji are filtered out before parsing, as in getItemList and getItemElements, so the
			// same text yields the same tree in all three.
			m_doc = parseXml(EmojiFilter.filterEmoji(requestData));		
			name = m_doc.getRootElement().attributeValue("name");
			
		} catch (DocumentException e) {
 			e.printStackTrace();
		}

		return name;
	}
	
	/**
	 * 将电子名片中的所有的图片地址进行转换
	 * @param mContext 上下问环境
	 * @param requestData 电子名片的XML内容
	 * @return 转换后的XML内容，解析失败时为空串
	 */
	public static String transPhotoUrl(Context mContext , String requestData){
		// Stays "" when parsing fails, so a parse error returns an empty string rather than the
		// input; without a user record the input comes back unchanged.
		String picPath = "";
		UserInfo.UserInfoDao dao = new UserInfo.UserInfoDaoImpl(mContext);
		// The template for photo paths comes from the current user's stored record, looked up by
		// the user id in shared config.
		UserInfo info = dao.getUserInfoByAccount(PersistentSharedConfig.getUserId(mContext));
		if(info != null){
			
			String entPicPath = info.getEntPicPath();
			Document mDoc;
			try {
				
				mDoc = parseXml(requestData);
				Element root = mDoc.getRootElement();
				// Rewrites the parsed tree in place before it is serialized back to text.
				changeItemValue(root,entPicPath);
				picPath = mDoc.asXML().toString();
				
			} catch (DocumentException e) {
				
				e.printStackTrace();
			}
			requestData = picPath;
		}
		return requestData;
	}
	
	/**
	 * 对路径进行替换
	 * @param root 需要替换的根目录
	 * @param entPicPath 包含@picName，@userid,@year,@month占位符的图片路径
	 */
	private static void changeItemValue(Element root ,String entPicPath){
		
		// Walks every element at every depth: each child is checked and then recursed into on the
		// following lines.
		Iterator<Element> iter = root.elementIterator();
		while (iter.hasNext()) {
			Element item = iter.next();
			String type = item.attributeValue("type");
			String value = item.attributeValue("value");
			if("tsCamera".equals(type)){
				StringBuilder valueChange = new StringBuilder();
				// A camera field holds several photo names separated by ";". For example,
				// "a.jpg;b.jpg" becomes two transformed paths joined by ";". Trailing empty pieces
				// are dropped by split, and an empty piece in the middle becomes an empty path.
				String[] photos = value.split(";" ) ;
				if(photos != null && photos.length > 0){
					for (int i = 0; i < photos.length; i++) {
						String photoName = photos[i];
						photoName = transformationPhotoPath(entPicPath, photoName);
						valueChange.append(photoName);
						if(i < (photos.length -1)){
							valueChange.append(";");
						}
					}
				}
				// Both attributes receive the same rewritten list, so anything reading either one
				// sees full paths.
				item.addAttribute("infoValue", valueChange.toString());
				item.addAttribute("value", valueChange.toString());
			}
			changeItemValue(item,entPicPath);
		}

	}
	
	/**
	 * 图片路径的转换
	 * @param path 图片路径 ---此路径包含后缀
	 * @param picName 图片名称
	 * @return
	 */
	@SuppressLint("NewApi")
	public static String transformationPhotoPath(String path , String picName){
		// A null template or an empty name gives "", and changeItemValue then writes that empty
		// entry into the joined list.
		if(path == null){
			return "";
		}
		
		if(picName == null || picName.isEmpty()){
			return "";
		}
		
		// The name must contain an underscore, and a dot after its last underscore. The user id is
		// the text before the first underscore, and the time is the text between the last
		// underscore and the last dot. For "ab_cd_T.jpg", @userid becomes "ab" and the time string
		// is "T".
		path = path.replace("@picName", picName);
		String userId = picName.substring(0, picName.indexOf("_"));
		path = path.replace("@userid", userId);
		String time = picName.substring(picName.lastIndexOf("_")+1, picName.lastIndexOf("."));
		// The time is parsed with the 17-digit pattern yyyyMMddHHmmssSSS. If it does not parse,
		// transDateFormat returns "", so @year and @month are replaced with nothing.
		String year = DeviceTools.transDateFormat(time, DeviceTools.DATE_FORMAT_10, DeviceTools.DATE_YEAR);
		path = path.replace("@year", year);
		// DATE_MONTH is "M", so the month has no leading zero, for example "3" rather than "03".
		String month = DeviceTools.transDateFormat(time, DeviceTools.DATE_FORMAT_10, DeviceTools.DATE_MONTH);
		path = path.replace("@month", month);
		return path;
	}
	
	/**
	 * 绘制考勤视图
	 * @param context 上下文环境
	 * @param requestData 考勤的json串
	 * @return View
	 */
	@SuppressLint("NewApi")
	public static View drawAttendanceView(Context context,String requestData){
		// Null or empty input gives null instead of an empty row.
		if(requestData != null && !"".equals(requestData)){
			View view = LayoutInflater.from(context).inflate(R.layout.adapter_attendance_history_text, null);
			try {
				JSONObject json = new JSONObject(requestData);
				String renderTime = "";
				if(json.has("renderTime")){
					// renderTime is expected to be epoch milliseconds as text. A missing or
					// non-numeric value makes DeviceTools.format return "", so only the label is
					// shown.
					renderTime = json.get("renderTime").toString();
				}
				// A flag of "1" labels the row as a sign-out. Any other value, or no flag at all,
				// labels it as a sign-in.
				if(json.has("flag") && json.get("flag").toString().equals("1")){
					((TextView)view.findViewById(R.id.attendance_info)).setText(DeviceTools.format(renderTime,DeviceTools.DATE_FORMAT_2)+" 签退");
				}else{
					((TextView)view.findViewById(R.id.attendance_info)).setText(DeviceTools.format(renderTime,DeviceTools.DATE_FORMAT_2)+" 签到");
				}
				// Blank or missing addresses show a fixed "no address obtained" message in place
				// of an empty line.
				if(json.has("address") && !json.get("address").toString().isEmpty() ){
					((TextView)view.findViewById(R.id.attendance_address)).setText(json.get("address").toString());
				}else{
					((TextView)view.findViewById(R.id.attendance_address)).setText("没有获取到地址");
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}else{
			return null;
		}
	}
	
	/**
	 * 绘制拜访视图
	 * @param context 上下文环境
	 * @param requestData 拜访的json串
	 * @return View
	 */
	public static View drawVisitView(Context context,String requestData){
		// Same binding as drawVisitJson, except that this version keeps the title row visible and
		// still returns the view when the JSON fails to parse.
		if(requestData != null && !"".equals(requestData)){
			View view = LayoutInflater.from(context).inflate(R.layout.adapter_visit_history_text_title, null);
			try {
				JSONObject json = new JSONObject(requestData);
				if(json.has("name")){
					((TextView)view.findViewById(R.id.visit_name)).setText(json.getString("name"));
				}else{
					((TextView)view.findViewById(R.id.visit_name)).setText("无客户名称");
				}
				if(json.has("signName")){
					((TextView)view.findViewById(R.id.visit_type)).setText(json.getString("signName"));
				}else{
					((TextView)view.findViewById(R.id.visit_type)).setVisibility(View.GONE);
				}
				if(json.has("address")){
					((TextView)view.findViewById(R.id.visit_address)).setText(json.getString("address"));
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}else{
			return null;
		}
	}
	
	/**
	 * Builds an array laid out as [start view][one view per form][end view], where the start and
	 * end views are included only when they exist. With both present and two forms the length is
	 * 4: index 0 is the start, indexes 1 and 2 are the forms, and index 3 is the end.
	 */
	public static View[] drawVisitDetailsView(Context context,Activity act,String requestData){
		View[] showView = null;
		if(requestData != null && !"".equals(requestData)){
			
			// Stays empty when the outer JSON fails to parse or lacks xmlValues, so only the start
			// and end slots remain.
			JSONArray jsonArr = new JSONArray();
			String endVisit = "";
			
			try {
				JSONObject json = new JSONObject(requestData);
				if(json.has("xmlValues")){
					jsonArr = json.getJSONArray("xmlValues");
				}
				if(json.has("vistEndJson")){
					endVisit = json.getString("vistEndJson");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The start view is drawn from the whole request object, and the end view from the
			// nested vistEndJson string.
			View viewStart =  drawVisitJson(context,requestData);
			View viewEnd = drawVisitJson(context,endVisit);
			
			int len = 0;
			
			if(viewStart != null){
				len = len + 1;
			}			
			if(viewEnd != null){
				len = len + 1;
			}
			
			
			// The length counts every form entry. A form whose view comes back null leaves its
			// slot null, so callers must expect null entries.
			showView = new View[jsonArr.length() + len];
			
			
			if(viewStart != null){
				showView[0] = viewStart;
			}			
			if(viewEnd != null){
				showView[showView.length-1] = viewEnd;
			}
			
			// 表单视图排在开始视图之后、结束视图之前
			int offset = viewStart != null ? 1 : 0;
			// Each entry's xml string is rendered by drawXmlDetailView. An entry without one
			// passes "", which yields null.
			for (int i = 0; i<jsonArr.length();i++){
				String str = "";
				try {
					JSONObject jsonOb = jsonArr.getJSONObject(i);
					if(jsonOb.has("xml")){
						str = jsonOb.getString("xml");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				View vXml = drawXmlDetailView(context, act, str);
				if(vXml != null){
					showView[i+offset] = vXml;
				}
			}
			
		}
		return showView;
	}
	
	/**
	 * Returns null when str does not parse as a JSON object, which is how drawVisitDetailsView
	 * learns that no start or end view exists.
	 */
	private static View drawVisitJson(Context context,String str){
		View viewVisit = LayoutInflater.from(context).inflate(R.layout.adapter_visit_history_text_title, null);
		// The title row is hidden because these views sit inside a list that already has its own
		// heading.
		viewVisit.findViewById(R.id.title_layout).setVisibility(View.GONE);
		try {
			JSONObject json = new JSONObject(str);
			if(json.has("name")){
				((TextView)viewVisit.findViewById(R.id.visit_name)).setText(json.getString("name"));
			}else{
				((TextView)viewVisit.findViewById(R.id.visit_name)).setText("无客户名称");
			}
			if(json.has("signName")){
				((TextView)viewVisit.findViewById(R.id.visit_type)).setText(json.getString("signName"));
			}else{
				((TextView)viewVisit.findViewById(R.id.visit_type)).setVisibility(View.GONE);
			}
			if(json.has("address")){
				((TextView)viewVisit.findViewById(R.id.visit_address)).setText(json.getString("address"));
			}
			return viewVisit;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 绘制拜访详细列表
	 * @param context 上下文环境
	 * @param requestData 拜访详细列表的json串
	 * @return View
	 */
	public static View drawPhotoMsgViewTitle(Activity act , Context context, String requestData) {

		// Differs from drawPhotoMsgView only in the layout it inflates.
		if (requestData != null && !"".equals(requestData)) {

			View view = LayoutInflater.from(context).inflate(
					R.layout.detail_photo_layout, null);
			LinearLayout linearLayout = (LinearLayout) view
					.findViewById(R.id.detail_parent);		
			try {
				JSONObject data = new JSONObject(requestData);
				if(data.has("customer_name")){
					((TextView)view.findViewById(R.id.title_textview)).setText("客户名称:"+data.get("customer_name").toString());
				}
				// ReqContent is required. If it is missing, get throws, and the view is returned
				// with just the title and no photos.
				drawPhotoView(act,linearLayout, context, data.get("ReqContent").toString());
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return view;
		} else {
			return null;
		}
	}
	
	/**
	 * 绘制拜访详细列表
	 * @param context 上下文环境
	 * @param requestData 拜访详细列表的json串
	 * @return View
	 */
	public static View drawPhotoMsgView(Activity act , Context context, String requestData) {

		// Uses detail_visit_layout, while drawPhotoMsgViewTitle uses detail_photo_layout. Both
		// fill detail_parent through drawPhotoView.
		if (requestData != null && !"".equals(requestData)) {

			View view = LayoutInflater.from(context).inflate(
					R.layout.detail_visit_layout, null);
			LinearLayout linearLayout = (LinearLayout) view
					.findViewById(R.id.detail_parent);		
			try {
				JSONObject data = new JSONObject(requestData);
				if(data.has("customer_name")){
					((TextView)view.findViewById(R.id.title_textview)).setText("客户名称:"+data.get("customer_name").toString());
				}
				drawPhotoView(act,linearLayout, context, data.get("ReqContent").toString());
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return view;
		} else {
			return null;
		}
	}
	
	/**
	 * Appends one photo row per array entry to the given layout and returns that same layout.
	 * Empty input adds nothing.
	 */
	public static View drawPhotoView(final Activity act ,LinearLayout linearLayout,Context context,String reqContent){
		
		if(reqContent != null && !"".equals(reqContent)){
			
			LayoutInflater inflater = LayoutInflater.from(context);
			try {
				JSONArray array = new JSONArray(reqContent);
				// A single shared loader from the application is reused for every row.
				final ImageLoader imageLoader = SOSApplication.getInstance().getImageLoader();
				for(int i=0;i<array.length();i++){
					
					JSONObject json = (JSONObject) array.get(i);
					
					View photoView = inflater.inflate(R.layout.adapter_visit_history_photo, null);
					String typeName="";
					String description="";
					String photoPath="";
					
					if(json.has("typeName")){
						typeName = json.getString("typeName");
					}
					if(json.has("description")){
						description = json.getString("description");
					}
					
					((TextView)photoView.findViewById(R.id.photo_name)).setText(typeName);
					((TextView)photoView.findViewById(R.id.photo_desc)).setText(description);
					
					ImageView imageview = (ImageView) photoView.findViewById(R.id.photo_path);
					
					if(json.has("photoPath")){
						photoPath = json.getString("photoPath");
					}
					
					// Rows without a photoPath keep their text but get no image and no click
					// handler.
					if(!"".equals(photoPath)){
						// The stored path is relative and is prefixed with the configured photo
						// base URL. The final copy is what the click listener captures.
						final String photoPathAll = Config.getPhotoUrl() + photoPath;
						// 初始化图片下载组件
						DisplayImageOptions option = SOSApplication
								.getInstance().getPicBitmapOption(0);
						imageLoader.displayImage(photoPathAll, imageview, option);
						
						
						imageview.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								// Each image opens the pager on its own one-element URL list,
								// starting at index 0.
								imageBrower(act,0,new String[] {  photoPathAll});
							}
							
						});
						
					}			
					
					linearLayout.addView(photoView);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return linearLayout;
	}
	
	/**
	 * 跳转至拍照查看
	 * @param act 当前Activity
	 * @param position
	 * @param urls
	 */
	public static void imageBrower(Activity act ,int position, String[] urls) {
		// ImagePagerActivity reads image_urls, image_index and isDelete. Passing false opens the
		// pager for viewing only.
		Intent intent = new Intent(act, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		intent.putExtra("isDelete", false);
		act.startActivity(intent);
	}
	

	/**
	 * Inflates detail_view_layout and fills it with field widgets, without setting any title.
	 */
	public static View drawXmlViewFunction(Context context,Activity act,String requestData){
		if(requestData != null && !"".equals(requestData) ){

			View view = LayoutInflater.from(context).inflate(R.layout.detail_view_layout, null);
			if(requestData != null && !"".equals(requestData) ){
				
				LinearLayout lineaLayout = (LinearLayout)view.findViewById(R.id.detail_parent);
				
				ArrayList<HashMap<String, String>>	items = getItemList(requestData);
				
				ArrayList<Element> eleitems = getItemElements(requestData);
				
				loadControllers(act,lineaLayout, items, eleitems);
				
				
			}		
			return view;
		}else{
			return null;
		}
	}
	
	/**
	 * Like drawXmlViewFunction, but it shows the root's name in a title row and hides that row
	 * when the name is null or empty.
	 */
	public static View drawXmlDetailView(Context context,Activity act,String requestData){
		if(requestData != null && !"".equals(requestData) ){

			View view = LayoutInflater.from(context).inflate(R.layout.detail_visit_layout, null);
			if(requestData != null && !"".equals(requestData) ){
				
				LinearLayout lineaLayout = (LinearLayout)view.findViewById(R.id.detail_parent);
				
				TextView tvTitle = (TextView)view.findViewById(R.id.title_textview);
				
				LinearLayout llTitle = (LinearLayout)view.findViewById(R.id.ll_title);
				
				// The same XML is parsed separately here, by getItemElements and by getXmlName.
				// All three strip emoji first, so they see the same tree.
				ArrayList<HashMap<String, String>>	items = getItemList(requestData);
				
				ArrayList<Element> eleitems = getItemElements(requestData);
				
				loadControllers(act,lineaLayout, items, eleitems);
				String title = getXmlName(requestData);
				if(title != null && !"".equals(title)){
					llTitle.setVisibility(View.VISIBLE);
					tvTitle.setText(title);
				}else{
					llTitle.setVisibility(View.GONE);
				}

			}		
			return view;
		}else{
			return null;
		}
	}
	
	/**
	 * Always sets the title text, which may be empty or null when the root has no name.
	 */
	public static View drawXmlContentView(Context context,Activity act,String requestData){
		if(requestData != null && !"".equals(requestData) ){

			View view = LayoutInflater.from(context).inflate(R.layout.detail_visit_layout_title, null);
			if(requestData != null && !"".equals(requestData) ){
				
				TextView title = (TextView)view.findViewById(R.id.title_textview);
				title.setText(getXmlName(requestData));
				
				LinearLayout lineaLayout = (LinearLayout)view.findViewById(R.id.detail_parent);
				
				ArrayList<HashMap<String, String>>	items = getItemList(requestData);
				
				ArrayList<Element> eleitems = getItemElements(requestData);
				
				loadControllers(act,lineaLayout, items, eleitems);
				
			}		
			
			return view;
		}else{
			return null;
		}
	}
	
	


	/**
	 * items and eleitems must come from the same XML, since both list the root's direct children
	 * in order. The loop counts by items but reads from eleitems, so a shorter eleitems would
	 * throw.
	 */
	public static void loadControllers(Activity act,LinearLayout linearLayout,
			ArrayList<HashMap<String, String>> items,
			ArrayList<Element> eleitems) {
		
		LogApi.getInstance("talnodex/log/").debug(TAG,"loadControllers begin");
		
 		for (int i = 0; i < items.size(); i++) {			
			// The factory may return null for an element it cannot render, and that field is
			// skipped.
			AbstractWidget ctrl = CustomerWidgetFactory.create(eleitems.get(i));
			if (ctrl != null) {
				ctrl.detailAdd(act,linearLayout);
			}
		}
		LogApi.getInstance("talnodex/log/").debug(TAG,"loadControllers end");
	}
	
	/**
	 * Returns the root's direct children only. Nested elements are not flattened. On a parse
	 * failure the list is empty.
	 */
	public static ArrayList<Element> getItemElements(String xmldata) {
		ArrayList<Element> arr = new ArrayList<Element>();
		Document m_doc;
		try {
			m_doc = parseXml(EmojiFilter.filterEmoji(xmldata));		
			Element ele = m_doc.getRootElement();
			Iterator<Element> iter = ele.elementIterator();
			while (iter.hasNext()) {
				Element item = iter.next();
				
				arr.add(item);

			}
		} catch (DocumentException e) {
 			e.printStackTrace();
		}
		
		return arr;
	}
	
	/**
	 * Each map holds the id, type, value, sumid and showsum attributes of one direct child. An
	 * absent attribute is stored as a null value rather than left out.
	 */
	public static ArrayList<HashMap<String, String>> getItemList(String xmldata) {

		ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();

		Document m_doc;
		try {
			m_doc = parseXml(EmojiFilter.filterEmoji(xmldata));
			Element ele = m_doc.getRootElement();

			Iterator<Element> iter = ele.elementIterator();
			while (iter.hasNext()) {
				Element item = iter.next();

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("id", item.attributeValue("id"));
				map.put("type", item.attributeValue("type"));
				map.put("value", item.attributeValue("value"));
				map.put("sumid", item.attributeValue("sumid"));
				map.put("showsum", item.attributeValue("showsum"));

				arr.add(map);
			}
		} catch (DocumentException e) {
 			e.printStackTrace();
		}

		return arr;
	}
	
	

	
}
