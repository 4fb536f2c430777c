package com.dordanor.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dordanor.Utilities.IconFactory;

/**
 * Cloud backup state of an album as a small icon: nothing (None), a grey cloud that opens the
 * subscription when tapped (NotRegistered), the sync arrows (InProgress) or a coloured cloud
 * (Finished).
 */
public class SyncIndicator extends DrawableView {

    public enum State {
        None, NotRegistered, InProgress, Finished
    }

    public interface SubscribeCallback {
        void onSubscribe();
    }

    private State mState = State.None;
    private SubscribeCallback mSubscribeCallback;

    public SyncIndicator(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mState == State.NotRegistered && mSubscribeCallback != null) {
                    mSubscribeCallback.onSubscribe();
                }
            }
        });
        // Only the NotRegistered state takes taps.
        setClickable(false);
    }

    public void setSubscribeCallback(SubscribeCallback callback) {
        mSubscribeCallback = callback;
    }

    public void setState(State state) {
        setState(state, false);
    }

    /**
     * An unchanged state is ignored, so polling callers do not restart the fade.
     */
    public void setState(State state, boolean animated) {
        if (state == mState) {
            return;
        }
        mState = state;
        setClickable(state == State.NotRegistered);

        Drawable icon = null;
        if (state == State.NotRegistered) {
            icon = IconFactory.getIconDrawable("main/cloud_backup", StyleGuide.COLOR.TEXT_SECONDARY);
        } else if (state == State.InProgress) {
            icon = IconFactory.getIconDrawable("main/sync", StyleGuide.COLOR.PRIMARY);
        } else if (state == State.Finished) {
            icon = IconFactory.getIconDrawable("main/cloud_backup", StyleGuide.COLOR.PRIMARY);
        }
        setDrawable(icon, animated);
        requestLayout();
    }
}
