/*
 * Builds a form field for free-text entry from an XML element. addToLayout inflates an editable
 * row whose title and input options come from the element's value JSON, while addDetailView
 * inflates a read-only row from the original, infoValueJson, infoValue or text attributes. A
 * button beside the input does one of two things. For multi-line or long boxes it gives
 * push-to-talk speech recognition, which inserts the recognized text at the cursor. For other
 * boxes it launches a QR scan whose result comes back through a broadcast receiver registered for
 * that scan. The remaining overrides read and write editText, so addToLayout must run before them,
 * since editText, activity and rootView are set there.
 */
package com.talnodex.customwidget.cascade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.ScanQRCodeActivity;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.ResultFormatter;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.widget.EditTextEx;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import org.dom4j.Element;

/**
 * 文本输入框的处理类
 *
 */
@SuppressLint("NewApi")
public class TsEditText extends WidgetItem {
    /*
     * item的显示名称(name)
     */
    private TextView titleView;

    /**
     * 文本编辑框
     */
    public EditTextEx editText;

    /**
     * Optional listener attached to editText only inside addToLayout, so setTextWatcher has to be
     * called before addToLayout to take effect.
     */
    private TextWatcher textWatcher;

    /**
     * Read from the inputType key of the value JSON. While it stays null, all input configuration
     * in addToLayout is skipped, including displayHeight.
     */
    private String inputType = null;

    /**
     * Host used for receivers, dialogs and the recognizer. When the activity passed to addToLayout
     * has a parent, the parent is stored instead.
     */
    private Activity activity;

    /**
     * Field title taken from the text key of the original or value JSON. It prefixes
     * getDisplayValue and is part of the scan broadcast action.
     */
    private String text = "";

