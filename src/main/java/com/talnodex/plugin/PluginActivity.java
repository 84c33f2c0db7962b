/*
 * Hosts a WebView page and wires it to native features. onCreate picks what to load from the
 * intent's "mode" extra: a plain URL, an installed plugin, a plugin market page, or a message
 * detail. initBridge then registers JsBridge providers and handlers, so page script can set the
 * top bar, open links, pick contacts, scan codes, locate and upload images. Most of these start
 * another activity with its own request code; onActivityResult answers the waiting callback later,
 * and the image flows share one pendingCallback field. A static counter of open instances lets the
 * last one to close clear PluginManager's cache.
 */
package com.talnodex.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.CreateChatActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.lidroid.xutils.util.IOUtils;
import com.talnodex.activity.InitiativeLocationActivity;
import com.talnodex.activity.ScanQRCodeActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.camera.CameraActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.PointInfo;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.plugin.context.CustomerContext;
import com.talnodex.plugin.message.CodeParams;
import com.talnodex.plugin.message.ContactChooseArgs;
import com.talnodex.plugin.message.NavButtonArgs;
import com.talnodex.plugin.message.OpenLinkArgs;
import com.talnodex.plugin.message.TextParams;
import com.talnodex.plugin.message.VisibilityParams;
import com.talnodex.plugin.photo.ItemProvider;
import com.talnodex.plugin.photo.JsBridge;
import com.talnodex.plugin.photo.JsBridge.JsBridgeCallback;
import com.talnodex.plugin.photo.JsBridge.JsCallHandler;
import com.talnodex.plugin.photo.LoadingOverlay;
import com.talnodex.plugin.photo.PhotoUploader;
import com.talnodex.sales.R;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.FileCopier;
import com.talnodex.util.UserSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件加载界面，支持插件加载、插件市场加载和消息详情三种方式
 * 可以指定直接加载某个URL
 */
public class PluginActivity extends UserTrackActivity implements View.OnClickListener {
	private static final String TAG = PluginActivity.class.getSimpleName();
	private WebView webView;
	private JsBridge bridge;
	/**
	 * Counts live instances of this activity. It is raised in onCreate before any early return and
	 * lowered in onDestroy, so every instance is counted exactly once.
	 */
	private static int openInstances = 0;
	private RelativeLayout topBar;
	private TextView backText, closeText;
	private TextView titleText;
	private LoadingOverlay loadingOverlay;
	private ProgressBar progressBar;
	private TextView rightText1, rightText2;
	private ImageView rightIcon1, rightIcon2;
	/**
	 * Page id reported through getUserTrackPageName; onCreate, loadPlugin and loadMarket overwrite
	 * the default to match what was loaded.
	 */
	private String userTrackPageId = "cj";
	/**
	 * Set only by loadMarket; onDestroy then asks PluginManager to recheck the plugin list.
	 */
	private boolean fromMarket = false;

	public int getLayoutId() {
		return R.layout.activity_product_market_layout;
	}

	public void initViews() {
		topBar = (RelativeLayout) findViewById(R.id.top_bar);
		backText = (TextView) findViewById(R.id.tv_back);
		closeText = (TextView) findViewById(R.id.tv_close);
		titleText = (TextView) findViewById(R.id.tv_title);
		rightText1 = (TextView) findViewById(R.id.tv_right1);
		rightText2 = (TextView) findViewById(R.id.tv_right2);
		rightIcon1 = (ImageView) findViewById(R.id.icon_right1);
		rightIcon2 = (ImageView) findViewById(R.id.icon_right2);
		progressBar = (ProgressBar) findViewById(R.id.pb_loading);
		webView = (WebView) findViewById(R.id.webview);

		// A max of 100 matches the 0–100 range WebChromeClient reports, so the bar hides exactly
		// when loading is complete.
		progressBar.setMax(100);
		backText.setOnClickListener(this);
		closeText.setOnClickListener(this);
		rightText1.setOnClickListener(this);
		rightText2.setOnClickListener(this);
		rightIcon1.setOnClickListener(this);
		rightIcon2.setOnClickListener(this);

		// The chrome client is installed through GrowingIO so the page is tracked. The bar is
		// shown again on every progress event, so a new navigation reappears from any earlier
		// hidden state.
		GrowingIO.trackWebView(webView, new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
				if (progressBar.getProgress() == progressBar.getMax()) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		}
	}

