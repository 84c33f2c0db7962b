/*
 * Builds all of its content in code: a vertical, centred, dimmed full-screen LinearLayout. It
 * holds the picture for the given type when imageFor finds one, above a white hint text. The
 * listener is set on that root, and its child views are not clickable, so a tap anywhere reaches
 * it. Nothing in this class dismisses the dialog itself.
 */
package com.talnodex.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.sales.R;

/**
 * A full-screen dimmed guide over a screen: the guide picture of its type (where the screen has
 * one) and a hint; a tap anywhere goes to the listener, which closes it.
 */
public class GuideDialog extends Dialog {

    /**
     * Both interfaces only extend View.OnClickListener, and the constructor takes a plain
     * OnClickListener, so either kind can be passed.
     */
    public interface GuideClickListener extends View.OnClickListener {
    }

    public interface GuideDialogListener extends View.OnClickListener {
    }

    public GuideDialog(Context context, View.OnClickListener listener, int type, int theme) {
        // A theme of 0 falls back to the platform translucent full-screen no-title theme.
        super(context, theme != 0 ? theme : android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Must run before setContentView for the window feature to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#B3000000"));
        // 0 means the type has no picture, so only the hint is shown.
        int image = imageFor(type);
        if (image != 0) {
            ImageView picture = new ImageView(context);
            picture.setImageResource(image);
            picture.setAdjustViewBounds(true);
            root.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView hint = new TextView(context);
        hint.setText("点击任意位置继续");
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        hint.setGravity(Gravity.CENTER);
        root.addView(hint);
        root.setOnClickListener(listener);
        setContentView(root);
        if (getWindow() != null) {
            // A transparent window background leaves only the root's dim colour, and MATCH_PARENT
            // makes it cover the whole screen.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /** The guide picture of the screens that have one. */
    private static int imageFor(int type) {
        // Several types can share a picture, as 20 and 21 do, and any type not listed gets 0.
        switch (type) {
            case 20:
            case 21:
                return R.drawable.guide_trace_customer;
            case 33:
                return R.drawable.guide_trace_customer_detail;
            case 27:
                return R.drawable.guide_trace_visit;
            case 7:
                return R.drawable.guide_trace_daily;
            case 14:
            case 23:
                return R.drawable.guide_trace_report;
            default:
                return 0;
        }
    }
}
