/*
 * Shows a details screen for a photo or album, built by NataliTaliMemo from a JSON template in
 * assets filled with the description, date range, place and people read from mData. The memo may
 * also hold a cover image from setPhoto and, for albums, a voice recording view. Memo actions
 * ending in CLEAR remove keys from mData and rebuild the memo; TITLE, DATE, LOCATION and NAMES
 * open a child controller sharing the same mData, and the memo is rebuilt when it closes; SAVE
 * dismisses this dialog. onCreateView returns an empty FrameLayout that recreateMemo fills on each
 * start, swapping out the previous memo, so setModel and setPhoto need to be called before then.
 */
package com.dordanor.Metadata.Controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.dd.plist.NSDictionary;
import com.dordanor.Album.VoiceRecordingView;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.List;
import java.util.Set;

public class PhotoDetailsController extends BaseController implements VoiceRecordingView.VoiceRecordingCallback {

    /**
     * SAVE finds this dialog by this tag, so it must be shown under it.
     */
    public static final String DETAILS_FRAGMENT_TAG = "DETAILS";

    /**
     * Memo currently in the container, removed before its replacement is added.
     */
    private NataliTaliMemo mOldMemo;
    private Bitmap mPhoto;
    private File mPath;
    private Set<String> mPeopleSuggestions;
    private VoiceRecordingView mAudioRecordingView;
    private boolean mScrollToBottom;

    protected String getTitle() {
        return mIsAlbum ? "Album details" : "Photo details";
    }

    protected String getHeader() {
        return String.format("What is the story of this %s?", mIsAlbum ? "album" : "photo");
    }

    protected String getSubHeader() {
        return "";
    }

    protected String getLocation() {
        return MetadataUtils.getLocation(mData);
    }

    protected String getPeople() {
        return peopleSetToString(MetadataUtils.getPeople(mData));
    }

    /**
     * Joins names with ", ", so [Ann, Bo] gives "Ann, Bo"; an empty list gives "" and null gives
     * null.
     */
    static String peopleSetToString(List<String> people) {
        if (people == null) return null;

        StringBuilder sb = new StringBuilder();
        for (String person : people) {
            sb.append(person).append(", ");
        }
        if (sb.length() > 1) {
            sb.delete(sb.length() - 2, sb.length());    // delete last 2 chars - ", "
        }

        return sb.toString();
    }

    protected String getDescription() {
        return getDescription(mData);
    }

    static String getDescription(NSDictionary data) {
        // Null when no "Title" is stored; a stored value is cast to String.
        return data.containsKey("Title") ? (String)data.get("Title").toJavaObject() : null;
    }

    protected String getDate() {
        return getDate(mData);
    }

    protected String getDate(NSDictionary data) {
        // Null when the model holds no date.
        return Formatter.formatDateRangeAndReturnNullIfEmpty(data);
    }

    public void setPhoto(Activity prnt, Bitmap photo) {

        // Scales the photo to 80% of the screen width, keeping its aspect ratio: on a 1000 px wide
        // screen a 2000x1500 photo becomes 800x600. A null photo is stored as is, and then no
        // cover is added.
        if (photo != null) {
            Display display = prnt.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int newWidth = (int) (size.x * 0.8F);
            photo = Algo.createScaledBitmap(photo, newWidth, (int) ((float) newWidth / photo.getWidth() * photo.getHeight()), true);
        }

        mPhoto = photo;
    }

    public void setModel(NSDictionary data, boolean isAlbum, File albumPath) {
        super.setModel(data, isAlbum);
        // The path is handed to the voice recording view when the memo is built for an album.
        mPath = albumPath;
    }

    protected void recreateMemo() {
        String json = loadMemoJson();
        // Created on the thread that builds the memo; a CLEAR posts the rebuild through it so the
        // rebuild runs after onAction returns, instead of removing the memo from inside its own
        // callback.
        final Handler oldHandler = new Handler();
        NataliTaliMemo memo = new NataliTaliMemo(getActivity(), json, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(final String action) {

                BaseController c = null;

                // CLEAR is checked first, so any action containing it never opens an editor, and
                // even an unmatched CLEAR action rebuilds the memo.
                if (action.contains("CLEAR")) {

                    if (action.equalsIgnoreCase("TITLE_CLEAR")) {
                        clearField("Title");
                    }
                    // A date range is kept in six keys, the start and end year, month and day, and
                    // all are removed together.
                    if (action.equalsIgnoreCase("DATE_CLEAR")) {
                        clearField("Year");
                        clearField("ToYear");
                        clearField("Month");
                        clearField("ToMonth");
                        clearField("Day");
                        clearField("ToDay");
                    }
                    if (action.equalsIgnoreCase("LOCATION_CLEAR")) {
                        clearField("Place");
                    }
                    if (action.equalsIgnoreCase("NAMES_CLEAR")) {
                        clearField("Friends");
                    }

                    oldHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            recreateMemo();
                        }
                    });

                    return;
                }

                if (action.equalsIgnoreCase("TITLE")) {
                    c = new PhotoDescriptionController();
                    String title = mIsAlbum ? "Add a title" : "Add a description";
                    ((PhotoDescriptionController)c).setTitle(StringsLocalizer.Localize(title));
                    EventLogger.logEvent(mIsAlbum ? "METADATA_ALBUM_ADD_TITLE" : "METADATA_PHOTO_ADD_TITLE");
                }

