/*
 * Renders a single text input row whose label, input type and height come from the element's
 * "value" JSON, and stores the typed text back as the element's value. Inputs whose length setting
 * reaches 100 get a press-and-hold speech button. Holding starts recognition and shows a floating
 * volume view; releasing shows a progress dialog guarded by a 20-second timer. A recognition
 * result, an error or the timer closes the dialog; results are appended to the text, while an
 * error or the timeout shows a failure alert. Shorter inputs get a scan button that starts
 * CaptureActivity and listens for one broadcast carrying the result, which is format-checked
 * before it fills the box.
 */
package com.talnodex.customwidget.text;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.util.Tools;
import com.talnodex.exreport.widget.AlertDialogWidget;
import com.talnodex.sales.R;
import com.talnodex.util.JsonParser;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;
import com.talnodex.widget.EditTextEx;
import com.talnodex.zxing.CaptureActivity;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.ixnofen.logapi.tools.log.LogApi;

import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Element;

/**
 * 文本输入控件
 */
@SuppressLint("NewApi")
public class TsEditText extends AbstractWidget {
	// 文本
	private TextView m_textview;
	private String m_text = "";
	// 文本输入框
	private EditTextEx m_edittext;
	private String m_textType = null; // 单行多行或者数值

	private Activity m_act; // 事件所在控件

	private ImageView extra_fun; // 输入框内的功能图标

	/**
	 * Only marks the widget as a row control; every view is created later in add, so calling other
	 * methods before add finds null views.
	 */
	public TsEditText(Element item) {
		super(item);
		m_isRowCtrl = true;
	}
	
	public EditTextEx getM_edittext() {
		return m_edittext;
	}
	private void showDialog(String title, String msg, String positive) {
		AlertDialogWidget.getInstance(m_act).createAlertDialog(title, msg, positive,
				new AlertDialogWidget.PopupDialogClick() {
					@Override
					public void onDialogBottonButtonClick() {

					}
				});
	}

	/**
	 * Adds no row at all when the "original" label is empty; otherwise it prefers the "infoValue"
	 * attribute over "text" for the content.
	 */
	public void detailAdd(Activity act, LinearLayout layout) {
		String original = m_item.attributeValue("original");
		JSONObject json;
		try {
			json = new JSONObject(original);
			this.m_text = json.getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (m_text != null && !m_text.equals("")) {
			LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.detail_tstextview, null);
			layout.addView(ctrl);

			((TextView) ctrl.findViewById(R.id.tstextview_title))
					.setText(this.m_text);

			if (m_item.attribute("infoValue") != null) {// 如果infoValue属性不为空，说明是刚刚提交的，有infoValue
				String text = m_item.attributeValue("infoValue");
				if (text != null) {
					((TextView) ctrl.findViewById(R.id.tstextview_content))
							.setText(text);
				}
			} else {
				if (m_item.attribute("text") != null) {// 如果text属性不为空，说明是被拉取到该数据
					String text = m_item.attributeValue("text");
					if (text != null)
						((TextView) ctrl.findViewById(R.id.tstextview_content))
								.setText(text);
				}
			}
		}
	}

	public void add(Activity act, LinearLayout layout) {
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.tsctrl_tsedittext, null);
		// For an activity hosted inside a parent activity, dialogs, window views and receivers are
		// tied to the parent.
		m_act = act.getParent() == null ? act : act.getParent();
		m_textview = (TextView) ctrl.findViewById(R.id.txedit_textview);
		// 获取录入框架控件
		m_edittext = (EditTextEx) ctrl.findViewById(R.id.txedit_edit);

		extra_fun = (ImageView) ctrl.findViewById(R.id.extra_fun);

