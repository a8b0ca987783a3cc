/*
 * Stand-in for NumberPickerView (cn.carbswang.android.numberpickerview.library), which no registry serves
 * for the support library: written from its callers. A vertical wheel that shows its displayed values for
 * the indexes min..max (the selected one in the middle, its neighbours above and below); the user drags
 * it or taps a neighbour to pick, and a changed pick is reported to the OnValueChangeListener.
 * setMaxValue/setMinValue throw when the range holds more indexes than the displayed values, and setValue
 * throws outside min..max.
 */
package cn.carbswang.android.numberpickerview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class NumberPickerView extends View {

    public interface OnValueChangeListener {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }

    private static final int SHOWN_COUNT = 3;
    private static final int SELECTED_COLOR = 0xFF2F8FD8;
    private static final int NORMAL_COLOR = 0xFF9E9E9E;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mSelectedTextSize;
    private final float mNormalTextSize;
    private final int mTouchSlop;
    private String[] mDisplayedValues;
    private int mMinValue = 0;
    private int mMaxValue = 0;
    private int mValue = 0;
    private OnValueChangeListener mListener;

    private float mDownY;
    private int mDownValue;
    private boolean mDragging;

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSelectedTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        mNormalTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDisplayedValues(String[] displayedValues) {
        checkRange(mMinValue, mMaxValue, displayedValues);
        mDisplayedValues = displayedValues;
        requestLayout();
        postInvalidate();
    }

    public void setMaxValue(int maxValue) {
        checkRange(mMinValue, maxValue, mDisplayedValues);
        mMaxValue = maxValue;
        mValue = Math.min(mValue, maxValue);
        postInvalidate();
    }

    public void setMinValue(int minValue) {
        checkRange(minValue, mMaxValue, mDisplayedValues);
        mMinValue = minValue;
        mValue = Math.max(mValue, minValue);
        postInvalidate();
    }

    public void setValue(int value) {
        if (value < mMinValue || value > mMaxValue) {
            throw new IllegalArgumentException("value " + value + " is outside " + mMinValue + ".." + mMaxValue);
        }
        mValue = value;
        postInvalidate();
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    public void setContentTextTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
        requestLayout();
        postInvalidate();
    }

    private static void checkRange(int min, int max, String[] values) {
        if (max < min) {
            throw new IllegalArgumentException("maxValue " + max + " is below minValue " + min);
        }
        if (values != null && max - min + 1 > values.length) {
            throw new IllegalArgumentException("range " + min + ".." + max + " needs " + (max - min + 1)
                    + " displayed values, got " + values.length);
        }
    }

    private String textAt(int value) {
        return mDisplayedValues == null ? String.valueOf(value) : mDisplayedValues[value - mMinValue];
    }

    private float rowHeight() {
        return getHeight() > 0 ? getHeight() / (float) SHOWN_COUNT : mSelectedTextSize * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mPaint.setTextSize(mSelectedTextSize);
        float widest = mPaint.measureText("0000");
        if (mDisplayedValues != null) {
            for (String value : mDisplayedValues) {
                widest = Math.max(widest, mPaint.measureText(value == null ? "" : value));
            }
        }
        int width = (int) widest + getPaddingLeft() + getPaddingRight();
        int height = (int) (mSelectedTextSize * 2 * SHOWN_COUNT) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float row = rowHeight();
        float centerX = getWidth() / 2f;
        for (int i = 0; i < SHOWN_COUNT; i++) {
            int value = mValue + i - SHOWN_COUNT / 2;
            if (value < mMinValue || value > mMaxValue) {
                continue;
            }
            boolean selected = value == mValue;
            mPaint.setTextSize(selected ? mSelectedTextSize : mNormalTextSize);
            mPaint.setColor(selected ? SELECTED_COLOR : NORMAL_COLOR);
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            float baseline = row * i + row / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(textAt(value), centerX, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDownValue = mValue;
                mDragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mDownY;
                if (Math.abs(dy) > mTouchSlop) {
                    mDragging = true;
                }
                // A drag moves the pick by whole rows as the finger moves and stops where the
                // finger lifts. This stub has no fling and no settling scroll, unlike the
                // library's picker, which scrolls smoothly and flings.
                if (mDragging) {
                    // Dragging down brings the lower indexes into the middle row.
                    mValue = clamp(mDownValue - Math.round(dy / rowHeight()));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    // A tap on the upper row picks the previous index, on the lower row the next.
                    float row = rowHeight();
                    if (event.getY() < row) {
                        mValue = clamp(mValue - 1);
                    } else if (event.getY() > row * (SHOWN_COUNT - 1)) {
                        mValue = clamp(mValue + 1);
                    }
                    invalidate();
                }
                notifyIfChanged();
                return true;
            case MotionEvent.ACTION_CANCEL:
                notifyIfChanged();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private int clamp(int value) {
        return Math.max(mMinValue, Math.min(mMaxValue, value));
    }

    private void notifyIfChanged() {
        if (mValue != mDownValue && mListener != null) {
            mListener.onValueChange(this, mDownValue, mValue);
        }
        mDownValue = mValue;
    }
}