    public TsEditText(Element element) {
        super(element);
        modeEnabled = true;
    }
    public void setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }
    /**
     * Button to the right of the input. addToLayout gives it either the speech icon with a touch
     * listener or the scan icon with a click listener, depending on the field's size.
     */
    private ImageView extraFunView;

    /**
     * 扫描二维码的监听器
     */
    class ScanResultReceiver extends BroadcastReceiver {
        /**
         * editText.check validates the scanned code, and only an exact match of its success string
         * writes the code into the field; any other hint is shown in a dialog. The receiver
         * unregisters itself after one result, so every scan needs a fresh registration from the
         * click handler.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String qrCode = intent.getStringExtra("result");// 扫描后得到的数值
            String hint = editText.check(qrCode);
            if (hint.equals("正确格式"))
                editText.setText(qrCode);
            else
                showDialog("扫描结果", hint, "确定");
            // 撤销注册
            activity.unregisterReceiver(this);
        }
    }


    /**
     * The button listener is empty, so the button only closes the dialog.
     */
    private void showDialog(String title, String message, String buttonText) {
        DialogHelper.getInstance(activity).showMessageDialog(title, message, buttonText,
                new DialogHelper.DialogButtonListener() {
            @Override
            public void onDialogBottonButtonClick() {
            }
        });
    }


    /**
     * Created lazily from the host activity the first time a speech popup is built.
     */
    private LayoutInflater inflater;
    /**
     * Volume indicator inside the speech popup, switched between four images by onVolumeChanged.
     */
    private ImageView volumeImage;
    /**
     * Popup shown while listening. It stays null for scan-button fields, which is why
     * startVoiceInput and stopVoiceInput check it before use.
     */
    private PopupWindow popupWindow;


    /**
     * Root of whichever layout was inflated last, shown or hidden by setVisibility2. Null until
     * one of the two add methods has run.
     */
    private View rootView = null;





    /**
     * Returns true only when the row was actually added to container. It returns false early if
     * original is missing or has no '{', or if its text key is empty. For example, infoValueJson
     * {"poiName":""} hides both content lines, yet the row is still added, because infoValue then
     * holds the non-empty JSON string itself.
     */
    @Override
    public boolean addDetailView(Activity activity, LinearLayout container) {
        LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.detail_tstextview, null);

        rootView = layout;
        boolean hasValue = false;

        String original = element.attributeValue("original");// 获取原始数据

        // The '{' test turns away plain-text originals before any JSON parsing.
        if (null == original || original.isEmpty() || original.contains("{") == false) {
            return hasValue;
        }

        // A parse error is only printed; text then keeps whatever it held before.
        try {
            JsonObject2 jsonObject2 = new JsonObject2(original);
            this.text = jsonObject2.getString("text");
        } catch (JsonException e2) {
            e2.printStackTrace();
        }

        if (text == null || text.equals(""))
            return hasValue;

        ((TextView) layout.findViewById(R.id.tstextview_title)).setText(text);// 设置该项的文本值

        // 读取value值

        String infoValue = "";
        // infoValueJson takes precedence over the infoValue attribute, and infoValue over the text
        // attribute.
        if (element.attribute("infoValueJson") != null) {
            // 如果含有JSON格式信息
            infoValue = element.attributeValue("infoValueJson");
            try {
                JsonObject2 jsonObject2 = new JsonObject2(infoValue);
                // poiName fills the first content line and address the second; each line is hidden
                // when its key is absent or empty.
                if (!jsonObject2.has("poiName")
                        || jsonObject2.getString("poiName").isEmpty())
                    layout.findViewById(R.id.tstextview_content).setVisibility(
                            View.GONE);
                else {
                    layout.findViewById(R.id.tstextview_content).setVisibility(
                            View.VISIBLE);
                    ((TextView) layout.findViewById(R.id.tstextview_content))
                            .setText(jsonObject2.getString("poiName"));
                }
                if (!jsonObject2.has("address")
                        || jsonObject2.getString("address").isEmpty())
                    layout.findViewById(R.id.tstextview_content1).setVisibility(
                            View.GONE);
                else {
                    layout.findViewById(R.id.tstextview_content1).setVisibility(
                            View.VISIBLE);
                    ((TextView) layout.findViewById(R.id.tstextview_content1))
                            .setText(jsonObject2.getString("address"));
                }
            } catch (JsonException e) {
                e.printStackTrace();
            }

        } else {
            if (element.attribute("infoValue") != null) {
                infoValue = element.attributeValue("infoValue");
                if (infoValue != null) {
                    ((TextView) layout.findViewById(R.id.tstextview_content))
                            .setText(infoValue);// 设置info值
                }
            } else if (element.attribute("text") != null) {
                infoValue = element.attributeValue("text");
                if (infoValue != null) {
                    ((TextView) layout.findViewById(R.id.tstextview_content))
                            .setText(infoValue);// 设置info值
                }
            }
        }
        // An empty infoValue leaves the row detached, and the method reports no value.
        if (!TextUtils.isEmpty(infoValue)) {
            container.addView(layout);
            hasValue = true;
        }
        return hasValue;
    }

    /**
     * When the value attribute is absent, the row is never added to layout and no button listener
     * is set, though titleView and editText are still bound.
     */
    @Override
    public void addToLayout(Activity activity, LinearLayout layout) {
        LinearLayout newLayout = (LinearLayout) View.inflate(activity,
                R.layout.tsctrl_tsedittext, null);
        rootView = newLayout;
        // A child activity is replaced by its parent, which then owns the receivers and dialogs.
        if (activity.getParent() != null)
            this.activity = activity.getParent();
        else
            this.activity = activity;

        titleView = (TextView) newLayout.findViewById(R.id.txedit_textview);

        this.editText = (EditTextEx) newLayout.findViewById(R.id.txedit_edit);

        // The watcher is attached before any text is set, so later setText, reset and speech
        // inserts all reach it.
        if (textWatcher != null) {
            this.editText.addTextChangedListener(textWatcher);
        }

        extraFunView = (ImageView) newLayout.findViewById(R.id.extra_fun);

        String value = element.attributeValue("value");
        boolean isMultiLine = false;
        String multiline = "";
        if (value != null) {
            layout.addView(newLayout);
            try {
                JsonObject2 jsonObject2 = new JsonObject2(value);
                this.text = jsonObject2.getString("text");
                // A missing or JSON-null inputType key leaves inputType null.
                if (!jsonObject2.isNull("inputType"))
                    this.inputType = jsonObject2.getString("inputType");
                if (this.inputType != null) {
                    if (this.inputType.equals("number"))
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    else if (this.inputType.equals("phone_number"))
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    else if (jsonObject2.isNull("displayHeight") == false) {
                        multiline = jsonObject2.getString("displayHeight");
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The height is a line count times the background drawable's minimum
                        // height. For example, "3" with a 40 px minimum gives a 120 px box.
                        lp.height = Integer.parseInt(multiline)
                                * editText.getBackground().getMinimumHeight();
                        // Weight 1 lets the box take the remaining space in its LinearLayout
                        // parent.
                        lp.weight = 1;
                        editText.setLayoutParams(lp);
                        // Text starts at the top of a tall box instead of its vertical centre.
                        editText.setGravity(Gravity.TOP);
                        // Any displayHeight other than "1" makes the box multi-line, and a
                        // multi-line box gets the speech button below.
                        if (!multiline.equals("1")) {
                            isMultiLine = true;
                            editText.setSingleLine(false);
                        } else
                            editText.setSingleLine(true);
                    }
                }
            } catch (JsonException e) {
                e.printStackTrace();
            }

            titleView.setText(text);
            applyValidation(editText);

            // getLength reads the EditTextEx's length value. A value of 100 or more, or a
            // multi-line box, selects speech input; otherwise the button starts a QR scan.
            int len = editText.getLength();
            int defLen = 100;
            if (isMultiLine || len >= defLen) {
                // 多行或较长的输入框使用语音输入
                if (inflater == null)
                    inflater = this.activity.getLayoutInflater();
                // The popup content holds the volume image and wraps to its own size.
                View contentView = inflater.inflate(
                        R.layout.layout_msc, null, false);
                volumeImage = (ImageView) contentView
                        .findViewById(R.id.tv_msc_volume);
                popupWindow = new PopupWindow(contentView);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                extraFunView.setImageDrawable(activity.getResources().getDrawable(R.drawable.edit_speech_bg));
                // The speech utility is set up with the app id resource here, so it exists before
                // the first touch creates the recognizer.
                SpeechUtility.createUtility(activity, SpeechConstant.APPID + "="
                        + activity.getString(R.string.app_id));
                // Push-to-talk: ACTION_DOWN starts listening. ACTION_UP stops it, and if
                // recognition was still running, a loading dialog stays up until onResult or
                // onError dismisses it. Returning false leaves the event to the view's other
                // handlers.
                extraFunView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            startVoiceInput();
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            UserTrackLogger.recordTitleClick("yy");
                            System.out.println(recognizer.isListening());
                            if (recognizer != null)
                                if (recognizer.isListening())
                                    showLoadingDialog();
                            stopVoiceInput();
                        }
                        return false;
                    }
                });
            } else {
                extraFunView.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_zxing));
                extraFunView.setOnClickListener(new View.OnClickListener() {//单击事件

                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        Intent intent = new Intent(TsEditText.this.activity.getApplicationContext(), ScanQRCodeActivity.class);
                        // The tag holds the receiver from the previous click. Unregistering it
                        // keeps receivers from stacking when a scan is abandoned, and the
                        // IllegalArgumentException is expected when onReceive has already
                        // unregistered it.
                        Object previous = v.getTag();
                        if (previous instanceof ScanResultReceiver) {
                            try {
                                TsEditText.this.activity.unregisterReceiver((ScanResultReceiver) previous);
                            } catch (IllegalArgumentException e) {
                                // 已在收到结果时撤销注册
                            }
                        }
                        //注册监听
                        ScanResultReceiver receiver = new ScanResultReceiver();
                        // The action joins the title with editText.toString(), which includes the
                        // view's identity hash. Each field instance therefore gets its own action,
                        // and a scan result reaches only the field that started it. The scan
                        // activity gets the same string in its action extra.
                        IntentFilter filter = new IntentFilter(text
                                + editText.toString());//filter为BroadcastReceiver设置action，当action一致的时候才调用BroadcastReceiver
                        TsEditText.this.activity.registerReceiver(receiver, filter);
                        intent.putExtra("action", text + editText.toString());//放入一个action
                        TsEditText.this.activity.startActivity(intent);
                        // Kept on the button so the next click can unregister it.
                        v.setTag(receiver);

                    }
                });

            }
            editText.limit();
        }
    }



    /**
     * 识别对象
     */
    private SpeechRecognizer recognizer;
    /**
     * 开始识别的返回码
     */
    int listenResult = 0;

    /**
     * 识别监听器。
     */
    private RecognizerListener recognizerListener = new RecognizerListener() {

        @Override
        public void onBeginOfSpeech() {
            System.out.println("开始说话");
        }

        // Any recognition error closes the loading dialog and suggests typing the text by hand.
        @Override
        public void onError(SpeechError error) {
            System.out.println(error.getPlainDescription(true));
            dismissLoading();
            showRecognitionError();
        }

        // When the recognizer detects the end of speech, the popup closes and the loading dialog
        // waits for onResult.
        @Override
        public void onEndOfSpeech() {
            System.out.println("结束说话");
            stopVoiceInput();
            showLoadingDialog();

        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, String msg) {
            System.out.println("eventType = " + eventType);

            System.out.println("arg1 = " + arg1);
            System.out.println("arg2 = " + arg2);
            System.out.println("msg = " + msg);

        }

        // The raw result is passed through ResultFormatter and inserted at the selection start,
        // leaving existing text in place. Listening stops after the first result, and isLast is
        // not consulted.
        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            String voiceResult = results.getResultString();
            voiceResult = ResultFormatter.format(voiceResult);
            editText.getText().insert(editText.getSelectionStart(), voiceResult);
            dismissLoading();
            if (recognizer != null) {
                recognizer.stopListening();
            }
        }

        @Override
        public void onVolumeChanged(int volume) {
            Logger.debug("error", "当前正在说话，音量大小：" + volume);
            // The integer volume maps to four images: 0 or less, 1 to 10, 11 to 20, and above 20.
            // For example, a volume of 15 shows msc_volume_3.
            if (volume <= 0)
                volumeImage.setImageResource(R.drawable.msc_volume_1);
            else if (volume > 0 && volume <= 10)
                volumeImage.setImageResource(R.drawable.msc_volume_2);
            else if (volume > 10 && volume <= 20)
                volumeImage.setImageResource(R.drawable.msc_volume_3);
            else if (volume > 20)
                volumeImage.setImageResource(R.drawable.msc_volume_4);
        }
    };

    /**
     * 初始化监听器。
     */
    private InitListener initListener = new InitListener() {

        @Override
        public void onInit(int code) {

        }
    };

    /**
     * Shows the popup centred over the button if it is not already showing, and creates the
     * recognizer once on first use. It then reapplies the parameters and starts listening;
     * listenResult keeps the return code of the start call.
     */
    private void startVoiceInput() {
        if (popupWindow != null && !popupWindow.isShowing()) {
            PopupWindow localPopupWindow = popupWindow;
            View contentView = extraFunView;
            if (!(localPopupWindow instanceof PopupWindow)) {
               localPopupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
            } else {
                // The popup is shown through the analytics agent's wrapper for showAtLocation.
                VdsAgent.showAtLocation((PopupWindow)localPopupWindow, contentView, Gravity.CENTER, 0, 0);
            }
        }
        if (recognizer == null)
            recognizer = SpeechRecognizer.createRecognizer(activity,
                    initListener);
        // Parameters are applied on every start, before startListening is called.
        setRecognizerParams();
        listenResult = recognizer.startListening(recognizerListener);
    }

    /**
     * 参数设置
     */
    @SuppressLint("SdCardPath")
    public void setRecognizerParams() {
        // 设置语言
        recognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");// en_us英文，zh_cn中文
        // 设置语言区域
        recognizer.setParameter(SpeechConstant.ACCENT, "mandarin");
        // 设置语音输入超时时间
        recognizer.setParameter("speech_timeout", "120000");
    }

    /**
     * Dismissing a window that is no longer attached throws IllegalArgumentException. Failures are
     * only logged, so the recognizer is still stopped afterwards.
     */
    private void stopVoiceInput() {
        try {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }

        } catch (IllegalArgumentException e) {
            Logger.info("AbsWidget", "dismiss after dettached: " + Log.getStackTraceString(e));
        } catch (Exception e) {
            Logger.info("AbsWidget", Log.getStackTraceString(e));
        }

        if (recognizer != null)
            recognizer.stopListening();
    }

    private void dismissLoading() {
        DialogHelper.getInstance(activity).dismissLoadingDialog();
    }

    /**
     * Both strings come from resources; the shared DialogHelper of the activity shows the dialog
     * and dismissLoading closes it.
     */
    private void showLoadingDialog() {
        DialogHelper.getInstance(activity).showLoadingDialog(activity.getString(R.string.workdaily_msc_loading),
                activity.getString(R.string.common_please_later));
    }

    private void showRecognitionError() {
        DialogHelper.getInstance(activity).showMessageDialog("无法识别", "无法识别您的语音，建议手动输入", "确认",
                new DialogHelper.DialogButtonListener() {

                    @Override
                    public void onDialogBottonButtonClick() {
                    }
                });
    }

    /**
     * The message comes from the EditTextEx check for this context.
     */
    @Override
    public String getErrorMessage(Context context) {
        return editText.check(context);
    }

    /**
     * The result is the title, two spaces, then the input. Whole numeric input is cast to long, so
     * 12.0 shows as "title  12" while 12.7 stays "title  12.7", and 0 shows as "0".
     */
    @Override
    public String getDisplayValue() {
        String value = "";

        if (DensityUtil.isNumeric(this.editText.getText().toString())) {
            double dValue = Double.parseDouble(this.editText.getText()
                    .toString());
            // A "-0" input also lands here, since -0.0 == 0.0 holds.
            if (dValue == 0.0d) {
                value = this.text + "  " + "0";
            } else if (dValue % 1 == 0) {
                value = this.text + "  " + (long) dValue;
            } else {
                value = this.text + "  " + dValue;
            }
        } else {
            value = this.text + "  " + this.editText.getText().toString();
        }
        return value;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public String getValueForColumn(String columnName) {
        // Only the column matching metadataColumnCode gets the input text; any other column name
        // gets null.
        if (columnName.equals(this.metadataColumnCode)) {
            String value = this.editText.getText().toString();
            if (value.equals("")) // 如果没有设置具体数值，提交数值为0
                value = "0";
            return value;
        }
        return null;
    }

    @Override
    public void reset() {
        this.editText.setText("");
    }

    @Override
    public void setValue(String value) {

    }

    // 设置原始值
    @Override
    public void loadOriginal() {
        // The raw original attribute is written into the box unparsed, unlike addDetailView, which
        // reads it as JSON.
        String originalValue = element.attributeValue("original"); // 读取原始值
        if (originalValue != null) {
            editText.setText(originalValue);
        }
        Logger.info("TsEditText", "setValue ===================" + originalValue);
    }

    /**
     * 将内容从View转换到Element，实现类应保证包含elementName、metadataColumnCode、
     * swapOriginalValue()的调用、并设定 value值（需要保存的数据）
     */
    @Override
    public Element toElement() {
        // Changes go to a copy, so this.element keeps its attributes. value and infoValue both
        // receive the raw input text.
        Element returnElement = this.element.createCopy();
        this.swapOriginalValue(returnElement);
        String value = this.editText.getText().toString();
        returnElement.setAttributeValue("value", value);
        returnElement.addAttribute("infoValue", value);
        return returnElement;
    }

    /**
     * Only a zero-length text counts as empty; whitespace counts as content.
     */
    @Override
    public boolean isEmpty2() {
        return "".equals(editText.getText().toString());
    }

    public void setText2(String text) {
        this.editText.setText(text);
    }

    /**
     * Has no effect until one of the add methods has inflated a layout.
     */
    public void setVisibility2(int visibile) {
        if (rootView != null)
            rootView.setVisibility(visibile);
    }
}