		// 原始数据
		String value = m_item.attributeValue("value");
		// Without a "value" attribute the inflated row is never added and no listeners are set, so
		// m_edittext exists but stays off screen.
		if (value != null) {
			layout.addView(ctrl);
			JSONObject json;
			try {
				json = new JSONObject(value);
				this.m_text = json.getString("text");
				if (!json.isNull("inputType")) {
					this.m_textType = json.getString("inputType");
				}

				if (m_textType != null) {

					if (m_textType.equals("number")) {
						m_edittext.setInputType(InputType.TYPE_CLASS_PHONE);
					} else if (m_textType.equals("phone_number")) {
						m_edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
					} else {
						if (!json.isNull("displayHeight")) {
							String height = json.getString("displayHeight");
							LinearLayout.LayoutParams m_lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							// The height is a row count times the background's minimum height; "3"
							// with a 48 px minimum gives 144 px, and any count other than "1"
							// allows multiple lines.
							m_lp.height = Integer.parseInt(height)
									* m_edittext.getBackground()
											.getMinimumHeight();
							m_lp.weight = 1;

							m_edittext.setLayoutParams(m_lp);
							m_edittext.setGravity(Gravity.TOP);
							if (!height.equals("1")) {
								m_edittext.setSingleLine(false);
							} else {
								m_edittext.setSingleLine(true);
							}
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			m_textview.setText(this.m_text);
			checkEdit(m_edittext);

			// Chooses between the speech button and the scan button using the input's length
			// setting.
			if (m_edittext.getLength() >= 100) { // 长文本输入框使用语音输入
				extra_fun.setImageDrawable(act.getResources().getDrawable(
						R.drawable.ts_edittext_speech));
				extra_fun.setPadding(Tools.dip2px(act, 10),
						Tools.dip2px(act, 10), Tools.dip2px(act, 10), 0);

				// Initialises the speech service with the app id string before the first
				// recognizer is created in startSpeechListening.
				SpeechUtility.createUtility(act, "appid=" + act.getString(R.string.app_id));
				//设置长按进行音频识别
				extra_fun.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// Returning true consumes the whole gesture, so this view receives both
						// the down and the up or cancel events.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// 开启监听
							startSpeechListening();
							showFloatViewOne();
						} else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
							// Removing the floating volume view is wrapped because it fails if the
							// view was never added.
							try {
								// 隐藏浮动的dialog
								mWindowManager.removeView(v);
							} catch (Exception e) {
								e.printStackTrace();
							}
							createDialog();
							if (null != mIat) {
								// 中止获取数据，这里不会出现识别结果返回
								mIat.stopListening();
							}
						}
						return true;
					}
				});
			} else {
				extra_fun.setImageDrawable(act.getResources().getDrawable(
						R.drawable.btn_zxing));
				extra_fun.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 跳到摄像头
						Intent intent = new Intent(m_act
								.getApplicationContext(), CaptureActivity.class);
						MyBroad mb = new MyBroad();
						// The action string, label plus the edit box's identity string, is also
						// passed to CaptureActivity, which lets each widget receive only its own
						// scan result.
						IntentFilter filter = new IntentFilter(m_text + m_edittext.toString());
						m_act.registerReceiver(mb, filter);
						intent.putExtra("action", m_text+ m_edittext.toString());
						m_act.startActivity(intent);
						// Storing the receiver in the tag keeps a reference to it on the button;
						// the receiver unregisters itself after the first broadcast.
						view.setTag(mb);
					}
				});
			}

			// 带键盘的文本输入框 必须
			m_edittext.limit();

		}
	}
	
	
	private WindowManager mWindowManager;
	/**
	 * 语音输入相关
	 */
	private SpeechRecognizer mIat; // 语音识别对象
	private Timer mTimer;
	private WindowManager.LayoutParams wmParams; // 语音识别浮动框参数
	private LayoutInflater inflater;
	private View v;
	private Fragment waitFragment;
	private ImageView tv_msc_volume;
	
	//讯飞语音听写
	private void startSpeechListening() {
		if (mIat == null) {
			mIat = SpeechRecognizer.createRecognizer(m_act, new InitListener() {
				@Override
				public void onInit(int code) {

				}
			});
			mIat.setParameter("language", "zh_cn");
			mIat.setParameter("accent", "mandarin");
			mIat.setParameter("speech_timeout", "120000");
		}
		// 开始识别
		listenResult = mIat.startListening(new RecognizerListener() {
			
			@Override
			public void onVolumeChanged(int volume) {
				// Maps the volume to four images: up to 0, 1 to 10, 11 to 20, and above 20.
				if (volume <= 0) {
					tv_msc_volume.setImageResource(R.drawable.msc_volume_1);
				} else if (volume > 0 && volume <= 10) {
					tv_msc_volume.setImageResource(R.drawable.msc_volume_2);
				} else if (volume > 10 && volume <= 20) {
					tv_msc_volume.setImageResource(R.drawable.msc_volume_3);
				} else if (volume > 20) {
					tv_msc_volume.setImageResource(R.drawable.msc_volume_4);
				}
			}
			
			@Override
			public void onResult(RecognizerResult results, boolean isLast) {
				String text = JsonParser.parseIatResult(results.getResultString());
				m_edittext.append(text);
				m_edittext.setSelection(m_edittext.length());
				dissDialog();
				if (null != mIat) {
					mIat.stopListening();
				}
			}
			
			@Override
			public void onError(SpeechError error) {
				// Cancels the timeout before showing the failure alert, so the timer does not show
				// a second one.
				dissDialog();
				createErrorDialog();
			}
			
			@Override
			public void onEvent(int eventType, int param1, int param2, String params) {
				
			}
			
			@Override
			public void onEndOfSpeech() {

			}
			
			@Override
			public void onBeginOfSpeech() {
				System.out.println("开始说话");
			}
		});
		
	}
	
	/**
	 * 画面音量显示控件
	 */
	private void showFloatViewOne() {
		// 将dialog加入到窗口上
		if (wmParams == null) {
			wmParams = new WindowManager.LayoutParams();
			wmParams.gravity = Gravity.CENTER;
			wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			wmParams.format = PixelFormat.RGBA_8888;
			wmParams.x = 0;
			wmParams.y = 0;
			wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		}
		if (mWindowManager == null) {
			mWindowManager = m_act.getWindowManager();
		}
		if (inflater == null) {
			inflater = m_act.getLayoutInflater();
		}
		if (v == null) {
			v = inflater.inflate(R.layout.layout_msc, null);
			tv_msc_volume = (ImageView) v.findViewById(R.id.tv_msc_volume);
		}
		try {
			// Adding a view that is already attached throws, and the catch ignores it.
			mWindowManager.addView(v, wmParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 隐藏dialog
	 */
	private void dissDialog() {
		AlertDialogWidget.getInstance(m_act).dismissProgressDialog();
		if (mTimer != null) {
			mTimer.cancel(); // 如果timer存在，结束掉timer
			mTimer = null;
		}
	}
	
	/**
	 * 创建并显示dialog
	 */
	private void createDialog() {
		AlertDialogWidget.getInstance(m_act).createProgressDialog(m_act.getString(R.string.workdaily_msc_loading),
				m_act.getString(R.string.common_please_later));
		timer();
	}
	
	/**
	 * 20秒倒计时，时间到dismiss掉dialog
	 */
	private void timer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// The timer thread hands the dialog calls to the UI thread that owns them.
				m_act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dissDialog();
						try {
							mWindowManager.removeView(v);
						} catch (Exception e) {
							e.printStackTrace();
						}
						createErrorDialog();
					}
				});
			}
		}, 20 * 1000);
	}
	
	/**
	 * 语音识别失败提示
	 */
	private void createErrorDialog() {
		AlertDialogWidget.getInstance(m_act).createAlertDialog("无法识别", "无法识别您的语音，建议手动输入", "确认", new AlertDialogWidget.PopupDialogClick() {
			
			@Override
			public void onDialogBottonButtonClick() {
				
			}
		});
	}

	/**
	 * Holds the return code of the last startListening call.
	 */
	int listenResult = 0;

	@Override
	public Element getValue() {
		this.changeOriginal(m_item);
		String rs = this.m_edittext.getText().toString();
		m_item.setAttributeValue("value", rs);
		return m_item;
	}

	/**
	 * 判定录入值
	 * 
	 * @param context
	 *            要显示的对话框的Context
	 * @return null -> 无问题，有值->显示这个字符串
	 */
	public String check(Context context) {
		return m_edittext.check(context);
	}

	public String getShowInfo() {
		String s = "";
		// 是数字的情况不要小数点后面的0
		if (Tools.isNumeric(m_edittext.getText().toString())) {
			double d = Double.parseDouble(m_edittext.getText().toString());
			if (d == 0) {
				s = this.m_text + "  " + 0;
			} else if (d % 1 == 0) {
				long l = (long) d;
				s = this.m_text + "  " + l;
			} else {
				s = this.m_text + "  " + d;
			}
		} else {
			s = this.m_text + "  " + m_edittext.getText().toString();
		}

		return s;
	}

	public String getErrorInfo() {
		return m_errorinfo;
	}

	public String getCalcValue(String code) {
		if (code.equals(this.metadata_column_code)) {
			return this.m_edittext.getText().toString();
		} else {
			return null;
		}
	}

	public void clearWidgetValue() {
		this.m_edittext.setText("");
	}

	/**
	 * Returns "" when the label is empty or "value" is missing; otherwise label and value end with
	 * a newline, for example "Note" and "abc" give "Note：abc\n", adding the full-width colon only
	 * if the label lacks one.
	 */
	@Override
	public String getDetailItem(Context context) {

		String original = m_item.attributeValue("original");
		JSONObject json;
		try {
			json = new JSONObject(original);
			this.m_text = json.getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String result = "";
		if (m_text != null && !m_text.equals("")) {
			String text = m_item.attributeValue("value");
			if (text != null) {
				if (m_text.contains("：")) {
					result = m_text + text + "\n";
				} else {
					result = m_text + "：" + text + "\n";
				}
			}
		}
		return result;
	}

	/**
	 * Fills the box from the "original" attribute as-is and logs the value, including null.
	 */
	public void setValue() {
		String value = m_item.attributeValue("original");
		if (value != null) {
			this.m_edittext.setText(value);
		}

		LogApi.getInstance("talnodex/log/").debug(
				"TsEditText",
				"setValue ===================" + value);
	}

	/**
	 * Both "value" and "infoValue" carry the typed text, and detailAdd shows "infoValue" first.
	 */
	public Element getInfoValue() {
		Element ele = this.m_item.createCopy();
		this.changeOriginal(ele);
		String rs = this.m_edittext.getText().toString();

		ele.setAttributeValue("value", rs);
		ele.addAttribute("infoValue", rs);

		return ele;
	}

	@Override
	public void setValue(String value) {

	}

	public boolean isNull() {
		return "".equals(this.m_edittext.getText().toString());
	}
	
	class MyBroad extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// check returns the "正确格式" string for acceptable input; any other result is shown as
			// the message of an alert, and the box is left unchanged.
			String str = intent.getStringExtra("result");
			// 判断str是否满足格式
			String result = m_edittext.check(str);
			if (result.equals("正确格式")) {
				m_edittext.setText(str);
			} else {
				showDialog("扫描结果", result, "确定");
			}

			// 取消注册
			m_act.unregisterReceiver(this);
		}

	}
}
