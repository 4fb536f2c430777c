package com.dordanor.Views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Field for a numeric PIN code: digits only, centred in large monospaced type. The memo finds it
 * by its tag and reads the code as the field's text.
 */
public class PinCodeView extends AppCompatEditText {

    public PinCodeView(Context context) {
        this(context, null);
    }

    public PinCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(BorderDrawable.create(context, -1, StyleGuide.COLOR.SEPARATOR, 32));
        setSingleLine();
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setTypeface(Typeface.MONOSPACE);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        setTextColor(StyleGuide.COLOR.TEXT_ACCENT);
        setGravity(Gravity.CENTER);
    }
}
