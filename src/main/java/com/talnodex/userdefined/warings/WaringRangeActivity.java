/*
 * Screen for editing one numeric threshold, in a mode chosen by the "jumpType" extra: "1" edits a
 * visit-count bound saved as "visitRange", any other value edits a gray point percentage saved as
 * "waringRange". initView loads the saved value, or "0", into the input field. The minus and plus
 * images step the value, and the confirm button saves it to preferences and returns it to the
 * caller with result code 2011. jumpType is read once in initView, and every click handler
 * branches on it.
 */
package com.talnodex.userdefined.warings;

import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.storage.PreferenceHelper;

import java.math.BigDecimal;

public class WaringRangeActivity extends BaseActivity implements View.OnClickListener
{
    private ImageView            reduceImg;

    private ImageView            addImg;

    private EditText             rangeInput;

    private TextView             tipText;

    private ImageView            backButton;

    private Button               rightButton;

    /**
     * Mode flag from the launching intent; "1" is visit mode, and anything else, null included, is
     * percent mode.
     */
    private String               jumpType;

    private TextView             percentText;

    /**
     * Used only in visit mode. Returning null keeps the typed text unchanged. Once the existing
     * text has digits after a dot, the inserted text is shortened by that many characters. With
     * "12.5" present, typing "3" gives end 1 minus diff 1, an empty result, so the key is
     * rejected. With "12." the split yields a single part, so "5" is accepted.
     */
    InputFilter                  decimalFilter = new InputFilter()
                                               {

                                                   @Override
                                                   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                                       CharSequence result_cs = null;
                                                       if (!"".equals(source.toString())) {
                                                           String str[] = dest.toString().split("\\.");
                                                           if (str.length > 1) {
                                                               int diff = str[1].length();
                                                               if (diff > 0) {
                                                                   result_cs = source.subSequence(start, Math.max(start, end - diff));
                                                               }

                                                           }
                                                       }
                                                       return result_cs;
                                                   }
                                               };

    /**
     * Used only in percent mode. It makes the same cut as decimalFilter plus three more
     * characters, so when the existing text has a fraction, any insertion up to the fraction
     * length plus three is dropped entirely; text without a dot passes unchanged.
     */
    InputFilter                  percentFilter = new InputFilter()
                                               {

                                                   @Override
                                                   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                                       CharSequence result_cs = null;
                                                       if (!"".equals(source.toString())) {
                                                           String str[] = dest.toString().split("\\.");
                                                           if (str.length > 1) {
                                                               int diff = str[1].length() + 3;
                                                               if (diff > 0) {
                                                                   result_cs = source.subSequence(start, Math.max(start, end - diff));
                                                               }

                                                           }
                                                       }
                                                       return result_cs;
                                                   }
                                               };

    @Override
    public void initData() {
    }

    @Override
    public void initView() {
        tipText = (TextView) findViewById(R.id.waring_range_tv);
        reduceImg = (ImageView) findViewById(R.id.waring_range_reduce_img);
        addImg = (ImageView) findViewById(R.id.waring_receiver_add_img);
        rangeInput = (EditText) findViewById(R.id.waring_range_receiver_tv);
        percentText = (TextView) findViewById(R.id.waring_range_show_baifen);
        backButton = (ImageView) findViewById(R.id.top_left_Btn);
        TextView activityTitleText = (TextView) findViewById(R.id.top_activity_name);
        rightButton = (Button) findViewById(R.id.top_right_btn);

        activityTitleText.setText("范围");
        rightButton.setText("确定");

        reduceImg.setOnClickListener(this);
        addImg.setOnClickListener(this);
        backButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        jumpType = getIntent().getStringExtra("jumpType");
        // Visit mode hides the percent sign and allows a decimal of up to seven characters.
        if ("1".equals(jumpType)) {
            tipText.setText("拜访总数小于");
            percentText.setVisibility(View.INVISIBLE);
            rangeInput.setFilters(new InputFilter[] { decimalFilter, new InputFilter.LengthFilter(7) });
            // An empty or missing saved value shows "0" in the field.
            if (TextUtils.isEmpty(PreferenceHelper.getInstance(context).getString("visitRange"))) {
                rangeInput.setText("0");
            } else {
                rangeInput.setText(PreferenceHelper.getInstance(context).getString("visitRange"));
            }
        } else {
            percentText.setVisibility(View.VISIBLE);
            tipText.setText("灰点率大于");
            // Percent mode restricts the keyboard to digits and the text to three characters, so
            // 100 is the largest value that fits.
            rangeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            rangeInput.setFilters(new InputFilter[] { percentFilter, new InputFilter.LengthFilter(3) });
            if (TextUtils.isEmpty(PreferenceHelper.getInstance(context).getString("waringRange"))) {
                rangeInput.setText("0");
            } else {
                rangeInput.setText(PreferenceHelper.getInstance(context).getString("waringRange"));
            }
        }
    }

    @Override
    public int getLayout() {
        return R.layout.waring_range_activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_Btn:
                finish();
                break;
            case R.id.top_right_btn:
                if ("1".equals(jumpType))
                {
                    saveVisitResult();
                } else {
                    saveWaringResult();
                }
                break;
            // Visit mode steps by 1 using decimals, and percent mode steps by 10 using integers.
            case R.id.waring_range_reduce_img:

                if ("1".equals(jumpType)) {
                    decreaseByOne();
                } else {
                    decreaseByTen();
                }
                break;
            case R.id.waring_receiver_add_img:
                if ("1".equals(jumpType)) {
                    increaseByOne();
                } else {
                    increaseByTen();
                }
                break;
        }
    }

    /**
     * Subtracts 1 and floors the result at 0; blank text counts as "0", and text that isNumeric
     * rejects is reset to "0".
     */
    private void decreaseByOne() {
        String textStr = rangeInput.getText().toString();
        if (TextUtils.isEmpty(textStr)) {
            textStr = "0";
        }
        if (isNumeric(textStr)) {
            double temp = Double.parseDouble(textStr);
            // Building the BigDecimal from the decimal string avoids binary rounding: "2.3" minus
            // 1 gives 1.3 rather than 1.2999999999999998.
            BigDecimal big1 = new BigDecimal(String.valueOf(temp));
            BigDecimal big2 = new BigDecimal(String.valueOf(1));
            temp = big1.subtract(big2).doubleValue();
            if (temp <= 0) {
                temp = 0;
            }

            // String.valueOf on a double writes a fraction, so a whole "5" becomes "4.0".
            rangeInput.setText(String.valueOf(temp));
        } else {
            rangeInput.setText("0");
        }
    }

    /**
     * Integer step of 10 with a floor of 0: "25" gives 15 and "5" gives 0.
     */
    private void decreaseByTen() {

        String textStr = rangeInput.getText().toString();
        if (TextUtils.isEmpty(textStr)) {
            textStr = "0";
        }
        if (isNumeric(textStr)) {
            int temp = Integer.parseInt(textStr);
            temp -= 10;
            if (temp <= 0) {
                temp = 0;
            }

            rangeInput.setText(String.valueOf(temp));
        } else {
            rangeInput.setText("0");
        }
    }

    /**
     * Adds 1 with the same BigDecimal arithmetic and caps the result at 9999: "9998.5" gives
     * 9999.5, which is shown as "9999.0".
     */
    private void increaseByOne() {

        String textStr = rangeInput.getText().toString();
        if (TextUtils.isEmpty(textStr)) {
            textStr = "0";
        }
        if (isNumeric(textStr)) {
            double temp = Double.parseDouble(textStr);
            BigDecimal big1 = new BigDecimal(String.valueOf(temp));
            BigDecimal big2 = new BigDecimal(String.valueOf(1));
            temp = big1.add(big2).doubleValue();
            if (temp >= 9999) {
                temp = 9999;
            }
            rangeInput.setText(String.valueOf(temp));
        } else {
            rangeInput.setText("0");
        }
    }

    /**
     * Adds 10 and caps the result at 100: "40" gives 50 and "95" gives 100.
     */
    private void increaseByTen() {
        String textStr = rangeInput.getText().toString();
        if (TextUtils.isEmpty(textStr)) {
            textStr = "0";
        }
        if (isNumeric(textStr)) {
            int temp = Integer.parseInt(textStr);
            temp += 10;
            if (temp >= 100) {
                temp = 100;
            }

            rangeInput.setText(String.valueOf(temp));
        } else {
            rangeInput.setText("0");
        }
    }

    /**
     * The preference is only written when the text is a number; otherwise the old value stays.
     * Values above 9999 are stored as 9999, and anything up to 9999 is stored as typed.
     */
    private void saveVisitResult() {
        if (!TextUtils.isEmpty(rangeInput.getText().toString()) && NetworkUtil2.isNumber(rangeInput.getText().toString())) {
            if (Double.parseDouble(rangeInput.getText().toString()) > 9999) {
                PreferenceHelper.getInstance(context).putString("visitRange", "9999");
            } else {
                PreferenceHelper.getInstance(context).putString("visitRange", rangeInput.getText().toString());
            }
        }

        // The extra is the input text itself when NetworkUtil2.isNumber accepts it, otherwise "0";
        // it is not capped the way the saved preference is.
        Intent result = new Intent();
        result.putExtra("resultRange", NetworkUtil2.isNumber(rangeInput.getText().toString()) ? rangeInput.getText().toString() : "0");
        // Both modes use result code 2011 and the same "resultRange" key.
        setResult(2011, result);
        finish();

    }

    /**
     * Saves the percent threshold: a value above 100 is saved as "100", text starting with "0"
     * such as "0" or "07" is saved as "0", and other values are saved as typed. Empty or
     * non-numeric text leaves the saved value unchanged, and the caller still receives the text or
     * "0", as in saveVisitResult.
     */
    private void saveWaringResult() {
        if (!TextUtils.isEmpty(rangeInput.getText().toString()) && NetworkUtil2.isNumber(rangeInput.getText().toString())) {
            if (Integer.parseInt(rangeInput.getText().toString()) > 100) {
                PreferenceHelper.getInstance(context).putString("waringRange", "100");
            } else {
                if (rangeInput.getText().toString().startsWith("0")) {
                    PreferenceHelper.getInstance(context).putString("waringRange", "0");
                } else {
                    PreferenceHelper.getInstance(context).putString("waringRange", rangeInput.getText().toString());
                }

            }
        }

        Intent result = new Intent();
        result.putExtra("resultRange", NetworkUtil2.isNumber(rangeInput.getText().toString()) ? rangeInput.getText().toString() : "0");
        setResult(2011, result);
        finish();
    }

    /**
     * Accepts an optional sign followed by digits with an optional fraction, or followed by a
     * fraction alone such as ".5". A bare sign does not match.
     */
    private boolean isNumeric(String str) {
        String regex = "^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$";
        return str.matches(regex);
    }
}
