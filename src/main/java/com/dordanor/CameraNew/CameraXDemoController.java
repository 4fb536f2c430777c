package com.dordanor.CameraNew;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Camera.CameraController;
import com.dordanor.Camera.CameraLiveView;
import com.dordanor.Views.VideoView;

import java.io.File;

/**
 * The camera of the onboarding demo: the camera screen in demo mode, whose preview plays an asset
 * video and whose shots are the matching .jpg assets. It is not pushed on a stack; the onboarding
 * embeds its view and drives it. Each shot ends with the crop animation, which sends
 * CameraFancyAnimationView.CameraResume, and then CameraXActivity.CameraDone from here.
 */
public class CameraXDemoController extends CameraController
{
    private static final String DEMO_ALBUM_DIR = "demo_album";

    private boolean mInitialized;
    private boolean mPlayingBeforePause;

    public CameraXDemoController(BaseActivity activity)
    {
        super(activity, true);

        // The demo shots go to a scratch folder outside the library, emptied on every demo.
        File albumFile = new File(activity.getCacheDir(), DEMO_ALBUM_DIR);
        File[] oldFiles = albumFile.listFiles();
        if (oldFiles != null)
        {
            for (File file : oldFiles)
            {
                file.delete();
            }
        }
        albumFile.mkdirs();
        setAlbumFile(albumFile);
    }

    /**
     * The demo needs no camera permission; the caller calls this once the view is in place. The
     * one-time setup that willAppear does for a pushed camera runs here.
     */
    @Override
    public void onGrantedPermissions(boolean hadAction)
    {
        if (!mInitialized)
        {
            mInitialized = true;
            init();
        }

        super.onGrantedPermissions(hadAction);
    }

    /**
     * Loads the demo video of the next stage; it waits on its first frame until playVideo.
     */
    public void prepareVideo(String videoName)
    {
        preapreDemoVideo(videoName, new Runnable()
        {
            @Override
            public void run()
            {
                LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent(CameraXActivity.BROADCAST_CAMERA_DONE));
            }
        });
    }

    public void playVideo()
    {
        playDemoVideo();
    }

    public void stopVideo()
    {
        stopDemoVideo();
    }

    private VideoView getVideoView()
    {
        return (VideoView) ((CameraLiveView) getView()).getTextureView();
    }

    /**
     * Pausing the activity only holds the video. The live camera's restart on resume does not
     * apply to the demo, whose video and stage stay as they were.
     */
    @Override
    public void onPause()
    {
        mPlayingBeforePause = getVideoView().isPlaying();
        getVideoView().pause();
    }

    @Override
    public void onResume()
    {
        if (mPlayingBeforePause)
        {
            getVideoView().resume();
        }
    }
}
