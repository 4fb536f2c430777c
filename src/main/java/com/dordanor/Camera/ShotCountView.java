/*
 * Lays out a vertical column of labels for a shot counter, showing three label slots at a time.
 * Two extra labels sit just outside the view, one slot above the top edge and one below the bottom
 * edge. The offset setter records the change and asks for new texts only when the whole part of
 * the offset changes.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.dordanor.Views.Label;
import com.dordanor.Views.UIUtils;

public class ShotCountView extends ViewGroup {
    private static final int VISIBLE_LABELS_COUNT = 3;

    /**
     * Three visible slots plus one spare label above and one below.
     */
    private Label[] mLabels = new Label[VISIBLE_LABELS_COUNT + 2];
    private float mOffset = 0;
    private float mOffsetDelta = 0;

    public ShotCountView(Context context) {
        this(context, null);
    }

    public ShotCountView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShotCountView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ShotCountView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        for (int i = 0; i < mLabels.length; i++) {
            Label label = new Label(context);
            mLabels[i] = label;
            addView(label);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w, h;
        w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST);
        // Each label may use at most a third of this view's height, one visible slot.
        h = MeasureSpec.makeMeasureSpec(getMeasuredHeight() / VISIBLE_LABELS_COUNT, MeasureSpec.AT_MOST);
        for (int i = 0; i < mLabels.length; i++) {
            mLabels[i].measure(w, h);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getWidth();
        int h = getHeight();

        int labelHeight = Math.round(h / (float)VISIBLE_LABELS_COUNT);

        // Rows start one slot above the top, e.g. h=300 gives labelHeight 100 and label tops at
        // -100, 0, 100, 200 and 300.
        int y0 = -labelHeight;

        for (int i = 0; i < mLabels.length; i++) {
            int l0 = y0 + labelHeight * i;
            Label label = mLabels[i];
            // Each label is centred horizontally within its slot, using its own measured height.
            UIUtils.layoutCenterInRect(0, l0, w, l0 + label.getMeasuredHeight(), label);
        }
    }

    public float getOffset() {
        return mOffset;
    }

    public void setOffset(float offset) {
        if (mOffset != offset) {
            mOffsetDelta = offset - mOffset;
            // Texts are refreshed only when the offset crosses a whole number, e.g. 1.8 to 2.1;
            // going from 1.2 to 1.7 only moves positions.
            boolean isIntOffsetDiff = Math.floor(offset) != Math.floor(mOffset);
            mOffset = offset;
            if (isIntOffsetDiff) {
                updateTexts();
            }
            updatePositions();
        }
    }

    private void updateTexts() {
    }

    private void updatePositions() {
    }
}
