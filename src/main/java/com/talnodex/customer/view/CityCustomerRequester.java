/*
 * Coordinates loading of map customer data. The caller wires in a map view, level state, result
 * stores, a Handler and a Context through the setters and init, then triggers loads. Both
 * CityCustomerRequest instances run on one single-thread executor, and their callbacks arrive on
 * that thread, store results and send Handler messages. City ids wait in pendingCityIds, and only
 * one city load is started at a time. When it finishes, the next queued city is started from the
 * Handler's thread. init must run before any request.
 */
package com.talnodex.customer.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.talnodex.customer.dao.BriefCustomerInfo;
import com.talnodex.customer.dao.CityCustomeNumber;
import com.talnodex.customer.dao.CityCustomerInfos;
import com.talnodex.customer.dao.CityCustomerNumbers;
import com.talnodex.handler.ReverseGeocoder;
import com.talnodex.log.Logger;
import com.talnodex.mapevent.TalnodexMapView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 将CityCustomerRequest和CityCustomerInfos联系起来，CityCustomerInfos用来存储加载结果，CityCustomerRequest负责从本地数据库加载；
 * 设置好HecomMapView、Context、Handler之后，调用{@link #requestCity(String)}方法，
 * 开始请求时，Handler会接收到 577 消息，obj为正在请求的cityid；
 * 加载完成后，Handler会接收到 579 消息，arg1为1表示成功，为0表示失败，obj为城市cityid；
 * 这时可以调CityCustomerInfos的 getCityCustomerList 或者 getCityCustomerNumberList 方法来获取城市信息。
 */
public class CityCustomerRequester implements CityCustomerRequest.Callback {

	private Context context;
	private Handler handler;

	/**
	 * A single thread runs city loads and count loads one after another.
	 */
	private ExecutorService executor;

	private CityCustomerRequest customerRequest; //客户列表信息请求
	private CityCustomerRequest numberRequest; //客户数量信息请求
	private TalnodexMapView mapView;//主要获取mapView的经纬度，用于计算并获取当前屏幕的城市id
	private PoiOverlay netState;//获取当前地图层级

	private CityCustomerInfos customerInfos; // 客户信息
	private CityCustomerNumbers numberInfos; //客户数量信息

	private BriefCustomerInfo.CustomerStatus customerStatus;

	private List<String> pendingCityIds; //要请求的城市
	/**
	 * While true, both load callbacks discard their results without storing them or notifying the
	 * Handler.
	 */
	private boolean paused; //是否是暂停状态


	/**
	 * 构造函数
	 */
	public CityCustomerRequester() {
		pendingCityIds = new ArrayList<String>();
		executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * 请求城市客户信息，清空之前待请求的城市
	 *
	 * @param cityid 城市id
	 */
	public void requestCity(String cityid) {
		// A null id is ignored, and the queue is left as it was.
		if (cityid != null) {
			Logger.debug("CityCustomerRequester", "请求区域:" + cityid);
			// Only the newest city is kept, so panning quickly across several cities loads just
			// the last one.
			pendingCityIds.clear();
			addRequestId(cityid);
			processNextRequest();
		}
	}

	/**
	 * 加载全国城市客户数量
	 */
	public void tryLoadCustomers() {
		// Counts load only when the level is a city level and not a district level.
		if (!netState.isDistrictLevel() && netState.isCityLevel()) {
			requestCustomers();
		}
	}

	/**
	 * 暂停请求
	 */
	public void pause() {
		paused = true;
	}

	/**
	 * Applied to every later load. NEW limits results to customers created yesterday.
	 */
	public void setCustomerStatus(BriefCustomerInfo.CustomerStatus status) {
		customerStatus = status;
	}

	public void setCustomerInfos(CityCustomerInfos customerInfos) {
		this.customerInfos = customerInfos;
	}

	public void setCustomerNumbers(CityCustomerNumbers numbers) {
		this.numberInfos = numbers;
	}

	/**
	 * 设置地图，用于获取当前屏幕中心经纬度
	 *
	 * @param mapView
	 */
	public void setMapView(TalnodexMapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * 初始化
	 *
	 * @param context 上下文
	 */
	public void init(Context context) {
		this.context = context;
		// The two instances keep separate state and currentCityId, so a running count load does
		// not block a city load, and the reverse holds too.
		this.numberRequest = new CityCustomerRequest(this.context, this);
		this.customerRequest = new CityCustomerRequest(this.context, this);
	}

	/**
	 * 设置地图层级状态
	 * @param netState
	 */
	public void setNetState(PoiOverlay netState) {
		this.netState = netState;
	}

	/**
	 * 设置回调Handler
	 *
	 * @param handler 回调
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}


	/**
	 * 按地图层级加载数据：区县层级通过逆地址编码获取屏幕中心所在城市并请求该城市客户；
	 * 城市层级在需要时从数据库加载客户数量
	 */
	public void loadCityData() {
		boolean needLoadFromNetwork = true;
		// At district level, the city under the screen centre comes from reverse geocoding. The
		// result arrives later through the listener, which queues and starts that city.
		if (netState.isDistrictLevel()) {
			//逆地址编码，获取当前屏幕中心所在城市
			ReverseGeocoder mGeoCoder = new ReverseGeocoder(new OnGetGeoCoderResultListener() {
				@Override
				public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
				}

				@Override
				public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
					// A failed or null geocode result is ignored, so no city load starts.
					if (reverseGeoCodeResult != null && reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
						Log.e("TAG", "cityinfo = " + reverseGeoCodeResult);
						String cityId = reverseGeoCodeResult.getAddressDetail().city;
						addRequestId(cityId);
						processNextRequest();
					}
				}
			});

			LatLngBounds bounds = mapView.getLatLngBounds();
			// The centre is the midpoint of the visible bounds: southwest (30, 120) and northeast
			// (32, 122) give (31, 121).
			double lat = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
			double lng = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
			mGeoCoder.reverseGeocode(new LatLng(lat, lng));
		} else if (netState.isCityLevel() && numberInfos.needLoadFromDb()) {
			// The database load runs on the executor, which sends 581 only after loadFromDb
			// returns. The immediate send below is therefore skipped.
			needLoadFromNetwork = false;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					numberInfos.loadFromDb();
					handler.sendEmptyMessage(581);
				}
			});
		}

		//不从数据库读取时直接通知
		if (needLoadFromNetwork) {
			// Also reached at district level, where 581 goes out at once without waiting for the
			// geocode result.
			Logger.debug("CityCustomerRequester", "不需要从数据库读取数据");
			handler.sendEmptyMessage(581);
		}
	}

	/**
	 * 请求本地全国数量信息
	 */
	private void requestCustomers() {
		// Skipped while a count load is running, so repeated calls do not queue duplicate loads.
		if (numberRequest.getState() != CityCustomerRequest.RequestState.REQUESTING) {
			// 577 with "0" is sent before the load is queued on the executor.
			sendCityMessage("0");
			executor.execute(new Runnable() {
				@Override
				public void run() {
					numberRequest.loadCityNumbers(context, customerStatus);
				}
			});
		}
	}

	/**
	 * 把这次客户信息放置请求列队中
	 *
	 * @param cityid 城市id
	 */
	private void addRequestId(String cityid) {
		// Cities that customerInfos reports as not needing a load never enter the queue.
		if (customerInfos.needRequestCityInfo(cityid)) {
			Logger.debug("CityCustomerRequester", "addRequestId:" + cityid);
			pendingCityIds.add(cityid);
		}
	}


	/**
	 * 选出下一个需要请求的城市id
	 *
	 * @return 需要则返回城市id，不需要则返回null
	 */
	private String pickNextCityId() {
		if (pendingCityIds.size() == 0) {
			return null;
		}
		//当前请求的城市在待请求列表中时优先选它
		if (pendingCityIds.contains(customerRequest.getCurrentCityId())) {
			return customerRequest.getCurrentCityId();
		}
		// Otherwise the oldest queued id is used, so queue [B, C] gives B.
		return pendingCityIds.get(0);
	}

	/**
	 * 处理下一个待请求的城市
	 */
	private void processNextRequest() {
		final String cityid = pickNextCityId();
		// 是否进行发送城市信息请求：
		// 1、城市id不为空；
		// 2、是当前请求的城市，或者当前没有正在进行的请求
		if (cityid != null) {
			// The same city is already loading, so it leaves the queue because the running load
			// will deliver it.
			if (cityid.equals(customerRequest.getCurrentCityId())
					&& customerRequest.getState() == CityCustomerRequest.RequestState.REQUESTING) {
				Logger.debug("CityCustomerRequester", "processCityCustomerInfoRequest 城市"
						+ cityid + "正在请求中，不进行请求，直接返回");
				pendingCityIds.remove(cityid);
				return;
			}
			// Another city is loading, so the id stays queued. onCityCustomersLoaded calls
			// processNextRequest again after that load.
			if (!cityid.equals(customerRequest.getCurrentCityId()) //不是正在请求的城市
					&& customerRequest.getState() == CityCustomerRequest.RequestState.REQUESTING) {//另一个城市正在请求中，暂不处理
				return;
			}

			// The load itself runs later on the executor thread. The 577 message and the removal
			// from the queue happen right away on this thread.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					customerRequest.loadCityCustomers(context, cityid, customerStatus);
				}

			});
			sendCityMessage(cityid);
			pendingCityIds.remove(cityid);
		}
	}


	/**
	 * 发送回调给Handler：正在请求的城市
	 *
	 * @param cityid
	 */
	private void sendCityMessage(String cityid) {
		Message msg = Message.obtain();
		msg.what = 577;
		msg.obj = cityid;
		handler.sendMessage(msg);
	}


	/**
	 * 发送回调给Handler：数据加载结果
	 *
	 * @param cityid  城市id
	 * @param success 是否是成功（true，false）
	 */
	private void sendResultMessage(String cityid, boolean success) {
		Message msg = Message.obtain();
		msg.what = 579;
		// arg1 is 1 for success and 0 otherwise, and obj carries the city id.
		if (success)
			msg.arg1 = 1;
		else
			msg.arg1 = 0;
		msg.obj = cityid;
		handler.sendMessage(msg);
	}


	/**
	 * 判断当前请求状态
	 *
	 * @return boolean 是否正在请求
	 */
	public boolean isRequesting() {
		// True while either a city load or a count load is between its start and its success.
		return customerRequest.getState() == CityCustomerRequest.RequestState.REQUESTING
				|| numberRequest.getState() == CityCustomerRequest.RequestState.REQUESTING;
	}


	@Override
	public void onCityCustomersLoaded(String cityid, List<BriefCustomerInfo> list) {
		// Runs on the executor thread, inside loadCityCustomers.
		if (paused)
			return;

			Logger.debug("CityCustomerRequester", "onRequestCityCustomerInfoSuccess");

			customerInfos.addBriefCityCustomerList(cityid, list);
			// The 579 message follows storing the list, so the Handler can already read the data
			// from customerInfos.
			sendResultMessage(cityid, true);

			// Posted so that tryLoadCustomers and processNextRequest run on the Handler's thread rather
			// than the loader thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					tryLoadCustomers();
					processNextRequest();
				}
			});
	}

	@Override
	public void onCityNumbersLoaded(List<CityCustomeNumber> list) {
		if (paused)
			return;

			Logger.debug("CityCustomerRequester", "onRequestCityCustomerNumberSuccess" + list.toString());

			numberInfos.addCityCustomerNumberList(list);
			// "0" matches the id sent with 577 for count loads. No further request is started from
			// here.
			sendResultMessage("0", true);
	}
}