                if (action.equalsIgnoreCase("DATE")) {
                    c = new AlbumDateController();
                    EventLogger.logEvent(mIsAlbum ? "METADATA_ALBUM_TAG_DATE" : "METADATA_PHOTO_TAG_DATE");
                }

                if (action.equalsIgnoreCase("LOCATION")) {
                    c = new PlacePickerController();
                    EventLogger.logEvent(mIsAlbum ? "METADATA_ALBUM_TAG_PLACE" : "METADATA_PHOTO_TAG_PLACE");
                }

                if (action.equalsIgnoreCase("NAMES")) {
                    c = new PeoplePickerController();
                    EventLogger.logEvent(mIsAlbum ? "METADATA_ALBUM_TAGGED_PEOPLE" : "METADATA_PHOTO_TAGGED_PEOPLE");
                }

                if (action.equalsIgnoreCase("SAVE")) {
                    DialogFragment me = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(DETAILS_FRAGMENT_TAG);
                    me.dismiss();
                    return;
                }

                // The child gets this same mData, so its save writes straight into this model and
                // the rebuild after it closes shows the new values. An action that matches nothing
                // leaves c null and is ignored. The action string doubles as the fragment tag.
                if (c != null) {
                    c.setModel(mData, mIsAlbum);
                    c.setAfterPopupListener(new AfterPopListener() {
                        @Override
                        public void onAfterPop() {
                            recreateMemo();
                        }
                    });
                    c.show(getActivity().getSupportFragmentManager(), action);
                }
            }
        }
        );

        // Only albums get the voice recording view; it receives the album path and the model.
        if (mIsAlbum) {
            mAudioRecordingView = new VoiceRecordingView((BaseActivity)getActivity(), false);
            mAudioRecordingView.setModel(mPath, mData);
            mAudioRecordingView.setCallback(this);
            memo.addCustomView(mAudioRecordingView, false, false, UIUtils.dpToPxi(200, getActivity()), true, true);
        }

        addCoverToMemo(memo);
        // This is the FrameLayout returned by onCreateView.
        FrameLayout container = (FrameLayout)getView();
        if (mOldMemo != null) {
            container.removeView(mOldMemo);
        }
        // The flag is never reset, so once scrollToBottom has been called every later rebuild
        // scrolls down.
        if (mScrollToBottom) {
            memo.scrollToBottom();
        }
        container.addView(memo);
        mOldMemo = memo;
    }

    private String loadMemoJson() {
        String input = AssetsUtils.loadJsonFromAssets(getActivity(), "memos/details_container.json");
        // A missing template gives null JSON to the memo.
        if (input == null) return null;

        // Replace arguments in json
        String head = getTitle();
        String tagUsThis = getHeader();
        String tagUsSmall = getSubHeader();

        // Values fill the template's format specifiers in this order: title, header, subheader,
        // field label, description, date, place, people; safeString wraps every value except the
        // subheader and the field label.
        input = String.format(
                input,
                NataliTaliMemo.safeString(head), NataliTaliMemo.safeString(tagUsThis),
                tagUsSmall,
                mIsAlbum ? "Add a title" : "Add a description",
                NataliTaliMemo.safeString(getDescription()), NataliTaliMemo.safeString(getDate()),
                NataliTaliMemo.safeString(getLocation()), NataliTaliMemo.safeString(getPeople())
        );

        return input;
    }

    protected void clearField(String field) {
        mData.remove(field);
    }

    protected void addCoverToMemo(final NataliTaliMemo memo) {
        if (mPhoto != null) {
            // The cover's height is the photo's height at full screen width, capped at a quarter
            // of the screen height: an 800x600 photo on a 1080x2400 screen gives min(810, 600) =
            // 600.
            float aspectRatio = mPhoto.getHeight() / (float)mPhoto.getWidth();
            int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;

            ImageView iv = new ImageView(getActivity());
            iv.setImageBitmap(mPhoto);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setClipToOutline(true);
            memo.addCustomView(iv, true, true, Math.min((int) (aspectRatio * screenWidth), screenHeight / 4), false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Empty container; recreateMemo adds the memo in onStart.
        FrameLayout dummy = new FrameLayout(getActivity());
        return dummy;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilding on every start shows edits made in a child controller, and hiding the
        // keyboard clears one a child editor such as the description screen may have left open.
        recreateMemo();

        View v = getActivity().getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Stored and returned only; nothing in this class reads it.
     */
    public Set<String> getPeopleSuggestions() {
        return mPeopleSuggestions;
    }

    public void setPeopleSuggestions(Set<String> mPeopleSuggestions) {
        this.mPeopleSuggestions = mPeopleSuggestions;
    }

    /**
     * Takes effect at the next memo build, so it must be called before onStart to affect the first
     * screen.
     */
    public void scrollToBottom() {
        mScrollToBottom = true;
    }

    @Override
    public void onRecordingChanged() {
        if (mAudioRecordingView != null) {
            mAudioRecordingView.refreshContent();
        }
    }

    @Override
    public boolean onBack() {
        if (mAudioRecordingView != null) {
            if (mAudioRecordingView.onBackPressed()) {
                return true;
            }
        }
        return true;
    }
}
