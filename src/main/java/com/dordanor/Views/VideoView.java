/*
 * Plays one video from a URI with ExoPlayer on top of a preview view and fades the video in once
 * playback is really running. The player view starts transparent. setup builds a new player,
 * replacing any old one, and its listener waits for the ready state with play-when-ready set. It
 * then fades the video in after mStartDelay, hides the preview and runs the start callback.
 * teardown releases the player and restores the preview, so a later setup starts fresh. Both
 * children are always sized and placed to fill this view.
 */
package com.dordanor.Views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.dordanor.Application;
import com.dordanor.Utilities.Promise;
import com.dordanor.base.R;

public class VideoView extends BaseLayout {

	private Runnable mEndRunnable;
	private Runnable mStartRunnable;
	private PlayerView mPlayerView;
	private SimpleExoPlayer mPlayer;
	private DrawableView mPreviewView;
	private long mStartDelay = 0;
	private boolean mIsPlaying;

	public VideoView(Context context , AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		mPreviewView = new DrawableView(context);
		// The preview is added before the inflated layout, so the player view is drawn on top of
		// it.
		addView(mPreviewView);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.video_view, this);

		mPlayerView = findViewById(R.id.video_view);
		mPlayerView.setUseController(false);
		mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
		// Starting transparent is what the listener checks to detect the first ready state after
		// setup or teardown.
		mPlayerView.setAlpha(0.0f);
	}

	public VideoView(Context context) {
		this(context, null);
	}

	public VideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public void setup(Uri source, boolean loop) {


		// Create a default TrackSelector
		BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
		TrackSelector trackSelector = new DefaultTrackSelector(getContext(), videoTrackSelectionFactory);

		// Create a default LoadControl
		LoadControl loadControl = new DefaultLoadControl();

		// An existing player is released before a new one is built, so one view never holds two
		// players.
		if(mPlayer != null){
			teardown();
		}

		// Create the player
		mPlayer = new SimpleExoPlayer.Builder(getContext()).setTrackSelector(trackSelector).setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();

		mPlayer.addListener(new Player.EventListener() {

			@Override
			public void onLoadingChanged(boolean isLoading) {

			}

			@Override
			public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

			}

			@Override
			public void onRepeatModeChanged(int repeatMode) {

			}

			@Override
			public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
			}

			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				// Raised when the value returned from either getPlayWhenReady or getPlaybackState changes. The listener
				// may raise multiple onPlayerStateChanged events in a single step if both values have changed.

				if (playbackState == Player.STATE_READY && mPlayer.getPlayWhenReady() && mPlayerView.getAlpha() == 0.0f) {
					mIsPlaying = true;
					// The fade and the delayed task below use the same delay, so the preview hides
					// when the video starts to appear; with a delay of 300 ms both happen 300 ms
					// after the ready state.
					mPlayerView.animate().alpha(1).setStartDelay(mStartDelay);
					Promise.runLater(mStartDelay, new Runnable() {
						@Override
						public void run() {
							mPreviewView.setVisibility(GONE);
							if (mStartRunnable != null) {
								mStartRunnable.run();
							}
						}
					});
				}

				// With a looping source the player keeps repeating the clip, so this only fires
				// for sources set up with loop false.
				if (playbackState == Player.STATE_ENDED && mEndRunnable != null) {
					mEndRunnable.run();
				}
			}

			@Override
			public void onPlayerError(ExoPlaybackException error) {
				Log.e("dana", "ExoPlayer error: " + error.getMessage());
			}
		});

		mPlayerView.setPlayer(mPlayer);

		// Produces DataSource instances through which media data is loaded.
		DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), Application.get().getUnLocalizedName()));
		// This is the MediaSource representing the media to be played.
		ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
		MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(source);

		if(loop){
			videoSource = new LoopingMediaSource(videoSource);
		}

		// Prepare the player with the source.
		mPlayer.prepare(videoSource);
	}

	public void teardown() {
		// The player is released before being cleared from the view and the field.
		mPlayer.stop();
		mPlayer.release();
		mPlayerView.setPlayer(null);
		mPlayer = null;
		mPlayerView.animate().cancel();
		// Resetting alpha to 0 lets the next setup's ready state run the fade-in and start
		// callback again.
		mPlayerView.setAlpha(0.0f);
		mPreviewView.setVisibility(VISIBLE);
		mIsPlaying = false;
	}

	public void pause() {
		if(mPlayer != null){
			mPlayer.setPlayWhenReady(false);
		}
		// Clears the flag so a start runnable set during the pause is not run at once.
		mIsPlaying = false;
	}

	public void resume() {
		if(mPlayer != null){
			mPlayer.setPlayWhenReady(true);
			if(mPlayer.getPlaybackState() == Player.STATE_READY){
				// Only fades in at once if the player is already ready; otherwise the listener
				// fades it in when the ready state arrives.
				mPlayerView.animate().alpha(1);
			}
		}
	}

	public void seekTo(long ms) {
		mPlayer.seekTo(ms);
	}

	public boolean isPlaying(){
		if(mPlayer == null){
			return false;
		}
		else {
			// Reports play-when-ready, not mIsPlaying, so it returns true while buffering after
			// resume().
			return mPlayer.getPlayWhenReady();
		}
	}

	public long getStartDelay() {
		return mStartDelay;
	}

	public void setStartDelay(long val) {
		mStartDelay = val;
	}

	public DrawableView getPreviewView() {
		return mPreviewView;
	}

	public Runnable getStartRunnable() {
		return mStartRunnable;
	}

	public void setEndRunnable(Runnable runnable) {
		mEndRunnable = runnable;
	}

	public void setStartRunnable(Runnable runnable) {
		if(mStartRunnable != runnable){
			mStartRunnable = runnable;
			// A runnable set after playback has started is run at once, so late callers still get
			// the start event; setting the same runnable again does nothing.
			if(mIsPlaying && mStartRunnable != null) {
				mStartRunnable.run();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		final int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);

		// Both children are forced to exactly this view's measured size, whatever size
		// BaseLayout's own measuring settles on.
		mPlayerView.measure(width, height);
		mPreviewView.measure(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = getWidth();
		final int height = getHeight();
		mPlayerView.layout(0, 0, width, height);
		mPreviewView.layout(0, 0, width, height);
	}

	public void setResizeMode(int mode) {
		// Takes an AspectRatioFrameLayout resize mode; the constructor's default is fixed width.
		mPlayerView.setResizeMode(mode);
	}

}