	/**
	 * Sets up the views and the bridge, then loads content by mode. The bridge must be bound
	 * before any loadUrl so the page can call it from the start. A null or unknown mode falls
	 * through to the bundled plugin.html asset.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		initViews();

		openInstances++;
		initBridge();
		String mode = getIntent().getStringExtra("mode");
		boolean quickMode = getIntent().getBooleanExtra("quickMode", false);
		String loadUrl = null;
		if (mode != null) {
			if (mode.equalsIgnoreCase("url")) {
				String pageId = getUserTrackPageIdFromIntent();
				// With mode "url" and no page id extra, the page id becomes "cjweb"; otherwise the
				// supplied id is used.
				userTrackPageId = TextUtils.isEmpty(pageId) ? "cjweb" : pageId;
				loadUrl = getIntent().getStringExtra("url");
			} else if (mode.equalsIgnoreCase("plugin")) {
				int pluginId = getIntent().getIntExtra("pluginId", -1);
				PluginInfo pluginInfo = PluginManager.getInstance().getPluginById(pluginId);
				if (pluginInfo != null) {
					// loadPlugin does its own loading, so returning here skips the default load at
					// the end.
					loadPlugin(pluginInfo, quickMode);
					return;
				} else {
					Log.e(TAG, "插件ID错误，请设置pluginId");
					// An unknown pluginId (including the -1 default) only shows a toast and loads
					// nothing, leaving an empty page.
					Toast toast = Toast.makeText(this, "插件不存在或活动已结束", Toast.LENGTH_LONG);
					if (!(toast instanceof Toast)) {
						toast.show();
					} else {
						VdsAgent.showToast(toast);
					}
					return;
				}
			} else if (mode.equalsIgnoreCase("market")) {
				int marketType = getIntent().getIntExtra("marketType", 0);
				loadMarket(marketType);
				return;
			} else if(mode.equalsIgnoreCase("messageDetail")){
				int pluginId = getIntent().getIntExtra("pluginId", -1);
				loadUrl = getIntent().getStringExtra("url");
				userTrackPageId = "cjweb";

				// Message detail loads its URL like "url" mode, but also closes the related plugin
				// when it exists.
				if (PluginManager.getInstance().getPluginById(pluginId) != null) {
					PluginManager.getInstance().closePlugin(pluginId);
				}
			}

		}

		// Before loading a URL, PluginManager is asked to refresh its cached data for that URL.
		if (!TextUtils.isEmpty(loadUrl)) {
			Log.d(TAG, "load cache for url=" + loadUrl);
			PluginManager.getInstance().refreshForUrl(loadUrl);
			webView.loadUrl(loadUrl);
		} else {
			webView.loadUrl("file:///android_asset/market/plugin.html");
		}
	}

	@Override
	public String getUserTrackPageName() {
		return userTrackPageId;
	}

	/**
	 * 构建访问服务器端URL所需的认证信息
	 */
	private Map<String, String> buildAuthParams(String url) {
		boolean talnodexUrl = false;
		Map<String, String> params = new HashMap<String, String>();
		if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("http://")
				|| url.toLowerCase().startsWith("https://")) {
			String domain = Uri.parse(url.toLowerCase()).getHost();
			if (!TextUtils.isEmpty(domain) && (domain.equalsIgnoreCase("vendor.example")
					|| domain.toLowerCase().endsWith("vendor.example"))) {
				talnodexUrl = true;
			}
			// 所有http(s)地址都带上认证信息
			talnodexUrl = true;
		}

