/*
 * Turns touches on a 3x3 grid into a pattern string and either hands it to the listener or checks
 * it against the stored one. The grid is the largest centred square that fits the view.
 * onTouchEvent maps each touch point to a node through nodeAt, and addNode keeps the ordered path.
 * On lift, finishPattern builds the string. onDraw repaints from the same path, drawing flag and
 * last touch point; these are the state shared by touch handling, drawing and clearAfter. A lift
 * leaves the path on screen until clearAfter runs or the next touch begins.
 */
package com.talnodex.userdefined.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 gesture lock view. Nodes are numbered 1..9 row by row; a drawn pattern is the string of
 * the nodes touched in order. In verify mode the pattern is compared with the stored one and the
 * listener hears onSuccess or onFailure; otherwise the pattern goes to onPatternInput.
 */
public class GestureLockHelper extends View {

    private final boolean verify;
    private final String password;
    private final GestureCallbacks.Listener listener;
    private final List<Integer> path = new ArrayList<Integer>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX, touchY;
    private boolean drawing;

    public GestureLockHelper(Context context, boolean verify, String password, GestureCallbacks.Listener listener) {
        super(context);
        this.verify = verify;
        // A null password is kept as "" so the equals check in finishPattern needs no null test.
        this.password = password == null ? "" : password;
        this.listener = listener;
    }

    public void setParentView(ViewGroup parent) {
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Clears the drawn pattern after the given delay in milliseconds. */
    public void clearAfter(long delayMillis) {
        // The clearing runs on the UI thread through the view's queue, so it never interleaves
        // with touch handling. A pattern started before the delay elapses is wiped too.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                path.clear();
                drawing = false;
                invalidate();
            }
        }, delayMillis);
    }

    private float cell() {
        // One cell is a third of the shorter side, so the grid stays square: a 900x1200 view gives
        // 300.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int node) {
        // Node n sits in column (n-1)%3. In a 900-wide view left is 0, so node 6 (column 2) is
        // centred at x = 750.
        float left = (getWidth() - cell() * 3) / 2;
        return left + cell() * ((node - 1) % 3) + cell() / 2;
    }

    private float centerY(int node) {
        // Node n sits in row (n-1)/3. In a 1200-high view top is 150, so node 6 (row 1) is centred
        // at y = 150+300+150 = 600.
        float top = (getHeight() - cell() * 3) / 2;
        return top + cell() * ((node - 1) / 3) + cell() / 2;
    }

    private int nodeAt(float x, float y) {
        // The hit radius is a third of a cell, larger than the drawn quarter-cell circle, so a
        // touch just outside a circle still counts. Hit areas never overlap, and 0 means no node.
        float radius = cell() / 3;
        for (int node = 1; node <= 9; node++) {
            float dx = x - centerX(node), dy = y - centerY(node);
            if (dx * dx + dy * dy <= radius * radius) {
                return node;
            }
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event leaves the whole touch sequence unhandled by this
        // view.
        if (listener != null && !listener.isInteractive()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts a fresh pattern, dropping any path still shown.
                path.clear();
                drawing = true;
                addNode(nodeAt(touchX, touchY));
                break;
            case MotionEvent.ACTION_MOVE:
                addNode(nodeAt(touchX, touchY));
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                finishPattern();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void addNode(int node) {
        // A node touched again is ignored, so each digit appears at most once and a pattern has at
        // most nine. Nodes passed over between hits are not filled in.
        if (node > 0 && !path.contains(node)) {
            path.add(node);
        }
    }

    private void finishPattern() {
        // A touch that hit no node reports nothing.
        if (path.isEmpty() || listener == null) {
            return;
        }
        StringBuilder pattern = new StringBuilder();
        for (Integer node : path) {
            // Node numbers are single digits, so the path [1,2,3,5] becomes "1235".
            pattern.append(node);
        }
        // Verification is exact string equality, so the same nodes drawn in another order fail.
        if (!verify) {
            listener.onPatternInput(pattern.toString());
        } else if (password.equals(pattern.toString())) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = cell() / 4;
        paint.setStrokeWidth(4);
        for (int node = 1; node <= 9; node++) {
            paint.setStyle(path.contains(node) ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(path.contains(node) ? Color.rgb(0x2a, 0x8c, 0xe6) : Color.GRAY);
            canvas.drawCircle(centerX(node), centerY(node), radius, paint);
        }
        paint.setColor(Color.rgb(0x2a, 0x8c, 0xe6));
        // Segments join consecutive path nodes in touch order.
        for (int i = 1; i < path.size(); i++) {
            canvas.drawLine(centerX(path.get(i - 1)), centerY(path.get(i - 1)),
                    centerX(path.get(i)), centerY(path.get(i)), paint);
        }
        // While the finger is down, a further line runs from the last node to the current touch
        // point.
        if (drawing && !path.isEmpty()) {
            int last = path.get(path.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
    }
}
