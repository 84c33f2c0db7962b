/*
 * Fills the whole view with a vertical gradient running red, yellow, green, cyan and blue from top
 * to bottom, drawn at alpha 200 over a white background. The shader is rebuilt from the current
 * width and height on every onDraw, so a resize needs no extra handling.
 */
package com.talnodex.customer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.talnodex.util.DensityUtil;

/**
 * 功能：渐变颜色显示控件
 * 其它说明：绘制从红到蓝渐变色View
 */
public class GradientView extends View {

    private Paint fillPaint = new Paint();//填充颜色画笔
    private Paint textPaint = new Paint();//文字画笔
    /**
     * With null positions passed to LinearGradient, these five stops are spaced evenly: at a
     * height of 400 px they fall at y = 0, 100, 200, 300 and 400.
     */
    private static final int[] gradientColors = {//渐变色
            Color.RED,
            Color.YELLOW,
            Color.GREEN,
            Color.CYAN,
            Color.BLUE};
    private float labelWidth;//文字显示宽度

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint.setAlpha(200);

        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DensityUtil.dpToPx(context,17));
        labelWidth = textPaint.measureText(" 密集 ");

        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制渐变色
        drawGradient(canvas);

    }

    // 绘制渐变色
    private void drawGradient(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // Both x coordinates are width / 3, so the colour varies only along y; CLAMP keeps the end
        // colours beyond the two ends.
        LinearGradient linearGradient = new LinearGradient(
                width / 3, 0,
                width / 3, height,
                gradientColors,
                null,
                Shader.TileMode.CLAMP);

        fillPaint.setShader(linearGradient);
        canvas.drawRect(0, 0, width, height, fillPaint);
    }

}