		if (talnodexUrl) {
			String deviceId = UserSession.getDeviceId(this);
			String entCode = UserSession.getEntCode();
			String imei = DeviceInfo.getDeviceCode(this);
			String isAdmin = UserSession.getIsAdmin();
			boolean isAdminUser = false;
			if (isAdmin != null && isAdmin.equalsIgnoreCase("1")) {
				isAdminUser = true;
			}
			params.put("entCode", entCode);
			params.put("deviceId", deviceId);
			params.put("deviceCode", imei);
			params.put("isAdmin", isAdminUser ? "1" : "0");
		}

		return params;
	}

	/**
	 * Loads a plugin's index page and sets the page id to "cj_" plus its id (plugin 7 gives
	 * "cj_7").
	 */
	private void loadPlugin(PluginInfo plugin, boolean quickMode) {
		String url = plugin.getIndex();
		int pluginId = plugin.getAppid();
		userTrackPageId = "cj_" + pluginId;

		// Only unseen plugins are marked read, but closePlugin runs every time.
		if (!plugin.isHasSeen()) {
			PluginManager.getInstance().markPluginRead(pluginId);
		}
		PluginManager.getInstance().closePlugin(pluginId);
		// For app types 12 and 3, the customer context query is appended with "?" or "&" as the
		// URL needs. For example, "a.html?x=1" becomes "a.html?x=1&" plus that query.
		if (plugin.getApptype() == 12
				|| plugin.getApptype() == 3) {
			if (!TextUtils.isEmpty(url)) {
				if (url.contains("?")) {
					url += "&" + CustomerContext.toQueryString();
				} else {
					url += "?" + CustomerContext.toQueryString();
				}
				// The "&" prefix is always right here, because a query string was appended just
				// before.
				if (quickMode) {
					url += "&directReturn=1";
				}
			}
		}
		webView.loadUrl(url);
	}

	/**
	 * Opens the market page for marketType and sets the page id to "cjsc_" plus the type.
	 */
	private void loadMarket(int marketType) {
		fromMarket = true;
		String url = AppConfig.getMarketUrl(marketType);
		userTrackPageId = "cjsc_" + marketType;
		// The two-argument loadUrl sends the map as extra HTTP request headers, so the auth values
		// go out as headers rather than in the URL.
		webView.loadUrl(url, buildAuthParams(url));
	}

	/**
	 * Binds the JsBridge to the WebView, installs a WebViewClient that serves plugin resources and
	 * handles tel: links and load errors, and registers every native API the page can call.
	 */
	private void initBridge() {
		bridge = new JsBridge();
		bridge.bindWebView(webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			@SuppressLint("NewApi")
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// The request-object overload forwards to the string overload, so both API levels
				// share the same lookup.
				return shouldInterceptRequest(view, request.getUrl().toString());
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// PluginManager may serve the resource locally; a null result falls back to the
				// default network load.
				WebResourceResponse response = PluginManager.getInstance().interceptRequest(url);
				return response != null ? response : super.shouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A "tel:" link with a number hands the URI to the system, for example
				// "tel:10086". A bare "tel:" is loaded by the WebView like any other link.
				if (!TextUtils.isEmpty(url) && url.startsWith("tel:")
						&& url.length() > "tel:".length()) {
					Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(callIntent);
					return true;
				} else {
					// Tells the bridge a navigation is starting; returning false lets the WebView
					// load the URL itself.
					bridge.onUrlLoading();
					return false;
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingURL) {
				// WebViewClient error codes are negative constants, which is why the check below
				// requires errorCode < 0.
				Log.d(TAG, "webview onReceivedError,errorCode=" + errorCode + ",failingURL=" + failingURL);
				// 假定http开头就是要加载的页面
				if (errorCode < 0 && failingURL != null && failingURL.startsWith("http")) {
					String html = getDisconnectHtml();
					// The {PAGE} placeholder in the asset is replaced by the failed URL. Doubling
					// backslashes keeps them literal inside the single-quoted script string.
					if (html.contains("{PAGE}")) {
						// 转义后再拼进脚本，避免地址中的引号或标签被执行
						html = html.replace("{PAGE}",
								TextUtils.htmlEncode(failingURL).replace("\\", "\\\\"));
					}
					// The page body is replaced in place by script. This only works because
					// getDisconnectHtml turned every single quote into a double quote.
					view.loadUrl("javascript:document.body.innerHTML='" + html + "'");
				}
			}
		});

		// The overlay is shared with the bridge and later used by uploadImage to show upload
		// progress.
		loadingOverlay = new LoadingOverlay(this);
		loadingOverlay.setBridge(bridge);
		// Location, contact and scan return a shared field callback, because onActivityResult must
		// answer that same object later.
		bridge.registerProvider("biz.map.locate", new ItemProvider(){

			@Override
			public JsBridge.JsBridgeCallback getItem(int index) {
				return locationCallback;
			}
		});
		
		bridge.registerProvider("biz.util.openLink", new ItemProvider(){

			@Override
			public JsBridge.JsBridgeCallback getItem(int index) {
				// Opens the link in a new instance of this activity in "url" mode. Request code 4
				// makes onActivityResult tell the bridge that the child page closed.
				return new JsBridgeCallback<OpenLinkArgs>(true){

					@Override
					protected JSONObject onCall(OpenLinkArgs item) {
						Intent url = new Intent(PluginActivity.this, PluginActivity.class);
						url.putExtra("mode", "url");
						url.putExtra("url", item.getUrl());
						startActivityForResult(url, 4);
						return null;
					}
					
				};
			}
		});

		bridge.registerProvider("biz.util.uploadImageFromCamera", new ItemProvider(){

			@Override
			public JsBridge.JsBridgeCallback getItem(int index) {
				// All three image providers overwrite the one pendingCallback, so the upload
				// result goes to whichever image call was made last.
				pendingCallback = new JsBridgeCallback<Void>(false){

					@Override
					protected JSONObject onCall(Void item) {
						pendingSource = ImageSource.TAKE_PHOTO;
						openCamera();
						return null;
					}
					
				};
				return pendingCallback;
			}
		});
		
		bridge.registerProvider("biz.util.uploadImageFromGallery", new ItemProvider(){

			@Override
			public JsBridge.JsBridgeCallback getItem(int index) {
				pendingCallback = new JsBridgeCallback<Void>(false){

					@Override
					protected JSONObject onCall(Void item) {
						Log.e(TAG, "上传选 图片");
						pendingSource = ImageSource.SELECT_IMAGE;
						openGallery();
						return null;
					}
					
				};
				return pendingCallback;
			}
		});
		
		bridge.registerProvider("biz.util.uploadImage", new ItemProvider(){

			@Override
			public JsBridge.JsBridgeCallback getItem(int index) {
				pendingCallback = new JsBridgeCallback<Void>(false){

					@Override
					protected JSONObject onCall(Void item) {
						pendingSource = ImageSource.USER_SELECT;
						// Cancelable is false, so the dialog cannot be dismissed without an
						// answer. It closes only through a choice or the cancel button, and cancel
						// fails the callback.
						AlertDialog.Builder builder = new AlertDialog.Builder(PluginActivity.this)
								.setTitle("选择图片来源").setCancelable(false)
								.setSingleChoiceItems(new String[] { "拍照上传", "选择图片上传" },
										-1/*-1 for no use*/, new DialogInterface.OnClickListener() {
											@Override
											@Instrumented
											public void onClick(DialogInterface dialog, int which) {
												VdsAgent.onClick(this, dialog, which);
												dialog.dismiss();
												// Item 0 is "take photo"; any other index opens the
												// gallery.
												if (which == 0) {
													openCamera();
												} else {
													openGallery();
												}
											}
										}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int which) {
										VdsAgent.onClick(this, dialog, which);
										pendingCallback.fail("ERROR_USER_CANCELLED");
									}

								});
						if (!(builder instanceof AlertDialog.Builder)) {
							builder.show();
						} else {
							VdsAgent.showAlertDialogBuilder(builder);
						}
						return null;
					}
					
				};
				return pendingCallback;
			}
		});
		
		bridge.registerProvider("biz.contact.choose", new ItemProvider(){

			@Override
			public JsBridge.JsBridgeCallback getItem(int index) {
				return contactCallback;
			}
		});
		
		// The navigation handlers are fields because onBack and onClick read them later; setLeft
		// and setRight turn them on or off through setEnabled.
		bridge.registerHandler("biz.navigation.setRight", rightNavHandler);
		bridge.registerHandler("biz.navigation.setLeft", leftNavHandler);
		bridge.registerProvider("biz.navigation.setTitle", new ItemProvider(){

			@Override
			public JsBridge.JsBridgeCallback getItem(int index) {
				return new JsBridgeCallback<TextParams>(true){

					@Override
					protected JSONObject onCall(TextParams item) {
						titleText.setText(item.getText());
						return null;
					}
					
				};
			}
		});
		
		// Closing from script finishes the activity, which runs onDestroy's counter and cache
		// logic.
		bridge.registerProvider("biz.navigation.close", new ItemProvider(){

			@Override
			public JsBridge.JsBridgeCallback getItem(int index) {
				return new JsBridgeCallback<Void>(false){

					@Override
					protected JSONObject onCall(Void item) {
						finish();
						return null;
					}
					
				};
			}
		});

		// Shows or hides the whole top bar from the page's visibility flag.
		bridge.registerProvider("biz.navigation.set", new ItemProvider(){

			@Override
			public JsBridge.JsBridgeCallback getItem(int index) {
				return new JsBridgeCallback<VisibilityParams>(true){

					@Override
					protected JSONObject onCall(VisibilityParams item) {
						topBar.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
						return null;
					}
					
				};
			}
		});
		
		// Request code 6 returns the scan result to scanCallback.
		bridge.registerProvider("biz.util.scan", new ItemProvider(){

			@Override
			public JsBridge.JsBridgeCallback getItem(int index) {
				return scanCallback;
			}
		});
	}

	/**
	 * Hides all four right-side controls so each setRight call starts from a clean slate.
	 */
	private void hideNavButtons(){
		rightIcon1.setVisibility(View.GONE);
		rightIcon2.setVisibility(View.GONE);
		rightText1.setVisibility(View.GONE);
		rightText2.setVisibility(View.GONE);
	}

	/**
	 * An empty text resets the label to "返回" and disables the handler, so back falls through to
	 * WebView history. Non-empty text enables it, so back is passed to the page.
	 */
	private JsCallHandler leftNavHandler = new JsCallHandler<TextParams>(){

		@Override
		protected void handle(TextParams item) {
			String text = item.getText();
			if(TextUtils.isEmpty(text)){
				backText.setText("返回");
				setEnabled(false);
			}else{
				backText.setText(text);
				setEnabled(true);
			}
		}

	};

	/**
	 * At most two right buttons are shown, taken from the first two texts. The handler is enabled
	 * only when at least one text is given.
	 */
	private JsCallHandler rightNavHandler = new JsCallHandler<NavButtonArgs>(){

		@Override
		protected void handle(NavButtonArgs item) {
			String[] texts = item.getTexts();
			String style = item.getStyle();
			hideNavButtons();
			setEnabled(texts.length > 0);
			// Style "icon" only shows the icon slots; "text" also sets the labels. Any other style
			// leaves all four hidden.
			if (style.equalsIgnoreCase("icon")) {
				if (texts.length > 0) {
					rightIcon1.setVisibility(View.VISIBLE);
				}
				if (texts.length > 1) {
					rightIcon2.setVisibility(View.VISIBLE);
				}
			}else if(style.equalsIgnoreCase("text")){
				if (texts.length > 0) {
					rightText1.setVisibility(View.VISIBLE);
					rightText1.setText(texts[0]);
				}
				if (texts.length > 1) {
					rightText2.setVisibility(View.VISIBLE);
					rightText2.setText(texts[1]);
				}
			}
		}

	};

	/**
	 * 设置位置信息时使用原生定位界面而不是网页端接口。
	 */
	private JsBridgeCallback locationCallback = new JsBridgeCallback<Void>(false){

		@Override
		protected JSONObject onCall(Void item) {
			Intent locationIntent = new Intent(PluginActivity.this, InitiativeLocationActivity.class);
			locationIntent.putExtra("titleName", getResources().getString(R.string.im_dialog_location));
			// Request code 1; onActivityResult converts the returned PointInfo to JSON for the
			// page.
			startActivityForResult(locationIntent, 1);
			return null;
		}
		
	};
	
	private JsBridgeCallback contactCallback = new JsBridgeCallback<ContactChooseArgs>(false){

		@Override
		protected JSONObject onCall(ContactChooseArgs item) {
			Intent createChatIntent = new Intent(PluginActivity.this, CreateChatActivity.class);
			// Request code 5. The "jsapi" flag is sent to the chooser, and its result is read back
			// as a JSON string under "result".
			createChatIntent.putExtra("multiple", item.getMultiple());
			createChatIntent.putExtra("title", item.getTitle());
			createChatIntent.putExtra("jsapi", true);
			startActivityForResult(createChatIntent, 5);
			return null;
		}
		
	};
	
	private JsBridgeCallback scanCallback = new JsBridgeCallback<CodeParams>(false){

		@Override
		protected JSONObject onCall(CodeParams item) {
			// The CodeParams argument is not passed on; only the scanned text comes back, under
			// request code 6.
			Intent scanIntent = new Intent(PluginActivity.this, ScanQRCodeActivity.class);
			startActivityForResult(scanIntent, 6);
			return null;
		}
		
	};
	/**
	 * Callback of the most recent image request; the camera, gallery and upload results all answer
	 * through it.
	 */
	private JsBridgeCallback pendingCallback;

	private ImageSource pendingSource;

	private enum ImageSource {
		TAKE_PHOTO, SELECT_IMAGE, USER_SELECT
	}

	/**
	 * Request code 2; the activity is expected to return the saved file path in the "imgfilepath"
	 * extra.
	 */
	private void openCamera() {
		Intent intent = new Intent(this, CameraActivity.class);
		startActivityForResult(intent, 2);
	}

	public void openGallery() {
		Intent intent;
		// Below KitKat a generic content picker is used; from KitKat on the gallery is picked from
		// MediaStore. Both return on request code 3.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, 3);
	}

	/**
	 * Routes each request code back to its callback: 1 location, 2 camera, 3 gallery, 4 child
	 * page, 5 contacts, 6 scan. Codes 2 and 3 are handled only while pendingCallback is set. super
	 * is called last for every code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 4) {
			bridge.onChildPageClosed();
		} else if (requestCode == 2 && pendingCallback != null) {
			// For the camera, only data being non-null matters; resultCode is not checked.
			if (data != null) {
				String path = data.getExtras().getString("imgfilepath");
				Logger.info(TAG, "take photo: " + path);
				uploadImage(path);
			} else {
				pendingCallback.fail("ERROR_USER_CANCELLED");
			}
		} else if (requestCode == 3 && pendingCallback != null) {
			if (data != null && data.getData() != null) {
				String realPath = resolveImagePath(data.getData());
				if (realPath == null) {
					pendingCallback.fail("ERROR_UNKOWN_ERROR");
				} else {
					// The picked image is copied to a new save path under the device id and
					// prepared there. The copy is uploaded, not the gallery original; missing
					// parent folders are created first.
					String newPath = DensityUtil.getSavePath(UserSession.getDeviceId(this), "");
					Log.d(TAG, "savepath=" + newPath);
					if (!new File(newPath).getParentFile().exists()) {
						new File(newPath).getParentFile().mkdirs();
					}
					new FileCopier(null, null).copy(realPath, newPath);
					DensityUtil.prepareImage(newPath);
					uploadImage(newPath);
				}
			} else {
				pendingCallback.fail("ERROR_USER_CANCELLED");
			}
		} else if (requestCode == 1) {
			// The PointInfo parcel is turned into JSON with Gson and then parsed into a JSONObject
			// for the page.
			if (resultCode == Activity.RESULT_OK && data != null) {
				PointInfo point = data.getParcelableExtra("pointInfo");
				String json = new Gson().toJson(point, new TypeToken<PointInfo>() {
				}.getType());
				try {
					locationCallback.success(new JSONObject(json));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				locationCallback.fail("ERROR_USER_CANCELLED");
			}
		}else if(requestCode == 5){
			if(resultCode == Activity.RESULT_OK && data != null && data.hasExtra("result")){
				String result = data.getStringExtra("result");
				// A non-empty result must parse as JSON; an empty result or a parse error both
				// fail with ERROR_UNKOWN_ERROR.
				if(!TextUtils.isEmpty(result)){
					try {
						contactCallback.success(new JSONObject(result));
					} catch (JSONException e) {
						e.printStackTrace();
						contactCallback.fail("ERROR_UNKOWN_ERROR");
					}
				}else{
					contactCallback.fail("ERROR_UNKOWN_ERROR");
				}
			}else{
				contactCallback.fail("ERROR_USER_CANCELLED");
			}
		}else if(requestCode == 6){
			if(resultCode == Activity.RESULT_OK && data != null && data.hasExtra("result")){
				String result = data.getStringExtra("result");
				try {
					// The raw scan text is wrapped as {"text": result} before being passed to the
					// page.
					JSONObject json = new JSONObject();
					json.put("text", result);
					scanCallback.success(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				scanCallback.fail("ERROR_USER_CANCELLED");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Turns a picked content URI into a file path, or returns null after a centred toast. The
	 * MediaStore DATA column is read from the first row. With no cursor, the URI's own path is
	 * used, as with a file URI.
	 */
	private String resolveImagePath(Uri uri) {
		String realPath = null;
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		String failmsg = getResources().getString(R.string.cant_find_pictures);
		if (null != cursor) {
			int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst() && dataIndex >= 0) {
				realPath = cursor.getString(dataIndex);
			}
			cursor.close();
		} else {
			realPath = uri.getPath();
		}
		// Null, the literal text "null" and paths to files that do not exist are all rejected.
		if (null == realPath || realPath.equals("null") || !new File(realPath).exists()) {
			Toast toast = Toast.makeText(this, failmsg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			if (!(toast instanceof Toast)) {
				toast.show();
			} else {
				VdsAgent.showToast(toast);
			}
			return null;
		}
		return realPath;
	}

	/**
	 * Uploads the file and answers pendingCallback. A missing file fails at once with
	 * ERROR_UNKOWN_ERROR. The overlay is cleared on both network outcomes.
	 */
	private void uploadImage(String path) {
		if (new File(path).exists()) {
			loadingOverlay.setLoading(true, "正在上传图片，请稍候...");
			PhotoUploader.uploadPhotograph(path, this, new ResponseHandler2() {
				@Override
				public void onFailure(int code, Header[] headers, String response,
						Throwable exception) {
					Log.w(TAG, "onFailed to upload Image,statusCode=" + code + ", responseString="
							+ response + ",exception=" + exception.getMessage());
					loadingOverlay.setLoading(false, "");
					pendingCallback.fail("ERROR_NETWORK");
				}

				@Override
				public void onSuccess(int code, Header[] headers, String response) {
					Log.d(TAG, "onSuccess upload Image,responseString=" + response);
					loadingOverlay.setLoading(false, "");
					try {
						// Success needs a JSON body with a non-empty "url"; the whole response
						// object is then passed to the page. Any other body, including invalid
						// JSON, ends as ERROR_SERVER_EXCEPTION.
						if (!TextUtils.isEmpty(response)) {
							JSONObject json = new JSONObject(response);
							if (json.has("url") && !TextUtils.isEmpty(json.getString("url"))) {
								pendingCallback.success(new JSONObject(response));
								return;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					pendingCallback.fail("ERROR_SERVER_EXCEPTION");
				}
			});
		} else {
			pendingCallback.fail("ERROR_UNKOWN_ERROR");
		}
	}

	/**
	 * Back priority: first the page's own left-button handler when enabled, then WebView history,
	 * and otherwise finish.
	 */
	private void onBack() {
		if (leftNavHandler != null && leftNavHandler.isEnabled()) {
			leftNavHandler.onClick();
		} else if (webView != null) {
			if (webView.canGoBack()) {
				webView.goBack();
				Log.d(TAG, "webview goback..");
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is taken over; key-repeat events from holding the key go to
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving a market page makes PluginManager refresh its plugin list, which can pick up
		// plugins installed there.
		if (fromMarket) {
			PluginManager.getInstance().checkPluginList(true, null);
		}
		openInstances--;
		// The last instance to close clears the plugin cache; resetting to 0 keeps the count from
		// going negative.
		if (openInstances <= 0) {
			PluginManager.getInstance().clearCache();
			openInstances = 0;
		}
	}
	
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// The right slots map to handler index 0 or 1, and the icon and text in a slot share that
		// index. Each click also records a title click code.
		switch (v.getId()) {
		case R.id.icon_right1:
		case R.id.tv_right1:
			UserTrackLogger.recordTitleClick("qd");
			rightNavHandler.onClick(0);
			break;
		case R.id.icon_right2:
		case R.id.tv_right2:
			UserTrackLogger.recordTitleClick("qd2");
			rightNavHandler.onClick(1);
			break;
		case R.id.tv_back:
			UserTrackLogger.recordTitleClick("fh");
			onBack();
			break;
		case R.id.tv_close:
			UserTrackLogger.recordTitleClick("gb");
			finish();
			break;
		default:
			break;
		}	
	}

	/**
	 * Cache for getDisconnectHtml; after the first call it holds either the asset text or the
	 * fallback message.
	 */
	private String disconnectHtml = null;
	
	/**
	 * Reads the disconnect page asset once and caches it. On an IO error it caches the plain
	 * fallback text instead.
	 */
	private String getDisconnectHtml(){
		if(disconnectHtml != null){
			return disconnectHtml;
		}else{
			InputStream inStream = null;
			try {
				inStream = getAssets().open("market/disconnect.html");
				// The buffer is sized from available(), and the loop keeps reading until it is
				// full or the stream ends, since one read may return fewer bytes.
				byte[] buffer = new byte[inStream.available()];
				int offset=0;
				do{
					int read = inStream.read(buffer, offset, buffer.length-offset);
					if(read == -1){
						break;
					}
					offset+=read;
				}while(offset < buffer.length);
		        
		        disconnectHtml = new String(buffer,"UTF-8");
		        // Single quotes become double quotes so the HTML can sit inside the single-quoted
		        // JavaScript string built in onReceivedError.
		        disconnectHtml = disconnectHtml.replace("'", "\"");
		     } catch (IOException e) {
		        e.printStackTrace();
		        disconnectHtml = "网络暂不可用";
		     } finally {
				IOUtils.closeQuietly(inStream);
		     }
			return disconnectHtml;
		}
	}
}
