/*
 * A TextView that renders text only through StyleGuide styles: each setText wraps the text in a
 * Spannable and passes it to the current Style's apply with either an explicit color or the
 * style's default color. The constructor resolves XML style and textColor names by reflection
 * against StyleGuide.Style and StyleGuide.COLOR. Style or color changes rebuild or recolor the
 * spans, and setTextSize throws. With END ellipsizing, the measure pass cuts the text itself and
 * keeps the full text so setEllipsize(null) can restore it.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.dordanor.base.R;

import java.lang.reflect.Field;

public class Label extends androidx.appcompat.widget.AppCompatTextView {

    private int mColor;

    private StyleGuide.Style mStyle;

    /**
     * True only after an XML style name resolved; DordanorButton checks it so its default style
     * does not replace the XML one.
     */
    protected boolean hasStyleInXml = false;

    /**
     * Marks an explicit color, since mColor starts at 0 whether or not one was set.
     */
    private boolean mHasColor = false;

    /**
     * The text before the last cut and the exact string that cut produced, letting a later cut
     * tell its own output from newly set text.
     */
    private CharSequence mFullText = null;
    private String mEllipsizedText = null;


    public Label(final Context context)
    {
        this(context, null);
    }
    
    public Label(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public Label(Context context, AttributeSet attrs,
                 int defStyle) {
        super(context, attrs, defStyle);
        setStyle(null);

        setHorizontalFadingEdgeEnabled(true);
        if(StyleGuide.isRTLLanguage() == true && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            setHorizontalFadingEdgeEnabled(false);
        }

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,R.styleable.Label,defStyle,0);
        try
        {
            final String atColor = a.getString(R.styleable.Label_textColor);
            final String atStyle = a.getString(R.styleable.Label_style);
            if (atStyle != null)
            {
                // Names are upper-cased to match the static field, e.g. "h5" resolves to Style.H5;
                // an unknown name logs a warning and leaves REGULAR.
                final String upperStyle = atStyle.toUpperCase();
                try
                {
                    Field style = StyleGuide.Style.class.getField(upperStyle);
                    setStyle((StyleGuide.Style)style.get(null));
                    hasStyleInXml = true;
                }
                catch (Exception e)
                {
                    Log.w("Label","Unable to set style " + e.getMessage());

                }
            }

            if (atColor != null)
            {
                try
                {
                    // The same lookup on StyleGuide.COLOR, read as an int, e.g. "text_body" gives
                    // COLOR.TEXT_BODY.
                    setColor(StyleGuide.COLOR.class.getField(atColor.toUpperCase()).getInt(null));
                }
                catch(Exception e)
                {
                    // ignore unknown color names
                }
            }
        }
        finally
        {
            a.recycle();
        }



    }


    public StyleGuide.Style getStyle()
    {
        return mStyle;
    }

    public void setStyle(StyleGuide.Style style)
    {
        if (style == null)
            style = StyleGuide.Style.REGULAR;
        // Setting the same style again does nothing; a change reruns setText so the spans use the
        // new style.
        if (mStyle != style)
        {
            mStyle = style;
            setText(getText()); // Recreate text span
        }
    }


    public int getColor()
    {
        return mColor;
    }

    public void setColor(int color)
    {
        // Since mColor starts at 0, setColor(0) on a fresh label changes nothing and leaves
        // mHasColor false. With existing spans each is recolored in place; otherwise the text is
        // rebuilt.
        if (mColor != color)
        {
            mColor = color;
            mHasColor = true;
            StyleGuide.CustomTypefaceSpan[] customSpans = getCustomSpans();
            if (customSpans != null)
            {
                for (StyleGuide.CustomTypefaceSpan customSpan : customSpans)
                {
                    customSpan.setColor(mColor);
                }
                invalidate(); // Redraw
            }
            else
            {
                setText(getText()); // Recreate text span
            }
        }
    }


    private StyleGuide.CustomTypefaceSpan[] getCustomSpans()
    {
        StyleGuide.CustomTypefaceSpan[] spans = null;
        CharSequence text = getText();
        // Returns null rather than an empty array, and setColor uses that to choose a rebuild.
        if (text != null && text instanceof Spanned)
        {
            Spanned spanned = (Spanned)text;
            spans = spanned.getSpans(0, spanned.length(), StyleGuide.CustomTypefaceSpan.class);
            if (spans == null || spans.length == 0)
                spans = null;
        }
        return spans;
    }


    @Override
    public void setTextSize(float size)
    {
        // Size comes only from the style; this one-argument overload always throws.
        throw new RuntimeException("Must not set label's size. Apply the correct style instead.");
    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        Spannable spannable = null;
        // Null or empty text reaches the style's apply as null; other text is wrapped unless it is
        // already Spannable, in which case that object is passed on.
        if (text != null && text.length() > 0)
        {
            if (text instanceof Spannable)
                spannable = (Spannable)text;
            else
                spannable = new SpannableString(text);
        }

        // mStyle can still be null if setText runs inside the superclass constructor, before this
        // constructor's setStyle call.
        if(mStyle == null)
        {
            mStyle = StyleGuide.Style.REGULAR;            
        }

        spannable = mStyle.apply(spannable, mHasColor ? getColor() : mStyle.defaultColor());
        // Stored as SPANNABLE whatever type was requested, so setColor can find and recolor the
        // spans later.
        super.setText(spannable, BufferType.SPANNABLE);
    }

    /**
     * Only drops the flag; the current spans keep their color until the next setText uses the
     * style default.
     */
    public void clearColor()
    {
        mHasColor = false;
    }


    public void ellipsize()
    {
        int len = getMaxLines();
        if( getLineCount() > len)
        {
            // Example: maxLines 2 and the second line ends at index 80: characters 0 to 76 are
            // kept and "..." is added, 80 in total; Math.max covers an end under 3.
            len  = getLayout().getLineVisibleEnd(len-1);
            // Text that this method cut keeps the saved full text; any other text is new.
            if (mFullText == null || !getText().toString().equals(mEllipsizedText))
                mFullText = getText();
            setText(getText().subSequence(0, Math.max(0, len-3)) + "...");
            mEllipsizedText = getText().toString();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after measuring so the line count reflects the current width; the setText inside
        // ellipsize triggers another layout.
        if (getEllipsize() == TextUtils.TruncateAt.END)
        {
            ellipsize();
        }
    }
    @Override
    public void setEllipsize(TextUtils.TruncateAt where)
    {
        if (where == null && mFullText != null)
        {
            setText(mFullText);
            mFullText = null;
        }
        super.setEllipsize(where);
    }

}
