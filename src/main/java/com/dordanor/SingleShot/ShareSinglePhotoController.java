/*
 * Builds a screen with a toolbar and close button, the picture sized to the screen width, and an
 * ActionGridView in share mode. This controller acts as both the grid's photo selector and its
 * share provider. The selection is a fixed one-item list wrapping the path in a LocalQuad. Save
 * passes the path to PhotoUtils, and every other action reaches shareToApp, which sends a
 * FileProvider content URI through a chooser. afterPop frees the loader's bitmaps and then runs
 * the optional callback.
 */
package com.dordanor.SingleShot;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.LocalQuad;
import com.dordanor.Controller;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Shows one picture the app made (a collage, a colorized photo) above the share actions. The
 * controller is the grid's share provider: Save stores the picture in the device's pictures and
 * the other actions send the file itself through the share sheet.
 */
public class ShareSinglePhotoController extends Controller implements ActionGridView.PhotoSelector, ShareUtils.ShareProvider {

    /**
     * mPath is the file shown, saved and shared; mSource is used only as the "Source" value of
     * logged events; mTitle is the toolbar, chooser and share title.
     */
    private final String mPath;
    private final String mSource;
    private final String mTitle;
    private final Runnable mProLogIn;
    /**
     * Built once in the constructor, so the grid gets the same one-element list on every call.
     */
    private final List<AnnotatedQuad> mPhotos;
    /**
     * Its bitmaps are freed in afterPop.
     */
    private final LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(getClass().getName());
    private ActionGridView mButtonsView;

    public ShareSinglePhotoController(BaseActivity activity, String path, String source, String title) {
        // The same screen with nothing run after it closes.
        this(activity, path, source, title, null);
    }

    /**
     * proLogIn, when given, runs once this screen has been closed.
     */
    public ShareSinglePhotoController(BaseActivity activity, String path, String source, String title, Runnable proLogIn) {
        super(activity);
        mPath = path;
        mSource = source;
        mTitle = title;
        mProLogIn = proLogIn;
        mPhotos = Collections.<AnnotatedQuad>singletonList(new LocalQuad(path));
        // Matches the toolbar, which is drawn under the status bar.
        setStatusBarColor(StyleGuide.COLOR.PRIMARY);
    }

    @Override
    protected View createView() {
        BaseMainActivity activity = getActivity();

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        // Bottom padding the height of the navigation bar keeps the action grid above it.
        layout.setPadding(0, 0, 0, UIUtils.getNavBarHeight(activity));

        Toolbar toolbar = new Toolbar(activity);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        toolbar.setDefaultPadding();
        toolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
        toolbar.setIncludeStatusBar(true);
        toolbar.setTitle(mTitle, Color.WHITE);
        DrawableView close = DrawableView.createCloseButton(activity, Color.WHITE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the normal back path, so afterPop still runs.
                performBack();
            }
        });
        toolbar.setLeftView(close);
        layout.addView(toolbar);

        final DrawableView picture = new DrawableView(activity);
        picture.setScaleType(UIUtils.ScaleType.AspectFit);
        int padding = (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin);
        picture.setPadding(padding, padding, padding, padding);
        // Height 0 with weight 1 gives the picture all the height the toolbar and grid leave.
        picture.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(picture);

        // Decodes with the short side bounded by the screen width in pixels.
        mBitmapLoader.setShortAxisSize(activity.getResources().getDisplayMetrics().widthPixels);
        // The reference returned now is shown at once; the one handed to the callback replaces it
        // when loading ends.
        BitmapRef ref = mBitmapLoader.load(mPath, new LocalBitmapLoader.OnBitmapLoaded() {
            @Override
            public void onBitmapLoaded(String path, BitmapRef bitmapRef) {
                picture.setBitmapRef(bitmapRef, true);
            }
        });
        picture.setBitmapRef(ref, false);

        // This controller is passed as the selector here and as the share provider below.
        mButtonsView = ActionGridView.createActionGridView(activity, this);
        mButtonsView.setShareMode(activity, this, false, false);
        mButtonsView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(mButtonsView);

        // Logged each time the view is built.
        EventLogger.logEvent("SHARE_SINGLE_PHOTO_SHOW", "Source", mSource);
        return layout;
    }

    @Override
    public void afterPop() {
        // Once the screen is gone its bitmaps are freed, and then the callback runs.
        super.afterPop();
        mBitmapLoader.recycleAllBitmaps();
        if (mProLogIn != null) {
            mProLogIn.run();
        }
    }

    // ShareUtils.ShareProvider

    @Override
    public void shareToApp(String appPackageId, boolean asHTML, String downloadMessage, String category) {
        BaseActivity activity = getActivity();
        try {
            // The authority is the FileProvider declared in the manifest.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".provider", new File(mPath));

            // The read grant lets the receiving app open the content URI.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_SUBJECT, Application.get().getLocalizedString(R.string.share_subject));
            intent.putExtra(Intent.EXTRA_TEXT, Application.get().getAssetsProvider().getShareText(true));
            intent.setType("image/jpeg");
            // With no package the chooser lists every matching app. The e-mail id switches to
            // message/rfc822 with an empty recipient list so mail apps match; any other id limits
            // the intent to that package.
            if (appPackageId != null) {
                if (appPackageId.equalsIgnoreCase(ShareUtils.PACKAGE_EMAIL)) {
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                    intent.setType("message/rfc822");
                } else {
                    intent.setPackage(appPackageId);
                }
            }
            if (category != null) {
                intent.addCategory(category);
            }

            // The chooser reports the chosen target from API 22 on; it fills it into the callback
            // intent, which therefore stays mutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every share
                // from this screen.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0,
                        new Intent(activity, ShareUtils.IntentChosenBroadcast.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                activity.startActivity(Intent.createChooser(intent, mTitle, pendingIntent.getIntentSender()));
            } else {
                activity.startActivity(Intent.createChooser(intent, mTitle));
            }
            // Logged once the chooser is opened, not when a target is picked.
            EventLogger.logEvent("SHARE_SINGLE_PHOTO", "Source", mSource);
        } catch (Exception e) {
            // Any failure, such as getUriForFile throwing IllegalArgumentException for a file
            // outside the provider's paths, is logged and shown to the user.
            EventLogger.logEvent("SHARE_SINGLE_PHOTO_ERROR", "Source", mSource);
            PopupMessageDialogFragment.showErrorMessage(activity, StringsLocalizer.Localize("Share failed"));
        }
    }

    @Override
    public boolean isSaveAllowed() {
        return true;
    }

    @Override
    public String getShareTitle(int selectedCount) {
        // The count is not read; the title is the same for any selection.
        return mTitle;
    }

    @Override
    public void save(List<AnnotatedQuad> quads) {
        EventLogger.logEvent("SAVE_SINGLE_PHOTO", "Source", mSource);
        // The picture saved is always the file at mPath.
        PhotoUtils.savePhoto(getActivity(), mPath);
    }

    // ActionGridView.PhotoSelector: the one picture is always the selection.

    @Override
    public void onSelectionChanged() {
    }

    @Override
    public List<AnnotatedQuad> getSelectedPhotos() {
        return mPhotos;
    }

    @Override
    public List<ActionGridView.ActionItem> buildActionButtons() {
        return ShareUtils.createShareActionItems((BaseMainActivity) getActivity(), null, this, false, false);
    }

    @Override
    public void onGridSizeChanged() {
    }

    @Override
    public void onDelete(List<AnnotatedQuad> items) {
    }

    @Override
    public void reload() {
    }
}
