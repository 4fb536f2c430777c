/*
 * Shows a dialog fragment whose content is a FamilyView built around a CloudUploader.
 * createPhotosite builds the dialog and shows it under FAMILY_FRAGMENT_TAG. The no-argument
 * constructor lets the fragment manager rebuild it with the shared uploader instance. On resume
 * the dialog window's translucent status flag is cleared and the status bar takes the primary
 * style colour.
 */
package com.dordanor.Family;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;

public class FamilyController extends DordanorDialogFragment
{
    public static final String FAMILY_FRAGMENT_TAG = "FAMILY";
    CloudUploader mCloudUploader;

    /**
     * For the fragment manager, which re-creates a shown dialog (after a rotation, say).
     */
    public FamilyController() {
        this(CloudUploader.getInstance());
    }

    public FamilyController(final CloudUploader cloudUploader) {
        mCloudUploader = cloudUploader;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        final Window window = getDialog().getWindow();
        // The translucent flag is cleared first because setStatusBarColor has no visible effect
        // while that flag is set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(StyleGuide.COLOR.PRIMARY);
    }

    public static boolean photoSiteCreated(final CloudUploader cloudUploader) {
        // True once the uploader reports the FAMILYSITE_GENERATE_SITE event for the user; this
        // check opens no dialog.
        return cloudUploader.eventOccuredToUser("FAMILYSITE_GENERATE_SITE");
    }

    public static void createPhotosite(final AppCompatActivity activity, final CloudUploader cloudUploader) {
        final FamilyController dlg = new FamilyController(cloudUploader);
        dlg.show(activity.getSupportFragmentManager(), FAMILY_FRAGMENT_TAG);
    }

    @Nullable
    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState)
    {
        // The view gets the same uploader that was passed to the constructor.
        final FamilyView customView = new FamilyView(getContext(), mCloudUploader);

        return customView;
    }
}
