package com.talnodex.plugin.photo;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.talnodex.plugin.message.PluginParam;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridge between a plugin page and the app. The page calls
 * {@code window.PluginBridge.call(method, paramsJson, callbackId)}; the app answers by calling
 * {@code window.PluginBridgeCallback(callbackId, ok, dataJson)} in the page, and tells it about
 * events with {@code window.PluginBridgeEvent(name)}. A method is served either by a provider
 * (one callback per call) or by a handler (whose callback stays for the button clicks it sets up).
 */
public class JsBridge {

	public static final String JS_NAME = "PluginBridge";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, ItemProvider> providers = new HashMap<String, ItemProvider>();
	private final Map<String, JsCallHandler> handlers = new HashMap<String, JsCallHandler>();
	private WebView webView;
	private int callCount;

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public void bindWebView(WebView webView) {
		this.webView = webView;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, JS_NAME);
	}

	public void registerProvider(String method, ItemProvider provider) {
		providers.put(method, provider);
	}

	public void registerHandler(String method, JsCallHandler handler) {
		handler.bridge = this;
		handlers.put(method, handler);
	}

	/** Called by the page (on a binder thread); the work is done on the main thread. */
	@JavascriptInterface
	public void call(final String method, final String params, final String callbackId) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				dispatch(method, params, callbackId);
			}
		});
	}

	private void dispatch(String method, String params, String callbackId) {
		JsCallHandler handler = handlers.get(method);
		if (handler != null) {
			Object item = parse(handler.getClass(), JsCallHandler.class, params);
			if (item == INVALID) {
				send(callbackId, false, error("ERROR_INVALID_PARAMS"));
				return;
			}
			handler.callbackId = callbackId;
			handler.handle(item);
			return;
		}
		ItemProvider provider = providers.get(method);
		if (provider == null) {
			send(callbackId, false, error("ERROR_METHOD_NOT_SUPPORTED"));
			return;
		}
		JsBridgeCallback callback = provider.getItem(callCount++);
		if (callback == null) {
			send(callbackId, false, error("ERROR_METHOD_NOT_SUPPORTED"));
			return;
		}
		callback.bridge = this;
		callback.callbackId = callbackId;
		Object item = parse(callback.getClass(), JsBridgeCallback.class, params);
		if (item == INVALID) {
			callback.fail("ERROR_INVALID_PARAMS");
			return;
		}
		JSONObject result = callback.onCall(item);
		if (callback.immediate) {
			callback.success(result);
		}
	}

	/** The page is leaving: the buttons it set up no longer answer. */
	public void onUrlLoading() {
		for (JsCallHandler handler : handlers.values()) {
			handler.callbackId = null;
			handler.setEnabled(false);
		}
	}

	/** A page opened from this one was closed. */
	public void onChildPageClosed() {
		sendEvent("resume");
	}

	public void sendEvent(String name) {
		evaluate("window.PluginBridgeEvent && window.PluginBridgeEvent(" + JSONObject.quote(name) + ")");
	}

	void send(String callbackId, boolean ok, JSONObject data) {
		if (callbackId == null) {
			return;
		}
		evaluate("window.PluginBridgeCallback && window.PluginBridgeCallback(" + JSONObject.quote(callbackId) + ","
				+ ok + "," + (data == null ? "{}" : data.toString()) + ")");
	}

	private void evaluate(final String script) {
		if (webView == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:" + script);
			}
		});
	}

	private static final Object INVALID = new Object();

	/** The call's arguments as the type argument T of the callback's class (null for Void). */
	private static Object parse(Class<?> cls, Class<?> base, String params) {
		Type type = null;
		for (Class<?> c = cls; c != null && c != base; c = c.getSuperclass()) {
			Type sup = c.getGenericSuperclass();
			if (sup instanceof ParameterizedType && ((ParameterizedType) sup).getRawType() == base) {
				type = ((ParameterizedType) sup).getActualTypeArguments()[0];
				break;
			}
		}
		if (!(type instanceof Class) || type == Void.class) {
			return null;
		}
		try {
			Object item = new Gson().fromJson(params == null || params.length() == 0 ? "{}" : params, type);
			if (item == null || (item instanceof PluginParam && !((PluginParam) item).isValid())) {
				return INVALID;
			}
			return item;
		} catch (RuntimeException e) {
			return INVALID;
		}
	}

	private static JSONObject error(String code) {
		JSONObject o = new JSONObject();
		try {
			o.put("errorCode", code);
		} catch (JSONException e) {
			// a constant key and string cannot fail
		}
		return o;
	}

	/**
	 * Serves one call of a page. With immediate set, what onCall returns answers the call at once;
	 * otherwise the answer comes later through success or fail.
	 */
	public static abstract class JsBridgeCallback<T> {
		private final boolean immediate;
		private JsBridge bridge;
		private String callbackId;

		public JsBridgeCallback(boolean immediate) {
			this.immediate = immediate;
		}

		protected abstract JSONObject onCall(T item);

		public void success(JSONObject result) {
			if (bridge != null) {
				bridge.send(callbackId, true, result);
			}
		}

		public void fail(String errorCode) {
			if (bridge != null) {
				bridge.send(callbackId, false, error(errorCode));
			}
		}
	}

	/**
	 * Handles a call that sets up a native control (e.g. a navigation button); the call is answered
	 * each time the user clicks that control, with the index of the button.
	 */
	public static abstract class JsCallHandler<T> {
		private JsBridge bridge;
		private String callbackId;
		private boolean enabled;

		protected abstract void handle(T item);

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void onClick() {
			onClick(0);
		}

		public void onClick(int index) {
			if (!enabled || bridge == null) {
				return;
			}
			JSONObject data = new JSONObject();
			try {
				data.put("index", index);
			} catch (JSONException e) {
				// a constant key and an int cannot fail
			}
			bridge.send(callbackId, true, data);
		}
	}
}
