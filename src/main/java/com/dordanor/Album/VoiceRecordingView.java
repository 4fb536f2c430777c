/*
 * Runs a small state machine in mState. Taps on the button or the delete label, Back and detaching
 * from the window move it between Off, Recording, Playing and Syncing. setState redraws the button
 * and restarts mTick, which refreshes the status text every 250 ms while recording or playing,
 * timed from mStartTime, which both modes share. A take goes to a new file and reaches the model
 * only when it is stopped and long enough; a saved take or a deletion ends in
 * notifyRecordingChanged. Until setModel runs, mData and mAlbumPath are null, so there is nothing
 * to play and startRecording returns at once.
 */
package com.dordanor.Album;

import android.Manifest;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.dd.plist.NSDictionary;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Core.FileUtils;
import com.dordanor.PermissionsRequester;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.Locale;

/**
 * The album's voice note: one round button records a note when there is none, plays it when there
 * is one, and stops either. The note is an .m4a file in the album folder; the model (the album's
 * metadata) gets AudioFile (its name), AudioLength (seconds) and AudioTimestamp (seconds since
 * 2001). The caller saves the model. A note whose file is not on this device yet is downloaded
 * first.
 */
public class VoiceRecordingView extends LinearLayout {

    /**
     * Syncing means the note's file is being downloaded; taps on the button are ignored then.
     */
    public enum State {
        Off,
        Recording,
        Playing,
        Syncing
    }

    public interface VoiceRecordingCallback {
        void onRecordingChanged();
    }

    private static final int BUTTON_SIZE_DP = 72;
    /**
     * How often the status text is refreshed while recording or playing.
     */
    private static final long TICK_MS = 250;
    // Shorter takes are treated as accidental taps and dropped.
    private static final long MIN_RECORDING_MS = 1000;

    private final BaseActivity mActivity;
    private final boolean mReadOnly;
    /**
     * Draws the round button. Each state change tells it whether a note exists and which state to
     * show.
     */
    private final VoiceRecordingBgDrawable mButtonDrawable;
    private final DrawableView mButton;
    private final Label mStatusLabel;
    private final Label mDeleteLabel;

    private File mAlbumPath;
    private NSDictionary mData;
    private VoiceRecordingCallback mCallback;
    /**
     * Starts Off; only setState changes it.
     */
    private State mState = State.Off;

