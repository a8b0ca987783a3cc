/*
 * Draws a dial gauge in onDraw from three values set by setCount: label, value and max. setCount
 * only stores them and calls invalidate(), so the drawing happens on the next frame. Geometry is
 * derived each draw from the view's current size, so resizing needs no extra call. The filled arc
 * and the needle both use getSweep, so they always agree.
 */
package vrn.yz.android_play.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A gauge from 0 to max over a 240° arc, with a needle at the value and the label written under
 * the centre. setCount("0", 0, 400) puts it back to zero.
 */
public class SpeedBoardView extends View {

    /**
     * Canvas angles start at 3 o'clock and grow clockwise. So the arc runs from 150° to 390°,
     * leaving a 120° gap centred on 90°, the bottom, where the label sits.
     */
    private static final float START_ANGLE = 150;
    private static final float SWEEP_ANGLE = 240;
    /**
     * Ten steps give 11 marks, from 0 to max inclusive.
     */
    private static final int TICKS = 10;

    private String label = "0";
    private int value;
    private int max = 400;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public SpeedBoardView(Context context) {
        this(context, null);
    }

    public SpeedBoardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setColor(Color.RED);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Shows label and moves the needle to value out of max; value is expected within 0..max.
     */
    public void setCount(String label, int value, int max) {
        this.label = label;
        this.value = value;
        this.max = max;
        invalidate();
    }

    /**
     * The needle's angle from the start of the arc, in degrees (0..240).
     */
    private float getSweep() {
        // The value is clamped to 0..max before scaling, and a max of 0 or less pins the needle at
        // the start instead of dividing by zero. Example: value 100 and max 400 give 240 * 100 /
        // 400 = 60°.
        return max <= 0 ? 0 : SWEEP_ANGLE * Math.max(0, Math.min(value, max)) / max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fitting the shorter side keeps the gauge round in a non-square view. A zero size, before
        // layout, draws nothing.
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is pulled in by a full stroke, so the half-width of the thick arc stays
        // inside the view. A 320 px square gives stroke 20, radius 140, and an outer arc edge at
        // 150.
        float stroke = size / 16;
        float radius = size / 2 - stroke;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(Color.DKGRAY);
        // The grey full track is drawn first, and the filled part is painted over it from the same
        // start angle.
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        float sweep = getSweep();
        arcPaint.setColor(Color.rgb(0xFF, 0xA0, 0x00));
        canvas.drawArc(oval, START_ANGLE, sweep, false, arcPaint);

        // Scale marks with their values, every max / TICKS.
        textPaint.setTextSize(size / 16);
        needlePaint.setStrokeWidth(stroke / 4);
        for (int i = 0; i <= TICKS; i++) {
            // Float arithmetic places mark i = 5 at 150 + 120 = 270°, the top of the dial.
            double a = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / TICKS);
            float cos = (float) Math.cos(a);
            float sin = (float) Math.sin(a);
            float inner = radius - stroke * 1.5f;
            // Each tick spans one stroke, from half a stroke inside the arc's centre line inward.
            // It is drawn with textPaint.
            canvas.drawLine(cx + cos * (radius - stroke / 2), cy + sin * (radius - stroke / 2),
                    cx + cos * inner, cy + sin * inner, textPaint);
            float r = radius - stroke * 3;
            // max * i / TICKS is integer division, so labels are whole numbers. Max 400 gives 0,
            // 40, ... 400, and a max such as 95 shows 9, 19, .... The offset of a third of the
            // text size roughly centres the digits vertically on the point.
            canvas.drawText(String.valueOf(max * i / TICKS), cx + cos * r, cy + sin * r + textPaint.getTextSize() / 3, textPaint);
        }

        double needle = Math.toRadians(START_ANGLE + sweep);
        // The tip stops two strokes in, inside the tick band and outside the labels at three
        // strokes in.
        float length = radius - stroke * 2;
        needlePaint.setStrokeWidth(stroke / 2);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(needle) * length, cy + (float) Math.sin(needle) * length, needlePaint);
        canvas.drawCircle(cx, cy, stroke, needlePaint);

        textPaint.setTextSize(size / 6);
        // The label sits 0.6 radius below the centre, inside the arc's bottom gap. A null label
        // draws as empty text instead of throwing.
        canvas.drawText(label == null ? "" : label, cx, cy + radius * 0.6f, textPaint);
    }
}
