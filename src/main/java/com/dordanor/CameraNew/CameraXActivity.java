package com.dordanor.CameraNew;

import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.BaseActivity;
import com.dordanor.Camera.CameraController;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.OrientationCalculator;

import java.io.File;

/**
 * Hosts the camera screen for the album folder passed in EXTRA_ALBUM_FILE. When the camera has
 * finished the album it sends BROADCAST_CAMERA_DONE, and the screen that started it opens the
 * album.
 */
public class CameraXActivity extends BaseActivity
{
    public static final String EXTRA_ALBUM_FILE = "AlbumFile";
    public static final String BROADCAST_CAMERA_DONE = "CameraXActivity.CameraDone";

    private CameraController mCameraController;
    private File mAlbumFile;
    private OrientationCalculator mOrientationCalculator;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mAlbumFile = (File) getIntent().getSerializableExtra(EXTRA_ALBUM_FILE);
        // A new album's folder does not exist yet; the shots are written straight into it.
        mAlbumFile.mkdirs();

        mCameraController = new CameraController(this, false);
        mCameraController.setAlbumFile(mAlbumFile);
        getControllerStack().push(mCameraController, ControllerStack.fadeTransition(), false);

        // The screen stays portrait; the camera turns its controls and shots to how the device is held.
        mOrientationCalculator = new OrientationCalculator(this);
        mOrientationCalculator.setOrientationListener(new OrientationCalculator.OrientationListener()
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                mCameraController.onOrientationChanged(mCameraController.getOrientation(), orientation);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mOrientationCalculator.attach((SensorManager) getSystemService(SENSOR_SERVICE));
    }

    @Override
    protected void onPause()
    {
        mOrientationCalculator.detach();
        super.onPause();
    }

    /**
     * Called once the camera has finished processing the album: tells the caller and closes.
     */
    public void onCameraDone()
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_CAMERA_DONE));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The Import picker's result goes to the camera.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        mCameraController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A new album left without any shot is removed again, with the empty upload marker folder
        // the uploader may have made in it meanwhile; delete() leaves a non-empty folder.
        if (isFinishing())
        {
            new File(mAlbumFile, ".uploaded").delete();
            mAlbumFile.delete();
        }
    }
}
