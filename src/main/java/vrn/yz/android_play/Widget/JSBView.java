/*
 * Draws a two-colour gauge: a blue shape rising from the bottom-left and a mirrored red shape
 * hanging from the top-right, each made of up to 20 thin coloured slices. onDraw computes all
 * geometry from the view's current width and height, fills both white background outlines, and
 * lays blue then red slices over them. Finally it strokes the outlines again on top. The two
 * progress fields set how many slices each side shows, and the setters only store the value, so
 * callers must trigger a redraw themselves.
 */
package vrn.yz.android_play.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import vrn.yz.android_play.R;

public class JSBView extends View {

    /**
     * A single Paint shared by every draw call; onDraw resets it before use because the previous
     * pass leaves it in stroke style.
     */
    private Paint mPaint;
    /**
     * Number of red slices drawn, starting from the tip at the centre. Valid values are 0 to 20
     * because slice i takes its colour from entry i of the 20-entry colour array. The default 20
     * draws every slice.
     */
    private int redProgress = 20;
    private int blueProgress = 20;
    private final String TAG = "JSBView";

    public JSBView(Context context) {
        super(context);
        init();
    }

    public JSBView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JSBView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Log.e(TAG, "init: ");

        mPaint = new Paint();
    }

    /**
     * Only stores the value; the view shows it after the next onDraw, for example after
     * invalidate().
     */
    public void setRedProgress(int progress) {
        redProgress = progress;
    }

    public void setBlueProgress(int progress) {
        blueProgress = progress;
    }

    public int getRedProgress() {
        return redProgress;
    }

    public int getBlueProgress() {
        return blueProgress;
    }

    /**
     * Slice i of the red shape is painted with entry i, so index 0 colours the tip slice next to
     * the centre.
     */
    private final int[] resIds_red = {
            R.color.JSB_red1, R.color.JSB_red2, R.color.JSB_red3, R.color.JSB_red4,
            R.color.JSB_red5, R.color.JSB_red6, R.color.JSB_red7, R.color.JSB_red8, R.color.JSB_red9,
            R.color.JSB_red10, R.color.JSB_red11, R.color.JSB_red12, R.color.JSB_red13, R.color.JSB_red14,
            R.color.JSB_red15, R.color.JSB_red16, R.color.JSB_red17, R.color.JSB_red18, R.color.JSB_red19, R.color.JSB_red20
    };
    /**
     * Same role for the blue shape: entry i colours blue slice i, counted from the centre tip
     * outward.
     */
    private final int[] resIds_blue =
            {
                    R.color.JSB_blue1, R.color.JSB_blue2, R.color.JSB_blue3, R.color.JSB_blue4, R.color.JSB_blue5,
                    R.color.JSB_blue6, R.color.JSB_blue7, R.color.JSB_blue8, R.color.JSB_blue9, R.color.JSB_blue10,
                    R.color.JSB_blue11, R.color.JSB_blue12, R.color.JSB_blue13, R.color.JSB_blue14, R.color.JSB_blue15,
                    R.color.JSB_blue16, R.color.JSB_blue17, R.color.JSB_blue18, R.color.JSB_blue19, R.color.JSB_blue20
            };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        Log.e(TAG, "onDraw: ");
        // Worked example with w=740 and h=400: c=200 is the full slice height, offsetX=20 is the
        // slice width, offsetY=100, and offsetSingle=5 is the vertical step per slice. Each slice
        // therefore sits 5px higher than its outer neighbour.
        float c = (float) (h * 0.5);
        // Integer division happens before the float conversion, so the slice width is a whole
        // number of pixels and the shapes may not reach the exact edges.
        float offsetX = w / 37;
        float offsetY = (float) (h * 0.25);
        float offsetSingle = offsetY / 20;

        Path blueRedPath = new Path();
        // reset() returns the style to FILL, which is what the background and slice passes rely
        // on.
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(8);

        //画背景分割线
        Path bluePath_bg = new Path();
        // Blue outline runs from the bottom-left corner up to the tip near x=20 units and back
        // along the top edge, one slice height (c) above the bottom edge. The path is left open;
        // filling closes it implicitly.
        bluePath_bg.moveTo(0, h);
        bluePath_bg.lineTo(19 * offsetX, h - 19 * offsetSingle);
        bluePath_bg.lineTo(20 * offsetX, h - 20 * offsetSingle - c / 7);
        bluePath_bg.lineTo(17 * offsetX, h - 17 * offsetSingle - c);
        bluePath_bg.lineTo(0, h - c);

        Path redPath_bg = new Path();
        // Red outline is the point mirror of the blue one: every x is taken from w and every y
        // from 0 instead of h.
        redPath_bg.moveTo(w, 0);
        redPath_bg.lineTo(w - 19 * offsetX, 19 * offsetSingle);
        redPath_bg.lineTo(w - 20 * offsetX, 20 * offsetSingle + c / 7);
        redPath_bg.lineTo(w - 17 * offsetX, 17 * offsetSingle + c);
        redPath_bg.lineTo(w, c);


        // First pass fills both outlines in white, so slices not yet reached by progress show as
        // white background.
        canvas.drawPath(bluePath_bg, mPaint);
        canvas.drawPath(redPath_bg, mPaint);

        // level_blue is the right-hand edge, in slice widths, of the current slice. It starts at
        // the tip (20) and moves one slice left per iteration, so slice i spans x from (19-i) to
        // (20-i) units.
        int level_blue = 20;
        for (int i = 0; i < blueProgress; i++) {
            blueRedPath.reset();
            mPaint.setColor(getResources().getColor(resIds_blue[i]));
            // The first three slices taper toward the tip, with top edges at c/7 to c/2, c/2 to
            // 0.75c, and 0.75c to c above the bottom edge. From slice 3 onward the height is the
            // full c.
            if (i == 0) {
                blueRedPath.moveTo((level_blue - 1) * offsetX, h - ((level_blue - 1) * offsetSingle + c / 2));
                blueRedPath.lineTo(level_blue * offsetX, h - (level_blue * offsetSingle + c / 7));
                blueRedPath.lineTo((level_blue - 1) * offsetX, h - (level_blue - 1) * offsetSingle);
            } else if (i == 1) {
                blueRedPath.moveTo((level_blue - 1) * offsetX, h - ((level_blue - 1) * offsetSingle + (float) (c * 0.75)));
                blueRedPath.lineTo((level_blue) * offsetX, h - (level_blue * offsetSingle + c / 2));
                blueRedPath.lineTo((level_blue) * offsetX, h - (level_blue * offsetSingle));
                blueRedPath.lineTo((level_blue - 1) * offsetX, h - (level_blue - 1) * offsetSingle);
            } else if (i == 2) {
                blueRedPath.moveTo((level_blue - 1) * offsetX, h - ((level_blue - 1) * offsetSingle + c));
                blueRedPath.lineTo((level_blue) * offsetX, h - (level_blue * offsetSingle + (float) (c * 0.75)));
                blueRedPath.lineTo((level_blue) * offsetX, h - (level_blue * offsetSingle));
                blueRedPath.lineTo((level_blue - 1) * offsetX, h - (level_blue - 1) * offsetSingle);
            } else {
                // Full-height quad. In the example, slice 3 runs from (320,120) to (340,115) down
                // to (340,315) and back to (320,320).
                blueRedPath.moveTo((level_blue - 1) * offsetX, h - ((level_blue - 1) * offsetSingle + c));
                blueRedPath.lineTo((level_blue) * offsetX, h - (level_blue * offsetSingle + c));
                blueRedPath.lineTo((level_blue) * offsetX, h - (level_blue * offsetSingle));
                blueRedPath.lineTo((level_blue - 1) * offsetX, h - (level_blue - 1) * offsetSingle);
            }
            canvas.drawPath(blueRedPath, mPaint);
            level_blue--;
        }


        // level_red plays the same role mirrored from the right edge, so red slice i spans x from
        // w-(20-i) to w-(19-i) units. With offsetY equal to 20 steps, the top edge at that
        // position is level*offsetSingle, which mirrors the blue bottom edge.
        int level_red = 20;
        for (int i = 0; i < redProgress; i++) {
            blueRedPath.reset();
            mPaint.setColor(getResources().getColor(resIds_red[i]));
            if (i == 0) {
                // The red tip slice is a closed triangle; the later quads rely on fill closing
                // them.
                blueRedPath.moveTo(w - (level_red * offsetX), offsetY - i * offsetSingle + c / 7);
                blueRedPath.lineTo(w - ((level_red - 1) * offsetX), offsetY - (i + 1) * offsetSingle);
                blueRedPath.lineTo(w - ((level_red - 1) * offsetX), offsetY - (i + 1) * offsetSingle + c / 2);
                blueRedPath.close();
            } else if (i == 1) {
                blueRedPath.moveTo(w - (level_red * offsetX), offsetY - i * offsetSingle);
                blueRedPath.lineTo(w - ((level_red - 1) * offsetX), offsetY - (i + 1) * offsetSingle);
                blueRedPath.lineTo(w - ((level_red - 1) * offsetX), offsetY - (i + 1) * offsetSingle + (float) (c * 0.75));
                blueRedPath.lineTo(w - (level_red * offsetX), offsetY - i * offsetSingle + c / 2);
            } else if (i == 2) {
                blueRedPath.moveTo(w - (level_red * offsetX), offsetY - i * offsetSingle);
                blueRedPath.lineTo(w - ((level_red - 1) * offsetX), offsetY - (i + 1) * offsetSingle);
                blueRedPath.lineTo(w - ((level_red - 1) * offsetX), offsetY - (i + 1) * offsetSingle + c);
                blueRedPath.lineTo(w - (level_red * offsetX), offsetY - i * offsetSingle + (float) (c * 0.75));
            } else {
                blueRedPath.moveTo(w - (level_red * offsetX), offsetY - i * offsetSingle);
                blueRedPath.lineTo(w - ((level_red - 1) * offsetX), offsetY - (i + 1) * offsetSingle);
                blueRedPath.lineTo(w - ((level_red - 1) * offsetX), offsetY - (i + 1) * offsetSingle + c);
                blueRedPath.lineTo(w - (level_red * offsetX), offsetY - i * offsetSingle + c);
            }
            canvas.drawPath(blueRedPath, mPaint);
            level_red--;
        }

        // Stroking the same outlines last draws an 8px white border over the slice edges, which
        // the fill passes alone would not give.
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(bluePath_bg, mPaint);
        canvas.drawPath(redPath_bg, mPaint);
    }

    /**
     * Only logs; the size comes entirely from View's default measuring, so the layout must supply
     * the dimensions.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.e(TAG, "onMeasure: ");
    }
}
