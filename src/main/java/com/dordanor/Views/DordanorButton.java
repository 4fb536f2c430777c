/*
 * A Label styled as an action button. The constructor applies the H5 style unless the XML already
 * named one, reads bgColor (0 when absent) and hands it to StyleGuide.styleAsActionButton.
 * Measuring narrows the horizontal padding until the text fits on one line or the padding nears a
 * dimension floor.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.dordanor.base.R;

public class DordanorButton extends Label {


    public DordanorButton(final Context context)
    {
        this(context, null);
    }

    public DordanorButton(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public DordanorButton(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);


        if(! hasStyleInXml)
        {
            setStyle(StyleGuide.Style.H5);
        }

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,R.styleable.DordanorButton,defStyle,0);
        int color = 0;
        try
        {
            color = a.getColor(R.styleable.DordanorButton_bgColor, 0);
        }
        finally
        {
            a.recycle();
        }
        StyleGuide.styleAsActionButton(this, color);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
        {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            // A zero width under an AT_MOST or EXACTLY spec skips the narrowing, since no padding
            // would let the text fit.
            if (measuredWidth == 0)
            {
                return;
            }
        }
        // measure() re-enters this method, so the shrink repeats each pass; e.g. padding 30 and
        // floor 12 give 25, 20, 15, then 10 is not above 12 and it stops.
        if (getLineCount() > 1)
        {
            // shrink the horizontal padding and measure again
            int padding = getPaddingStart();
            padding -= 5;
            if (padding > getContext().getResources().getDimension(R.dimen.min_text_horizontal_padding))
            {
                // Left and right both take the reduced start padding.
                setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
                measure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
