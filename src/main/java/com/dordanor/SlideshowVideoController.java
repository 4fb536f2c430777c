/*
 * Drives creation of a video slideshow: makeSlideshow opens a photo picker over all albums,
 * createSlideshow makes sure an email address is known, and afterSlideshowEnterMail sends the
 * chosen photo names to the cloud on a background thread. Each step runs only after a user action
 * in the one before it. A successful request ends in a confirmation popup on the UI thread.
 */
package com.dordanor;

import android.view.View;

import com.dordanor.Account.AccountView;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.MultiSelect.AllAlbumsMultiSelectController;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

public class SlideshowVideoController {
    /**
     * MIN_PHOTOS and MAX_PHOTOS bound the picker's selection and appear in its prompt;
     * MAX_UNREGISTERED_PHOTOS is the count above which the lock check can send the user to the
     * account screen.
     */
    public static final int MIN_PHOTOS = 5;
    public static final int MAX_PHOTOS = 100;
    public static final int MAX_UNREGISTERED_PHOTOS = 20;

    /**
     * Lets the user pick MIN_PHOTOS to MAX_PHOTOS photos from all albums (firstAlbumId, when set,
     * names the album listed first), then returns to the caller and requests the slideshow. As in
     * the album's action grid, more than MAX_UNREGISTERED_PHOTOS photos go through the lock.
     */
    public static void makeSlideshow(final Controller caller, String firstAlbumId) {
        final BaseMainActivity activity = caller.getActivity();
        AllAlbumsMultiSelectController picker = new AllAlbumsMultiSelectController(activity,
                StringsLocalizer.Localize("Video"), StringsLocalizer.Localize("Video slideshow"),
                String.format(StringsLocalizer.Localize("Please select %d-%d photos for video slideshows"), MIN_PHOTOS, MAX_PHOTOS),
                firstAlbumId);
        picker.setMinSelection(MIN_PHOTOS);
        picker.setMaxSelection(MAX_PHOTOS);
        picker.showOver(caller, new AllAlbumsMultiSelectController.OnPhotosSelectedListener() {
            @Override
            public void onPhotosSelected(List<String> photoFileNames, List<AnnotatedQuad> photosAnnotatedQuads) {
                // The account screen opens only when checkLocks returns true and more than
                // MAX_UNREGISTERED_PHOTOS photos are chosen, for example 21; with 20 or fewer, or
                // when checkLocks is false, the slideshow goes ahead.
                if (AccountView.checkLocks(AccountView.LockType.SLIDESHOW, activity)
                        && photoFileNames.size() > MAX_UNREGISTERED_PHOTOS) {
                    activity.gotoAccountController("SLIDESHOW", true);
                } else {
                    createSlideshow(activity, photoFileNames);
                }
            }
        });
    }

    /**
     * When safeString leaves a non-empty address, a confirmation popup shows it underlined.
     * Otherwise the mail prompt opens, and its callback closes MAIL_PROMPT and carries on. Either
     * way, afterSlideshowEnterMail runs only from the popup's button or the prompt's callback.
     */
    public static void createSlideshow(final BaseMainActivity activity, final List<String> photoFileNames) {
        String email = NataliTaliMemo.safeString(CloudUploader.getUserMail());

        if (!email.isEmpty()) {
            String link = String.format("<u>%s</u>", email);
            String message = String.format(StringsLocalizer.localize("Once it’s ready we’ll email %@ so you can watch and share it."), link);

            PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "DIALOG", "main/movie", "Create a video slideshow", message, "Create slideshow", "Close", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    afterSlideshowEnterMail(activity, photoFileNames);
                }
            });
        }
        else {
            EventLogger.logEvent("SLIDESHOW_SHOW_ENTER_MAIL");
            AccountView.showMailPromptPopup(activity, CloudUploader.getInstance(), "main/movie",
                    "Your slideshow is in the works",
                    "We’ll email it to you once it’s ready so you can watch and share it.", "Close", new Runnable() {
                        @Override
                        public void run() {
                            PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                            afterSlideshowEnterMail(activity, photoFileNames);
                        }
                    }, null);

        }
    }

    /**
     * Each path becomes parent folder, a slash, and the file name with every ".jpg" removed;
     * /x/album1/img.jpg becomes album1/img.
     */
    private static void afterSlideshowEnterMail(final BaseMainActivity activity, final List<String> photos) {
        EventLogger.logEvent("SLIDESHOW_START_PREPARE", photos.size());
        JSONArray photosToSend = new JSONArray();
        for (int i = 0; i < photos.size(); i++) {
            File photoFile = new File(photos.get(i));
            photosToSend.put(photoFile.getParentFile().getName() + "/" + photoFile.getName().replace(".jpg", ""));
        }

        final CloudUploader cloudUploader = CloudUploader.getInstance();
        // Read again here, after any mail prompt; with no address the message says "you" instead.
        final String email = NataliTaliMemo.safeString(CloudUploader.getUserMail());
        final String link = email.isEmpty() ? "you" : String.format("<u>%s</u>", email);
        final String message = String.format(StringsLocalizer.localize("Once it’s ready we’ll email %@ so you can watch and share it."), link);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // On false, only the earlier start event is logged and no popup appears.
                if (cloudUploader.generateSlideshow(photosToSend)) {
                    EventLogger.logEvent("SLIDESHOW_PREPARE_OK");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "SLIDESHOW_PREPARE_OK", "main/movie", "Your slideshow is in the works", message, null, "Close", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "SLIDESHOW_PREPARE_OK");
                                }
                            });
                        }
                    });
                }
            }
        });
        thread.start();
    }
}