    private MediaRecorder mRecorder;
    /**
     * The file of the take in progress. It reaches the model only if stopRecording keeps the take.
     */
    private File mRecordingFile;
    private MediaPlayer mPlayer;
    /**
     * Start of the current recording or playback, from elapsedRealtime, so wall-clock changes do
     * not affect the shown time.
     */
    private long mStartTime;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            updateTexts();
            // Rescheduling only in the two timed states ends the loop after one last update once
            // the state turns Off or Syncing.
            if (mState == State.Recording || mState == State.Playing) {
                postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * A read-only view only plays the note.
     */
    public VoiceRecordingView(BaseActivity activity, boolean readOnly) {
        super(activity);
        mActivity = activity;
        mReadOnly = readOnly;

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        mButtonDrawable = new VoiceRecordingBgDrawable(activity);
        mButton = new DrawableView(activity);
        mButton.setScaleType(UIUtils.ScaleType.AspectFit);
        mButton.setDrawable(mButtonDrawable);
        // 72 dp converted to pixels, for the square button.
        int size = UIUtils.dpToPxi(BUTTON_SIZE_DP, activity);
        mButton.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonTapped();
            }
        });
        addView(mButton);

        mStatusLabel = new Label(activity);
        mStatusLabel.setGravity(Gravity.CENTER);
        mStatusLabel.setColor(StyleGuide.COLOR.TEXT_BODY);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = UIUtils.dpToPxi(10, activity);
        mStatusLabel.setLayoutParams(params);
        addView(mStatusLabel);

        mDeleteLabel = new Label(activity);
        mDeleteLabel.setGravity(Gravity.CENTER);
        mDeleteLabel.setStyle(StyleGuide.Style.REMARK);
        mDeleteLabel.setColor(StyleGuide.COLOR.PRIMARY);
        mDeleteLabel.setText(StringsLocalizer.Localize("Delete voice note"));
        int padding = UIUtils.dpToPxi(10, activity);
        mDeleteLabel.setPadding(padding, padding, padding, padding);
        // Shown only when deleting is allowed; see updateTexts.
        mDeleteLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteRecording();
            }
        });
        addView(mDeleteLabel);
    }

    /**
     * albumPath is the folder the note is stored in; data is edited in place.
     */
    public void setModel(File albumPath, NSDictionary data) {
        mAlbumPath = albumPath;
        mData = data;
        refreshContent();
    }

    public void setCallback(VoiceRecordingCallback callback) {
        mCallback = callback;
    }

    public State getState() {
        return mState;
    }

    /**
     * Shows the model as it is now, and starts downloading a note whose file is missing.
     */
    public void refreshContent() {
        // Runs only while Off, so a refresh never interrupts a recording or playback and never
        // queues a second download while Syncing. E.g. a note synced from another device has
        // AudioFile in the model but no file here yet.
        if (mState == State.Off && hasRecording() && !getAudioFile().exists()) {
            downloadRecording();
        }
        mButtonDrawable.setHasAudio(hasRecording());
        mButtonDrawable.setIndicatorState(mState, true);
        updateTexts();
    }

    /**
     * Back first stops a recording (keeping it) or the playback; it returns true when it did.
     */
    public boolean onBackPressed() {
        if (mState == State.Recording) {
            stopRecording();
            return true;
        }
        if (mState == State.Playing) {
            stopPlaying();
            return true;
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The details screen rebuilds its memo, and so this view, after every edit.
        onBackPressed();
        super.onDetachedFromWindow();
    }

    private boolean hasRecording() {
        // Needs both the flag checked by Album.hasAudio and a file name; a model missing either
        // counts as having no note.
        return mData != null && Album.hasAudio(mData) && mData.containsKey(MetadataUtils.KEY_AUDIO_FILE);
    }

    private File getAudioFile() {
        // Call only when hasRecording() is true, since this reads the file name from mData with no
        // null check.
        return new File(mAlbumPath, mData.get(MetadataUtils.KEY_AUDIO_FILE).toString());
    }

    private void onButtonTapped() {
        // When Off with a note, a tap plays it. Without a note, recording is offered only when
        // neither this view nor the app is read-only.
        switch (mState) {
            case Recording:
                stopRecording();
                break;
            case Playing:
                stopPlaying();
                break;
            case Syncing:
                break;
            case Off:
                if (hasRecording()) {
                    startPlaying();
                } else if (!mReadOnly && !Application.get().isReadOnly()) {
                    requestRecording();
                }
                break;
        }
    }

    private void requestRecording() {
        // The recording starts from the grant callback, possibly after a dialog, which is why
        // startRecording checks the state again.
        mActivity.requestPermissionsIfNeeded(new PermissionsRequester() {
            @Override
            public String[] requiredPermissions() {
                return new String[]{Manifest.permission.RECORD_AUDIO};
            }

            @Override
            public void onGrantedPermissions(boolean hadAction) {
                startRecording();
            }

            @Override
            public void onDeniedPermissions(boolean hadAction) {
                UIUtils.showPermissionDialog(mActivity, false);
            }
        });
    }

    private void startRecording() {
        // Returns at once if a grant arrives when the view is no longer Off or has no album
        // folder.
        if (mState != State.Off || mAlbumPath == null) {
            return;
        }
        // Named by the current timestamp, e.g. "voice_123.m4a" for 123, so a new take usually gets
        // a different file from the existing note.
        mRecordingFile = new File(mAlbumPath, String.format(Locale.ENGLISH, "voice_%d.m4a", iOSTime.getTimestamp()));
        try {
            // The album folder may not exist yet.
            mAlbumPath.mkdirs();
            mRecorder = new MediaRecorder();
            // MediaRecorder requires this order: source, format, encoder, output file, prepare,
            // start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mRecordingFile.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            Log.w("VoiceRecording", "Recording failed: " + e);
            // On any failure the recorder is released and the partial file removed; the state
            // stays Off.
            releaseRecorder();
            mRecordingFile.delete();
            mStatusLabel.setText(StringsLocalizer.Localize("Recording failed"));
            return;
        }
        EventLogger.logEvent("ALBUM_VOICE_RECORDING_START");
        mStartTime = SystemClock.elapsedRealtime();
        setState(State.Recording);
    }

    private void stopRecording() {
        // Length of the take, from its start until this call.
        long duration = SystemClock.elapsedRealtime() - mStartTime;
        boolean recorded = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded.
            recorded = false;
        }
        // Released and set to Off before the model is touched, whether the take is kept or not.
        releaseRecorder();
        setState(State.Off);

        // E.g. a 600 ms take is deleted and the model stays as it was.
        if (!recorded || duration < MIN_RECORDING_MS) {
            mRecordingFile.delete();
            updateTexts();
            return;
        }

        // The new note replaces the old one, whose file goes the way of other deleted album files.
        if (hasRecording() && !getAudioFile().equals(mRecordingFile)) {
            FileUtils.deleteFile(getAudioFile(), true);
        }
        mData.put(MetadataUtils.KEY_AUDIO_FILE, mRecordingFile.getName());
        // Rounded to whole seconds: 1499 ms gives 1, and 75500 ms gives 76.
        mData.put(MetadataUtils.KEY_AUDIO_LENGTH, (int) Math.max(1, Math.round(duration / 1000.0)));
        mData.put(MetadataUtils.KEY_AUDIO_TIMESTAMP, iOSTime.getTimestamp());
        // The event logs truncated seconds, e.g. 75 for 75500 ms.
        EventLogger.logEvent("ALBUM_VOICE_RECORDING_SAVED", "Length", duration / 1000);
        // The model has been changed in place; it is the callback's owner that saves it.
        notifyRecordingChanged();
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void startPlaying() {
        File file = getAudioFile();
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(file.getAbsolutePath());
            // When the note ends, playback stops and the state returns to Off.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            Log.w("VoiceRecording", "Playing failed: " + e);
            // A missing or unreadable file ends here with a message; the state stays Off.
            releasePlayer();
            mStatusLabel.setText(StringsLocalizer.Localize("Can't play the voice note"));
            return;
        }
        EventLogger.logEvent("ALBUM_VOICE_RECORDING_PLAY");
        // Recording uses the same start field; updateTexts reads it for the elapsed time.
        mStartTime = SystemClock.elapsedRealtime();
        setState(State.Playing);
    }

    private void stopPlaying() {
        releasePlayer();
        setState(State.Off);
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            // stop() throws IllegalStateException when the player never started. It is ignored so
            // that release still runs.
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void deleteRecording() {
        // Deleting is refused while recording, playing or syncing, and when there is no note.
        if (mState != State.Off || !hasRecording()) {
            return;
        }
        // The file goes through FileUtils like other deleted album files, and then all three audio
        // keys leave the model.
        FileUtils.deleteFile(getAudioFile(), true);
        mData.remove(MetadataUtils.KEY_AUDIO_FILE);
        mData.remove(MetadataUtils.KEY_AUDIO_LENGTH);
        mData.remove(MetadataUtils.KEY_AUDIO_TIMESTAMP);
        EventLogger.logEvent("ALBUM_VOICE_RECORDING_DELETED");
        notifyRecordingChanged();
    }

    private void downloadRecording() {
        final File file = getAudioFile();
        // Syncing blocks taps and keeps refreshContent from starting another download.
        setState(State.Syncing);
        boolean queued = CloudUploader.getInstance().downloadFile(file.getAbsolutePath(), null, false, new CloudUploader.FileDownloadCallback() {
            @Override
            public void afterDownload(String fileName, final boolean success) {
                // The callback may come on another thread; post brings the state change back to
                // the view's UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setState(State.Off);
                        if (!success) {
                            mStatusLabel.setText(StringsLocalizer.Localize("The voice note is not available yet"));
                        }
                    }
                });
            }
        });
        // If the uploader did not queue the download, no callback follows, so the state is reset
        // here.
        if (!queued) {
            setState(State.Off);
        }
    }

    private void notifyRecordingChanged() {
        // Without a callback, the view redraws itself from the changed model.
        if (mCallback != null) {
            mCallback.onRecordingChanged();
        } else {
            refreshContent();
        }
    }

    private void setState(State state) {
        mState = state;
        mButtonDrawable.setHasAudio(hasRecording());
        mButtonDrawable.setIndicatorState(state, true);
        // Cancels any pending tick, so each state change leaves at most one tick loop running.
        removeCallbacks(mTick);
        // Runs one tick now: it updates the texts at once and, in a timed state, restarts the
        // loop.
        mTick.run();
    }

    private void updateTexts() {
        String text;
        switch (mState) {
            case Recording:
                // Elapsed whole seconds, e.g. 65 s shows "Recording... 1:05".
                text = StringsLocalizer.localize("Recording... %s", formatSeconds((SystemClock.elapsedRealtime() - mStartTime) / 1000));
                break;
            case Playing:
                text = StringsLocalizer.localize("Playing... %s", formatSeconds((SystemClock.elapsedRealtime() - mStartTime) / 1000));
                break;
            case Syncing:
                text = StringsLocalizer.Localize("Downloading the voice note...");
                break;
            default:
                if (hasRecording()) {
                    // Shows the stored length, not the file's, e.g. an AudioLength of 90 shows
                    // "Voice note 1:30".
                    text = StringsLocalizer.localize("Voice note %s", formatSeconds(MetadataUtils.getInt(mData, MetadataUtils.KEY_AUDIO_LENGTH)));
                } else if (mReadOnly || Application.get().isReadOnly()) {
                    text = StringsLocalizer.Localize("No voice note");
                } else {
                    text = StringsLocalizer.Localize("Tap to record a voice note");
                }
                break;
        }
        mStatusLabel.setText(text);
        // Delete appears only when the view is Off with a note and neither this view nor the app
        // is read-only.
        boolean canDelete = mState == State.Off && hasRecording() && !mReadOnly && !Application.get().isReadOnly();
        mDeleteLabel.setVisibility(canDelete ? VISIBLE : GONE);
    }

    /**
     * 75 gives "1:15".
     */
    static String formatSeconds(long seconds) {
        // Minutes are not wrapped into hours: 3600 gives "60:00", and 5 gives "0:05".
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }
}
