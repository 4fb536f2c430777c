/*
 * A PngAnimation whose init installs the butterfly sprite as its image before PngAnimation's own
 * init runs, so that setup works on this sprite.
 */
package com.dordanor.Views;

import android.content.Context;
import android.util.AttributeSet;

import com.dordanor.base.R;

public class LoadingButterfly extends PngAnimation {



    public LoadingButterfly(Context context) {
        super(context);
    }

    public LoadingButterfly(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingButterfly(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void init()
    {
        setImageDrawable(getContext().getDrawable(R.drawable.butterfly_sprite));
        super.init();
    }
}
