/*
 * Extends Label with helpers that read and recolor the fill of the background. The background must
 * be a RippleDrawable whose first layer is a ShapeDrawable, and the color is stored in that
 * shape's Paint.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;

public class ActionButton extends Label {

    public ActionButton(Context context) {
        this(context, null);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
    }

    public void setEffectiveBackgroundColor(@ColorInt int color) {
        // Both casts throw ClassCastException if the background has been replaced by a different
        // drawable type.
        RippleDrawable drawable = (RippleDrawable) getBackground();
        ShapeDrawable shape = (ShapeDrawable) drawable.getDrawable(0);
        shape.getPaint().setColor(color);
        // The shape, then the ripple, then the view are invalidated so that the new paint color
        // appears on the next draw.
        shape.invalidateSelf();
        drawable.invalidateSelf();

        invalidate();
    }

    @ColorInt
    public int getBackgroundColor() {
        RippleDrawable drawable = (RippleDrawable) getBackground();
        ShapeDrawable shape = (ShapeDrawable) drawable.getDrawable(0);
        return shape.getPaint().getColor();
    }
}
