/*
 * Extends VideoView so that one optional listener hears of playback changes: start and resume
 * report a resume, and pause reports a pause. Completion is reported through an
 * OnCompletionListener that is installed each time a listener is set.
 */
package com.dordanor.Views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

public class DordanorVideoView extends VideoView {

    private MediaPlaybackListener mediaPlaybackListener;

    public interface MediaPlaybackListener {
        void onVideoResume();
        void onVideoPause();
        void onVideoCompletion();
    }

    public DordanorVideoView(Context context) {
        super(context);
    }

    public DordanorVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DordanorVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DordanorVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void start() {
        super.start();

        // The listener runs only after the superclass call returns, so it sees the new playback
        // state.
        if (mediaPlaybackListener != null) {
            mediaPlaybackListener.onVideoResume();
        }
    }

    @Override
    public void resume() {
        super.resume();

        if (mediaPlaybackListener != null) {
            mediaPlaybackListener.onVideoResume();
        }
    }

    @Override
    public void pause() {
        super.pause();

        if (mediaPlaybackListener != null) {
            mediaPlaybackListener.onVideoPause();
        }
    }

    public void setMediaPlaybackListener(MediaPlaybackListener mediaPlaybackListener) {
        this.mediaPlaybackListener = mediaPlaybackListener;

        // Replaces any completion listener set earlier on this view.
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // This name is the captured parameter, not the field, so completion goes to the
                // listener passed in this call, and passing null installs a handler that does
                // nothing.
                if (mediaPlaybackListener != null) {
                    mediaPlaybackListener.onVideoCompletion();
                }
            }
        });
    }
}
