/*
 * Saves a list of annotated photos to shared storage, optionally adding a white frame with their
 * title, date, place and friends drawn under the image. saveQuads asks for write permission and
 * then calls saveQuadsWithPermissions. That method may first stop once to ask how photos with
 * details should be saved, and the popup's buttons set mSaveWithMetadata and call it again. Each
 * photo then goes through saveQuad, which downloads a missing file and hands it to
 * saveQuadToPublicStorage. Meanwhile showSaveLoaderForPromise keeps a loading screen up for the
 * combined result and then reports success or failure.
 */
package com.dordanor.Album;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.PermissionsRequester;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QuadsSaver {


    /**
     * Set as soon as the popup is built, so the popup appears at most once per instance, and the
     * second pass through saveQuadsWithPermissions made by a popup button does not show it again.
     */
    boolean mAddMetadataPopupAlreadyShown;
    /**
     * Once true it stays true for all later saves by this instance; it is set by the ADDMETA
     * button or by the AlwaysSaveWithMeta preference, and read per photo in
     * saveQuadToPublicStorage.
     */
    boolean mSaveWithMetadata;
    BaseMainActivity mContext;

    public QuadsSaver(BaseMainActivity context) {
        this.mContext = context;
    }

    /**
     * Only these four keys count as details; a null dictionary, or one holding only other keys,
     * yields false, so such photos are saved without the frame.
     */
    private boolean quadHasMetadata(NSDictionary md) {
        if (md == null) return false;
        return md.containsKey("Title") || md.containsKey("Year") || md.containsKey("Place") || md.containsKey("Friends");
    }

    /**
     * Returns true only when the popup was not shown yet, the preference is not 1, and at least
     * one photo has details; an empty list returns false.
     */
    private boolean needToShowAddMetadataPopup(List<AnnotatedQuad> quads) {
        if (mAddMetadataPopupAlreadyShown) return false;
        // A stored value of 1 skips the question and turns metadata on as a side effect of this
        // check.
        if (Library.getDefaultUserPrefs().getInt("AlwaysSaveWithMeta", 0) == 1) {
            mSaveWithMetadata = true;
            return false;
        }

        for (AnnotatedQuad quad : quads) {
            if (quadHasMetadata(quad.getMetadata())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws srcImg into a white frame with the details text below it and a grey logo at a bottom
     * corner, then saves the result. md must be non-null since its keys are read directly, and the
     * caller keeps ownership of srcImg.
     */
    boolean savePhotoWithMetadata(Bitmap srcImg, String path, NSDictionary md) {

        int imageWidth = srcImg.getWidth();
        int imageHeight = srcImg.getHeight();
        // Every ".jpg" in the name is replaced, so photo.jpg becomes photo_with_meta.jpg; a name
        // without it is saved under the same name.
        String newPath = path.replace(".jpg", "_with_meta.jpg");

        // unit scales the text with the image: a 2000×1500 photo gives unit 75 and fontScale ×
        // unit 37.5.
        float unit = (float) Math.min(imageWidth, imageHeight) / 20;
        float fontScale = 0.5f;

        String bodyText = null, dateText = null, placeText = null, personsText = null;

        // Build date text
        dateText = Formatter.formatDate(md);
        // The date is built first but dropped when there is no Year key, so without Year no date
        // line appears whatever formatDate returned.
        if (!md.containsKey("Year")) dateText = null;

        // Build title text
        if (md.containsKey("Title")) {
            bodyText = md.get("Title").toString();
        } else {
            bodyText = "";
        }
        // Recorded before anything is appended, because the title span below must cover the title
        // alone.
        int titleLength = bodyText.length();

        // Text is built line by line: the title, then the date on its own line, or the date alone
        // when there is no title.
        if (dateText != null) {
            if (bodyText.length() > 0 ) {
                bodyText = String.format("%s\n%s", bodyText, dateText);
            } else {
                bodyText = dateText;
            }
        }

        // Build place text
        if (md.containsKey("Place")) {
            NSDictionary place = (NSDictionary)md.get("Place");
            if (place.containsKey("name")) {
                placeText = place.get("name").toString();
            }
            // When both keys exist the description replaces the name, since it is read second.
            if (place.containsKey("description")) {
                placeText = place.get("description").toString();
            }
        }

        if (placeText != null) {
            // With a date, the place joins the date's line after a middle dot, as in title,
            // newline, date・place; otherwise it takes a new line or becomes the whole text.
            if (dateText != null) {
                bodyText = String.format("%s・%s", bodyText, placeText);
            } else if (bodyText.length() > 0) {
                bodyText = String.format("%s\n%s", bodyText, placeText);
            } else {
                bodyText = placeText;
            }
        }

        // Build friends text
        if (md.containsKey("Friends")) {
            NSArray friends = (NSArray)md.get("Friends");
            if (friends.count() > 0) {
                // Each friend entry must be a dictionary with a string name; two friends A and B
                // give the localized word for With followed by A, B.
                String fullName = (String) ((NSDictionary) friends.objectAtIndex(0)).get("name").toJavaObject();
                personsText = StringsLocalizer.localize("With") + " " + fullName;
                for (int i = 1; i < friends.count(); i++) {
                    fullName = (String) ((NSDictionary) friends.objectAtIndex(i)).get("name").toJavaObject();
                    personsText = String.format("%s, %s", personsText, fullName);
                }
            }
        }

        // Friends always go on the last line, which the persons span below relies on.
        if (personsText != null) {
            if (bodyText.length() > 0 ) {
                bodyText = String.format("%s\n%s", bodyText, personsText);
            } else {
                bodyText = personsText;
            }
        }

        // Prepare styled text
        SpannableStringBuilder styledString = new SpannableStringBuilder(bodyText);
        // The body style covers the whole text first; the title and persons spans are then laid
        // over parts of it.
        styledString.setSpan(
                new StyleGuide.CustomTypefaceSpan(
                        StyleGuide.TYPEFACE.DEFAULT,
                        0,
                        StyleGuide.COLOR.TEXT_BODY,
                        unit,
                        fontScale * unit),
                0,
                bodyText.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        );

        // Covers the first titleLength characters; with no title this range is empty.
        styledString.setSpan(
                new StyleGuide.CustomTypefaceSpan(
                        StyleGuide.TYPEFACE.DEFAULT,
                        0,
                        StyleGuide.COLOR.TITLE,
                        unit,
                        fontScale * unit),
                0,
                titleLength,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        );

        // The persons text is the suffix of the string, so its range is the last
        // personsText.length() characters; this span passes 0.75 × unit where the others pass
        // unit.
        if (personsText != null) {
            styledString.setSpan(
                    new StyleGuide.CustomTypefaceSpan(
                            StyleGuide.TYPEFACE.DEFAULT,
                            0,
                            StyleGuide.COLOR.TEXT_BODY,
                            0.75f * unit,
                            fontScale * unit),
                    styledString.length() - personsText.length(),
                    styledString.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            );
        }

        // Measure layout
        double margin = 0.014999999664723873 * Math.min(imageWidth, imageHeight);
        // The inset is three margins; for a 2000×1500 photo the margin is about 22.5, the inset
        // about 67.5 and the logo height about 84.4.
        double inset = margin * 3.0;
        double dordaNorHeight = inset * 1.25;
        Drawable logoDrawable = mContext.getDrawable(R.drawable.dordanor_logo_grey);
        // The logo width keeps the drawable's aspect ratio at the chosen height.
        double dordaNorWidth = logoDrawable.getIntrinsicWidth() * dordaNorHeight / logoDrawable.getIntrinsicHeight();


        // The frame is one margin wider than the photo on each side, and the text wraps to this
        // width less one inset on each side.
        int bitmapWidth = (int)(margin + imageWidth + margin );
        TextPaint textPaint = new TextPaint();
        StaticLayout layout = new StaticLayout(
                styledString,
                textPaint,
                (int) (bitmapWidth - 2 * inset),
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f,
                false);

        int textHeight = layout.getHeight();
        // The height stacks a top margin, the photo, one inset of gap, the text, and two insets of
        // space that hold the logo; the text must be laid out before the bitmap can be sized.
        int bitmapHeight = (int)(3 * inset + imageHeight + margin + textHeight);

        // Draw image
        Bitmap destImg = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(destImg);
        // DST_OVER paints white only behind existing pixels, which fills the whole new transparent
        // bitmap before the photo is drawn on top.
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
        Rect src = new Rect(0, 0, imageWidth, imageHeight);
        Rect dst = new Rect((int)(margin), (int)(margin), (int)( margin + imageWidth),(int)(  margin + imageHeight));
        canvas.drawBitmap(srcImg, src, dst, new Paint());

        // Draw logo
        if (StyleGuide.isRTLLanguage()) {
            // Right-to-left languages put the logo at the bottom left; otherwise it sits at the
            // bottom right, one inset from the side and one margin above the bottom edge.
            logoDrawable.setBounds( (int)inset, (int)(bitmapHeight - margin - dordaNorHeight), (int)(inset + dordaNorWidth), (int)(bitmapHeight - margin));
        } else {
            logoDrawable.setBounds( (int)(bitmapWidth - inset - dordaNorWidth), (int)(bitmapHeight - margin - dordaNorHeight), (int)(bitmapWidth - inset), (int)(bitmapHeight - margin));
        }
        logoDrawable.draw(canvas);
        // Draw metadata text
        canvas.translate((int)(inset), (int)(inset + margin + imageHeight));
        // layout.draw paints at the origin, so the preceding translate places the text just below
        // the photo, one inset from the left.
        layout.draw(canvas);

        // Save to file
        boolean success = PhotoUtils.saveBitmapToExternalStorage(destImg, newPath);
        // Recycled right after saving, since the composed bitmap is not returned.
        destImg.recycle();
        return success;
    }


    /**
     * Builds the question popup from a JSON-like layout description; each button reports its Tag
     * to onAction, and the hint about Settings is left out in read-only mode.
     */
    private void showAddMetadataPopup(final List<AnnotatedQuad> quads) {
        String memoText = "" +
                "{ " +
                    "\"Scroll\" : [ " +
                        "{ \"Type\" : \"BigSpace\" }, " +
                        "{ \"Type\" : \"Icon\", \"Icon\" : \"main/save\" }," +
                        "{ \"Type\" : \"MidSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"How photos with details should be saved?\", \"Style\" : \"h3\" }," +
                        "{ \"Type\" : \"MidSpace\" }," +
                        "{" +
                            "\"Type\" : \"ButtonsTable\"," +
                            "\"ExtraSideMargins\" : \"YES\"," +
                            "\"BorderColor\" : \"SEPARATOR\"," +
                            "\"Vertical\" : \"YES\"," +
                            "\"Buttons\" : [" +
                                "{" +
                                    "\"Type\" : \"Button\"," +
                                    "\"ExtraHigh\" : \"YES\"," +
                                    "\"IconColor\" : \"PRIMARY\"," +
                                    "\"Text\" : \"Save with added details\"," +
                                    "\"Icon\" : \"item/metadata\"," +
                                    "\"Color\" : \"text_body\"," +
                                    "\"BgColor\" : \"WHITE\"," +
                                    "\"Style\" : \"item\"," +
                                    "\"Tag\" : \"ADDMETA\"" +
                                "}," +
                                "{" +
                                    "\"Type\" : \"Button\"," +
                                    "\"ExtraHigh\" : \"YES\"," +
                                    "\"IconColor\" : \"PRIMARY\"," +
                                    "\"Text\" : \"Save without details\"," +
                                    "\"Icon\" : \"item/no_metadata\"," +
                                    "\"Color\" : \"text_body\"," +
                                    "\"BgColor\" : \"WHITE\"," +
                                    "\"Style\" : \"item\"," +
                                    "\"Tag\" : \"NOMETA\"" +
                                "}" +
                            "]" +
                        "}," +
                        (Application.get().isReadOnly() ? "" :
                            "{ \"Type\" : \"MidSpace\" }, " +
                            "{ \"Type\" : \"Text\", \"Text\" : \"You can always change it later in Settings\" }, ") +
                        "{ \"Type\" : \"BigSpace\" } ] }";
        Handler handler = new Handler();
        // Set before showing, so the re-entry from a button does not loop back here; even if no
        // button is pressed, later saves by this instance skip the popup.
        mAddMetadataPopupAlreadyShown = true;

       NataliTaliMemo memo = new NataliTaliMemo(mContext, memoText, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(final String tag) {
                // The popup is dismissed by the same tag it was shown with, before saving starts
                // again.
                PopupMessageDialogFragment.dismiss(mContext.getSupportFragmentManager(), "ADDMETADATA");
                // Both tags restart the same save, and only ADDMETA turns metadata on first; any
                // other tag only closes the popup.
                if (tag.equalsIgnoreCase("ADDMETA")) {
                    EventLogger.logEvent("SHARE_SAVEMETA_ON");
                    mSaveWithMetadata = true;
                    QuadsSaver.this.saveQuadsWithPermissions(quads);
                }
                if (tag.equalsIgnoreCase("NOMETA")) {
                    EventLogger.logEvent("SHARE_SAVEMETA_OFF");
                    QuadsSaver.this.saveQuadsWithPermissions(quads);
                }
            }
        });
       PopupMessageDialogFragment.showWithMemo(
               mContext.getSupportFragmentManager(),
               memo, "ADDMETADATA");
       EventLogger.logEvent("SHARE_SAVEMETA_POPUP");


    }



    /**
     * Expects write permission to be granted already, as saveQuads arranges. It may return early
     * to ask the metadata question, and in that case a popup button calls this method again.
     */
    public void saveQuadsWithPermissions(final List<AnnotatedQuad> quads) {

        if (needToShowAddMetadataPopup(quads)) {
            showAddMetadataPopup(quads);
            return;
        }

        List<Promise> promises = new ArrayList<>();

        // Each quad is saved on its own async promise; the join reports once all finish, and is
        // false when any photo was not saved.
        for (final AnnotatedQuad q : quads) {
            promises.add(new Promise<Boolean>() {
                @Override
                protected Boolean execute() throws IOException {
                    // Turning a false result into an exception makes this promise fail, which the
                    // join then reports.
                    if (!saveQuad(q))
                        throw new IOException("Not saved: " + q.getExtractedFile());
                    return true;
                }

            }.runAsync());

        }

        Promise<Boolean> pr = Promise.join(promises);
        showSaveLoaderForPromise(
                pr.onSuccess(new Promise.SuccessCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // SaveCount and the event are updated only when every photo was saved.
                        if (result) {
                            Library.getDefaultUserPrefs().increment("SaveCount", 1);
                            EventLogger.logEvent("SHARE_CAMERA_ROLL", quads.size());
                        }
                    }
                })
        );
    }

    /**
     * Entry point. It asks for WRITE_EXTERNAL_STORAGE first; on grant the save goes on, and on
     * denial a permission dialog is shown and nothing is saved.
     */
    public void saveQuads(final List<AnnotatedQuad> quads) {

        mContext.requestPermissionsIfNeeded(new PermissionsRequester() {
            @Override
            public String[] requiredPermissions() {
                return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }

            @Override
            public void onGrantedPermissions(boolean any) {
                saveQuadsWithPermissions(quads);
            }

            @Override
            public void onDeniedPermissions(boolean any) {
                UIUtils.showPermissionDialog(mContext, true);
            }
        });
    }




    /**
     * Shows a loading screen while p runs, then replaces it with a Saved message or an error.
     */
    private void showSaveLoaderForPromise(final Promise p) {
        final LoadingFragment loadingFragment = new LoadingFragment();
        final String screenTitle;
        final String finishTitle ;

        screenTitle = StringsLocalizer.Localize("Saving...");
        finishTitle = StringsLocalizer.Localize("Saved");

        loadingFragment.setText(screenTitle);
        loadingFragment.setBackDisabled(false);
        // Back cancels the promise itself, not just the loader.
        loadingFragment.setBackListener(new LoadingFragment.BackListener() {
            @Override
            public void onBack() {
                p.cancel();
            }
        });

        final long startTime = System.currentTimeMillis();

        // Showing a fragment after state is saved would throw, so the loader is skipped then; the
        // completion handler still runs, and its isAdded check avoids dismissing a loader that was
        // never added.
        if (!mContext.getSupportFragmentManager().isStateSaved())
            loadingFragment.show(mContext.getSupportFragmentManager(), "SAVING");

        p.onCompletion(new Promise.Callback() {
            @Override
            public void run() {
                final long time = System.currentTimeMillis() - startTime;
                // new Handler() binds to the current thread's Looper, so this callback must run on
                // a thread that has one.
                final Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (loadingFragment.isAdded()) {
                            loadingFragment.dismissAllowingStateLoss();
                        }
                        if (!Boolean.TRUE.equals(p.getResult())) {
                            // A failed save shows the error instead; a cancelled one shows nothing.
                            if (p.isFinished())
                                PopupMessageDialogFragment.showErrorMessage(mContext, "Something went wrong, please try again later.");
                        } else if (finishTitle != null) {
                            // The success message appears 300 ms after the loader is dismissed,
                            // and when it completes onSuccessfulExport is called.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PopupMessageDialogFragment.showAutoDisappearingMessage(mContext, "main/done", finishTitle).onSuccess(
                                            new Promise.SuccessCallback() {
                                                @Override
                                                public void onSuccess(Object result) {
                                                    if( mContext.onSuccessfulExport(false) )
                                                        return;
                                                }
                                            });
                                }
                            }, 300);
                        }
                    }
                };
                // Keeps the loader up for at least a second: a save that ends after 250 ms runs r
                // 750 ms later, and one that takes 1500 ms runs it at once.
                if (time < 1000) {
                    new Handler().postDelayed(r, 1000 - time);
                } else {
                    r.run();
                }
            }
        });
    }


    /**
     * Returns false for a null quad; otherwise it returns the result of whichever save path is
     * chosen.
     */
    public boolean saveQuadToPublicStorage(AnnotatedQuad quad, boolean bestQuality) {

        if (quad == null) return false;
        File quadFile = new File(quad.getExtractedFile());
        // Details are drawn only when metadata is on and this photo has at least one of the four
        // keys.
        boolean includeMetadata = mSaveWithMetadata && quadHasMetadata(quad.getMetadata());

        // Full quality without details hands the file over as it is, with no decode and re-encode.
        if (bestQuality && !includeMetadata)
            return PhotoUtils.saveImageToExternalStorage(quadFile);

        // Every other case decodes the JPEG and saves a new bitmap, so reduced or framed copies
        // are encoded again.
        Bitmap bmp = TurboJpeg.decodeFile(quadFile);
        // Only the file name is passed on, not the full path.
        String filename = new File(quad.getExtractedFile()).getName();

        boolean success = includeMetadata ?
                savePhotoWithMetadata(bmp, filename, quad.getMetadata()) : PhotoUtils.saveBitmapToExternalStorage(bmp, filename);
        // Recycled here in both branches, because savePhotoWithMetadata leaves srcImg to its
        // caller.
        bmp.recycle();
        return success;
    }


    /**
     * Runs inside each save promise; the download result decides whether saving goes on.
     */
    private boolean saveQuad(AnnotatedQuad quad) {

        boolean success = true;
        String quadPath = quad.getExtractedFile();
        boolean pathExists = FileUtils.pathExists(quadPath);
        // When full-resolution saving is locked, bestQuality is false, so the photo is decoded and
        // saved again instead of being passed over as it is.
        boolean fullResLocked = AccountView.checkLocks(AccountView.LockType.SAVE_FULL_RES, mContext);

        // A photo missing locally is fetched first; a failed download skips saving and returns
        // false.
        if (!pathExists)
            success &= CloudUploader.getInstance().downloadFileSync(quadPath, null, false);

        if( success )
            success = saveQuadToPublicStorage(quad, !fullResLocked);

        return success;
    }

}
