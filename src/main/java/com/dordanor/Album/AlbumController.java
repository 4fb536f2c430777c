/*
 * Drives the screen for one album. On top of the base album screen it adds a toolbar title that
 * fades in as the header scrolls away, a prompt to name untitled albums, long-press and option
 * menus, and flows to edit details, change the cover, edit originals, delete the album and move
 * photos to another album. The short-title label, its animator and the header layout listener are
 * created in createView, so willAppear, refreshDetails and the animation setter rely on that
 * having run first. Moving photos is static: createMoveAction opens an album picker through
 * movePhotos, doMovePhotos moves the files in the background behind a loading screen, and
 * afterMovePhotosDone reports the result once the stack is back at the starting controller.
 */
package com.dordanor.Album;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.Metadata.Controllers.BaseController;
import com.dordanor.Metadata.Controllers.PhotoDetailsController;
import com.dordanor.MyAlbums.AlbumsAdapter;
import com.dordanor.OriginalShots.OriginalShotsController;
import com.dordanor.SingleSelect.AlbumSelector;
import com.dordanor.SingleSelect.PhotoSelector;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class AlbumController extends BaseAlbumController {
    /**
     * Lets the creator hear about a deletion; the callback passed in may be null, as when
     * afterMovePhotosDone opens a destination album.
     */
    public interface AlbumActionsCallback {
        void onAlbumDeleted(File file);
    }

    /**
     * Current progress of the short-title animation, 0 for hidden and 1 for fully shown; a
     * reversal starts from this value.
     */
    private float mShortTitleAnimPhase = 0.0f;
    private Label mShortTitleLabel;
    private ObjectAnimator mShortTitleAnimator;
    /**
     * Target visibility, compared in setShortTitleVisible so the animator restarts only when the
     * target changes.
     */
    private boolean mShortTitleVisible;
    private final AlbumActionsCallback mAlbumActionsCallback;

    @Override
    public String[] requiredPermissions() { return new String[] {}; }

    public AlbumController(BaseActivity activity, File albumPath, AlbumActionsCallback callback) {
        super(activity, albumPath);
        mAlbumActionsCallback = callback;
    }

    @Override
    public View createView() {
        View view = super.createView();
        mShortTitleLabel = new Label(getActivity());
        mShortTitleLabel.setStyle(StyleGuide.Style.SCREEN_TITLE);
        mShortTitleLabel.setColor(StyleGuide.COLOR.TITLE);
        mShortTitleLabel.setSingleLine(true);
        mShortTitleLabel.setAlpha(0.0f);
        mShortTitleLabel.setGravity(Gravity.CENTER);
        mShortTitleLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mShortTitleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });
        // The label sits in the toolbar's center slot; onSelectPhotos puts it back there when
        // selection mode ends.
        mToolbar.setCenterView(mShortTitleLabel);

        // ObjectAnimator finds setShortTitleAnimPhase by this property name through reflection, so
        // renaming that setter stops the animation without a compile error.
        mShortTitleAnimator = ObjectAnimator.ofFloat(this, "shortTitleAnimPhase", 0.0f, 1.0f);
        mShortTitleAnimator.setInterpolator(new LinearInterpolator());
        mShortTitleAnimator.setDuration(200);

        final HeaderView headerView = mAlbumView.getHeaderView();
        // Header buttons report their actions back to this controller.
        headerView.setActionCallbacks(this);
        // Each header layout pass re-evaluates whether the short title should show, which is how
        // scrolling the header out of view triggers the fade.
        headerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                setShortTitleVisible(headerView.shouldShowShortTitle());
            }
        });

        return view;
    }

    @Override
    public void willAppear() {
        super.willAppear();
        // Gives the label two thirds of the toolbar width, e.g. 720 px on a 1080 px toolbar,
        // leaving room for the side buttons.
        mShortTitleLabel.getLayoutParams().width = (int)(mToolbar.getWidth() / 1.5f);
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Called here and in afterAlbumLoaded because either may come first; the mAlbum null check
        // makes an early call do nothing.
        showTitlePopupIfNeeded();
    }

    @Override
    protected void afterAlbumLoaded() {
        super.afterAlbumLoaded();
        showTitlePopupIfNeeded();
        // Cleared after the first attempt, so later appearances of this screen do not show the
        // prompt again.
        shouldShowStartingPopups = false;
    }

    /**
     * Shows the title prompt only when all of these hold: album loaded, app not read-only,
     * starting popups still allowed, more than a day since the last prompt, no title yet, and at
     * least 10 photos when the album was opened.
     */
    private void showTitlePopupIfNeeded() {
        if (mAlbum == null) return;
        if (Application.get().isReadOnly()) return;

        long lastShown = CloudUploader.getPrefLongByKey("LastAlbumTitlePopupShown");
        long now = System.currentTimeMillis();

        // 24 * 60 * 60 * 1000 is 86,400,000 ms, so a prompt shown now blocks another for the next
        // full day.
        boolean canShow = now - lastShown > 24 * 60 * 60 * 1000;

        if (!shouldShowStartingPopups) return;

        if (canShow && !mAlbum.hasTitle() && mInitialAlbumPhotoCount >= 10) {
            EventLogger.logEvent("ALBUM_PROMPT_TITLE_SHOW");
            PopupMessageDialogFragment.showMessageBoxWithTextFieldAndIcon(getActivity(), "main/edit", "Album title", "Nice album! Give it a title to make it special.", "", "Add a title",
                    "Save", "No thanks, maybe later",
                    new PopupMessageDialogFragment.OnTextPopupListener() {
                        @Override
                        public void onAccept(PopupMessageDialogFragment fragment, String text) {
                            EventLogger.logEvent("ALBUM_PROMPT_TITLE_SAVE");
                            mAlbum.setTitle(text);
                            mAlbum.resaveMetadata();
                            refreshDetails();
                            fragment.dismiss();
                            PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Saved");
                        }
                    },
                    "ALBUM_TITLE");
            // Stored when the prompt opens, not when it is saved, so declining still starts the
            // one-day wait.
            CloudUploader.setPrefLongByKey("LastAlbumTitlePopupShown", now);
        }
    }

    @Override
    public void onSelectPhotos(boolean show, ConfirmBar.ConfirmActionProvider callback) {
        super.onSelectPhotos(show, callback);

        // When selection mode ends the details are refreshed and the short title label is restored
        // as the toolbar's center view.
        if (!show) {
            refreshDetails();
            mToolbar.setCenterView(mShortTitleLabel);
        }
    }

    @Override
    protected List<ActionGridView.ActionItem> getLongPressActionItems() {
        final BaseMainActivity activity = (BaseMainActivity)getActivity();

        List<ActionGridView.ActionItem> items = new LinkedList<>();

        ActionGridView.ActionItem item;

        if (!Application.get().isReadOnly()) {
            items.add(ActionGridView.createEditDetailsAction(activity));
        }
        items.add(ShareUtils.createSaveAction(activity, null, true));

        items.add(ActionGridView.createActionItem("Share", "menu/share", new ActionGridView.ActionItemClickListener() {
            @Override
            public void performAction(final List<AnnotatedQuad> photos) {
                Runnable shareAction = new Runnable() {
                    @Override
                    public void run() {
                        ShareUtils.shareToApp(null, activity, getAlbum(), photos, null, false, null, null);
                        EventLogger.logEvent("SHARE_UNKNOWN", photos.size());
                    }
                };

                // When checkLocks reports the share lock, the user is sent to the account screen
                // and the share runnable is not run.
                if (AccountView.checkLocks(AccountView.LockType.SHARE, activity)) {
                    activity.gotoAccountController("SHARE", true);
                } else {
                    shareAction.run();
                }
            }
        }, AccountView.LockType.SHARE, true));

        items.add(ActionGridView.createCollageAction(activity));

        if (!Application.get().isReadOnly()) {
            if (!Application.get().isMiniApp()) {
                items.add(ActionGridView.createVideoSlideshowAction(activity));
            }

            // Created here but added after the move action, so Reorder appears after Move.
            item = new ActionGridView.ActionItem(StringsLocalizer.Localize("Reorder"), IconFactory.getIconDrawable("menu/reorder"), new ActionGridView.ActionItemClickListener() {
                @Override
                public void performAction(final List<AnnotatedQuad> photos) {
                    onPhotoReorder();
                }
            });
            items.add(createMoveAction(activity, this, mAlbum));
            items.add(item);

            items.add(ActionGridView.createDeleteAction(activity, this));
        }

        return items;
    }

    private void setShortTitleVisible(boolean shown) {
        // Guard so repeated layout callbacks with the same answer do not restart the animation.
        if (mShortTitleVisible != shown) {
            mShortTitleVisible = shown;

            // Cancelling and starting from the current phase lets a reversal mid-fade continue
            // from where the label is; each run still lasts 200 ms whatever the distance.
            mShortTitleAnimator.cancel();
            mShortTitleAnimator.setFloatValues(mShortTitleAnimPhase, mShortTitleVisible ? 1.0f : 0.0f);
            mShortTitleAnimator.start();
        }
    }

    public void setShortTitleAnimPhase(float phase) {
        mShortTitleAnimPhase = phase;

        // At phase 0 the label is pushed down by the toolbar height minus its top, placing it just
        // below the toolbar; e.g. height 56 and top 10 give 46, and phase 0.5 gives an offset of
        // 23.
        float maxOffset = mToolbar.getHeight() - mShortTitleLabel.getTop();
        mShortTitleLabel.setTranslationY(maxOffset * (1.0f - phase));
        // Raising phase to the sixth power keeps the label almost invisible until late: phase 0.5
        // gives alpha about 0.016, phase 0.9 about 0.53.
        mShortTitleLabel.setAlpha((float)Math.pow(phase, 6.0f));
    }

    protected void refreshDetails() {
        super.refreshDetails();

        HeaderView headerView = getHeaderView();

        // The trimmed title feeds both the toolbar label and the header.
        String title = mAlbum.getTitle().trim();

        mShortTitleLabel.setText(title);

        // The hint invites adding a title, so it is hidden in read-only mode, where the title
        // cannot be edited.
        boolean showTitleHint = !mAlbum.hasTitle() && !Application.get().isReadOnly();
        headerView.setText(title,
                Formatter.formatMetadataForAlbum(mAlbum.metadata(), mAlbum.getQuads().size(), true, true),
                showTitleHint,
                mAlbum.hasAudio());
        // Requests a new measure because the label text may have changed length.
        mShortTitleLabel.requestLayout();
    }

    /**
     * Opens the original-shots screen, focused on initFileName; onShowOtherOptions passes null.
     */
    public void onEditOriginals(String initFileName) {
        OriginalShotsController controller = new OriginalShotsController(getActivity(), mAlbum, this);
        EventLogger.logEvent("ALBUM_VIEW_AND_EDIT_ORIGINAL_SHOTS", "AlbumId", mAlbum.getId());

        controller.focusOn(initFileName);

        final Controller prevTopController = getControllerStack().getTopController();

        getControllerStack().push(controller, getControllerStack().fadeSlideBottomTransition());

        // remove the previous top controller from the stack after a delay
        if (prevTopController != this) {
            // After 1000 ms the controller that was on top before the push is dropped from the
            // stack when it is not this album, so popping the originals screen does not lead back
            // to it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (prevTopController != null) {
                        getControllerStack().remove(prevTopController);
                    }
                }
            }, 1000);
        }
    }

    public void onEditDetails() {
        onEditDetails(false);
    }

    /**
     * The details popup gets the album's metadata parsed from its file, or an empty dictionary
     * when parsing fails, plus the cover photo; when the popup closes the metadata is saved only
     * if it differs from the file.
     */
    private void onEditDetails(boolean scrollToBottom) {
        PhotoDetailsController detailsController = new PhotoDetailsController();
        detailsController.show(getActivity().getSupportFragmentManager(), "DETAILS");

        NSDictionary oldProperties = null;

        try {
            oldProperties = (NSDictionary) PropertyListParser.parse(mAlbum.metadataFile());
        }
        catch (Exception e) {
            oldProperties = new NSDictionary();
        }
        detailsController.setModel(oldProperties, true, mAlbumPath);

        if (scrollToBottom) {
            detailsController.scrollToBottom();
        }

        File photoFile = mAlbum.findCoverPhoto();

        if (photoFile != null) {
            // Derives thumbnail names from the cover path, e.g. /a/p.jpg gives /a/p_thumb2.jpg and
            // /a/p_thumb.jpg.
            File thumb2File = new File(photoFile.getAbsolutePath().replace(".jpg", "_thumb2.jpg"));
            File thumbFile = new File(photoFile.getAbsolutePath().replace(".jpg", "_thumb.jpg"));

            // Prefers the _thumb2 file, falls back to _thumb only when the full photo is missing,
            // and otherwise decodes the full photo.
            if (thumb2File.exists())
                photoFile = thumb2File;
            else if (!photoFile.exists())
                photoFile = thumbFile;

            Bitmap photo = TurboJpeg.decodeFile(photoFile);
            detailsController.setPhoto(getActivity(), photo);
        }

        // The same dictionary object handed to setModel, so any change made to it while the popup
        // is open shows up in the comparison below.
        final NSDictionary newProperties = oldProperties;

        detailsController.setAfterPopupListener(new BaseController.AfterPopListener() {
            @Override
            public void onAfterPop() {
                try {
                    NSDictionary props;

                    try {
                        // Re-reads the file at close time so the comparison is against what is on
                        // disk now, not against the dictionary that may have been edited.
                        props = (NSDictionary)PropertyListParser.parse(mAlbum.metadataFile());
                    }
                    catch (Exception e) {
                        props = new NSDictionary();
                    }

                    // Unchanged details write nothing and show no confirmation.
                    if (!MetadataUtils.isEqual(props, newProperties)) {
                        boolean succeeded = mAlbum.resaveMetadata(newProperties);
                        refreshDetails();
                        EventLogger.logEvent("ALBUM_METADATA", "AlbumId", mAlbum.getId(), "Success", succeeded);
                        PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Details saved");
                    }
                }
                catch (Exception e) {
                    Log.d("AlbumDetails", e.toString());
                }
            }
        });
    }

    /**
     * Shows the option sheet described by an asset JSON; does nothing if the album is not loaded
     * or the asset cannot be read.
     */
    protected void onShowOtherOptions() {
        if (mAlbum == null) return;

        EventLogger.logEvent("ALBUM_OPTIONS");
        String nataliTaliJson = AssetsUtils.loadJsonFromAssets(getActivity(), "memos/album_menu_actions.json");

        if (nataliTaliJson == null) {
            Log.w(AlbumController.class.getSimpleName(), "Unable to load json for album menu");
            return;
        }

        NataliTaliMemo memo = new NataliTaliMemo(getActivity(), nataliTaliJson, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                // Pops the sheet before dispatching, so each action starts from the screen beneath
                // it; tags are matched ignoring case and an unknown tag only closes the sheet.
                getActivity().getControllerStack().pop();

                if (tag.equalsIgnoreCase("DELETE")) {
                    onDeleteAlbum();
                }
                else if (tag.equalsIgnoreCase("EDIT")) {
                    onEditDetails();
                }
                else if (tag.equalsIgnoreCase("COVER")) {
                    onChangeCover();
                }
                else if (tag.equalsIgnoreCase("EDIT_SCANS")) {
                    onEditOriginals(null);
                }
            }
        });
        PopupMessageController.showFromBottom(getActivity(), memo);
    }

    public void onDeleteAlbum() {
        // Performs the deletion: removes the album file, notifies the callback if one was given,
        // returns to the bottom of the stack and confirms.
        final Utils.GenericCallback callback = new Utils.GenericCallback() {
            @Override
            public void run() {
                EventLogger.logEvent("DELETE_ALBUM", mAlbum.getQuads().size());
                FileUtils.deleteFile(mAlbum.getFile(), true);
                if (mAlbumActionsCallback != null) mAlbumActionsCallback.onAlbumDeleted(mAlbum.getFile());

                // popTo(0) leaves only the bottom controller, since this album no longer exists to
                // return to.
                getControllerStack().popTo(0);
                PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Deleted");
            }
        };

        final Utils.GenericCallback confirmCallback = new Utils.GenericCallback() {
            @Override
            public void run() {
                // The backup warning is shown only to logged-in users; otherwise the message is
                // empty.
                String message = CloudUploader.isLoggedIn() ? "Album’s backup copy will also be deleted" : "";
                String title = StringsLocalizer.Localize("Delete this album?");
                String button = StringsLocalizer.Localize("Delete");

                PopupMessageController.show(getActivity(), "main/delete", title, message, button, "Cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.run();
                    }
                }) ;
            }
        };

        // Albums of 5 or more photos go to the delete survey, which is handed the confirm dialog
        // for logged-in users and the direct delete otherwise; smaller albums always get the
        // confirm dialog. E.g. 3 photos asks to confirm, while 7 photos when logged out hands the
        // survey the direct delete.
        if (mAlbum.getQuads().size() >= 5) {
            showDeleteSurvey(true, CloudUploader.isLoggedIn() ? confirmCallback : callback);
        }
        else {
            confirmCallback.run();
        }
    }

    /**
     * Lets the user pick one of this album's photos as the cover.
     */
    private void onChangeCover() {
        PhotoSelector photoSelector = new PhotoSelector(getActivity());
        photoSelector.setQuads(mAnnotatedQuads);
        photoSelector.setCallback(new PhotoSelector.Callback() {
            @Override
            public void onPhotoSelected(int index) {
                NSDictionary metadata = mAlbum.metadata();
                // The cover is stored as the chosen photo's reorder id under CoverPhoto in the
                // metadata dictionary, which is then written back by resaveMetadata.
                metadata.put("CoverPhoto", mAnnotatedQuads.get(index).getReorderId());

                boolean succeeded = mAlbum.resaveMetadata();

                // Closes the picker before logging and confirming.
                getControllerStack().popTo(getController());

                EventLogger.logEvent("ALBUM_NEW_COVER", "AlbumId", mAlbum.getId(), "Success", succeeded);

                PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Saved");
            }
        });

        ControllerStack stack = getControllerStack();
        stack.push(photoSelector, stack.fadeSlideBottomTransition());
    }

    /**
     * animate selects between the album-saved and photos-saved messages and also decides whether
     * creation events are logged.
     */
    public void showAlbumSavedPopup(boolean animate) {
        String message = animate ? "Album saved!" : "Photos saved!";
        // Clearing the flag keeps the title prompt from appearing on top of this message.
        shouldShowStartingPopups = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", message);
            }
        }, 300);

        if (animate) {
            // The library listing used to count albums runs on a separate thread.
            new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Library lib = Library.getDefault();
                    int albums = lib.listAlbums(false).length;
                    EventLogger.logEvent("SAVE_ALBUM");
                    // Event name follows the album count: 3 albums logs CREATE_ALBUM_3, 5 or more
                    // logs CREATE_ALBUM_AFTER_5, and exactly 1 also sends the level-achieved event
                    // when that logger exists.
                    if (albums < 5) {
                        if (albums == 1 && EventLogger.getFBLogger() != null) {
                            EventLogger.getFBLogger().logEvent("fb_mobile_level_achieved");
                        }
                        EventLogger.logEvent(String.format(Locale.getDefault(), "CREATE_ALBUM_%d", albums));
                    } else {
                        EventLogger.logEvent("CREATE_ALBUM_AFTER_5");
                    }
                } catch (Exception e) {
                }
                }
            }).start();
        }
    }

    @Override
    public List<ActionGridView.ActionItem> buildActionButtons() {
        // The move action returns to whichever controller is on top when the buttons are built.
        Controller c = getControllerStack().getTopController();
        BaseMainActivity activity = (BaseMainActivity)getActivity();
        ArrayList<ActionGridView.ActionItem> items = new ArrayList<>();

        items.add(ActionGridView.createEditDetailsAction(activity));

        items.add(createMoveAction(activity, c, mAlbum));
        items.add(new ActionGridView.ActionItem(StringsLocalizer.Localize("Reorder"), IconFactory.getIconDrawable("menu/reorder"), new ActionGridView.ActionItemClickListener() {
            @Override
            public void performAction(final List<AnnotatedQuad> photos) {
                onPhotoReorder();
            }
        }));

        items.add(ActionGridView.createDeleteAction(activity, this));

        return items;
    }

    @Override
    protected DrawableView createToolBarLeftButton() {
        // Back button that delegates to onToolbarBack.
        DrawableView btn = DrawableView.createBackButton(getActivity(), false);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolbarBack();
            }
        });

        return btn;
    }

    /**
     * Runs after the stack is back at controller: reloads it when it is a photo selector, then
     * reports the move using the destination's metadata.
     */
    private static void afterMovePhotosDone(final BaseMainActivity activity, final Controller controller, final String albumPath,
                                    final List<AnnotatedQuad> selectedQuads, final boolean newAlbum) {
        String logEventName = newAlbum ? "MOVED_PHOTOS_TO_NEW_ALBUM" : "MOVED_PHOTOS_BETWEEN_ALBUMS";

        EventLogger.logEvent(logEventName);

        int count = selectedQuads.size();

        if (controller instanceof ActionGridView.PhotoSelector) {
            ((ActionGridView.PhotoSelector)controller).reload();
        }

        // Loaded before the popup so a new-album title can be added to this same dictionary and
        // written back.
        final NSDictionary details = Album.loadMetadata(albumPath);

        if (newAlbum) {
            // Memo layout as JSON: a done icon, a heading, the count text, a title text field
            // tagged ALBUM_NAME and a button tagged GO.
            String payload = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"main/done\" }," +
                            "{ \"Type\" : \"SmallSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h5\" }," +
                            "{ \"Type\" : \"SmallSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"%s\" }," +
                            "{ \"Type\" : \"BigSpace\" }," +
                            "{ \"Type\" : \"TextField\", \"Align\" : \"CENTER\", \"Placeholder\" : \"New album title\", \"Tag\" : \"ALBUM_NAME\" }," +
                            "{ \"Type\" : \"BigSpace\" }, " +
                            "{ \"Type\" : \"ActionButton\", \"Text\" : \"Save and close\", \"Tag\" : \"GO\" }, " +
                            "{ \"Type\" : \"BigSpace\" } ] }",
                    "Photos moved", String.format(StringsLocalizer.Localize("%d photos were moved to a new album."), count, ""));

            NataliTaliMemo movedMessage = new NataliTaliMemo(activity, payload, new NataliTaliMemo.OnActionListenerWithData() {
                @Override
                public void doActionWithData(NataliTaliMemo nataliTaliMemo, String data) {
                    String title = nataliTaliMemo.getTextFromTextField("ALBUM_NAME");
                    // An empty title leaves the metadata untouched; either way the dialog tagged
                    // MOVEDNEWALBUM is dismissed and the top controller popped.
                    if (!title.equals("")) {
                        details.put("Title", title);
                        Album.saveMetadata(albumPath, details);
                    }
                    PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MOVEDNEWALBUM");
                    activity.getControllerStack().pop();
                }
            });

            PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), movedMessage, "MOVEDNEWALBUM");
        } else {
            // The destination title goes into the message, and the singular text is used unless
            // more than one photo moved.
            String title = Album.getTitle(details);
            PopupMessageController.show(activity,
                    "main/done",
                    "Photos moved",
                    count > 1 ?
                            String.format(StringsLocalizer.Localize("%d photos have been moved to the album \"%@\""), count, title) :
                            String.format(StringsLocalizer.Localize("1 photo has been moved to the album \"%@\""), title),
                    "Open album",
                    "Close",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the destination album in place of the top controller, with no
                            // delete callback.
                            AlbumController albumController = new AlbumController(activity, new File(albumPath), null);

                            ControllerStack stack = activity.getControllerStack();
                            stack.replace(albumController, stack.fadeSlideBottomTransition());
                        }
                    });
        }
    }

    private static void doMovePhotos(final BaseMainActivity activity, final Controller controller, final String albumPath,
                                    final List<AnnotatedQuad> selectedQuads, final boolean newAlbum) {
        // Loading screen with back disabled so the user cannot leave while files move.
        LoadingController loading = new LoadingController(activity);
        loading.setText(StringsLocalizer.Localize("Processing..."));
        loading.setBackDisabled(true);
        activity.getControllerStack().push(loading, ControllerStack.fadeTransition());

        Promise.runAsync(new Runnable() {
            @Override
            public void run() {
                // A false result is turned into an exception so the promise takes its error path.
                if (!Library.getDefault().moveQuads(selectedQuads, albumPath, CloudUploader.getInstance())) {
                    throw new RuntimeException();
                }
            }})
            .onSuccess(new Promise.SuccessCallback<Object>() {
                @Override
                public void onSuccess(Object value) {
                    // The result popup waits until the pop back to controller completes, so it
                    // appears over that screen.
                    activity.getControllerStack().popTo(controller).onCompletion(new Promise.Callback() {
                        @Override
                        public void run() {
                            afterMovePhotosDone(activity, controller, albumPath, selectedQuads, newAlbum);
                        }
                    });
                }})
            .onError(new Promise.Callback<Object>() {
                @Override
                public void run() {
                    // On failure the stack returns to controller and a toast reports the error;
                    // afterMovePhotosDone is not run.
                    activity.getControllerStack().popTo(controller);
                    Toast.makeText(activity, StringsLocalizer.Localize("Error moving photos"), Toast.LENGTH_LONG).show();
                }
            });
    }

    /**
     * Pushes an album picker; choosing an existing or new album starts doMovePhotos, and
     * cancelling returns to controller.
     */
    public static void movePhotos(final BaseMainActivity activity, final List<AnnotatedQuad> selectedQuads, Album exclude, final Controller controller) {
        AlbumSelector albumSelector = new AlbumSelector(activity);
        if (exclude != null) {
            // Excludes the source album so photos cannot be moved into the album they are already
            // in.
            albumSelector.addExcludedAlbum(exclude);
        }
        albumSelector.setCallbacks(new AlbumsAdapter.AlbumAdapterCallbacks() {
            @Override
            public void onCancel() {
                // go back to the controller the move started from
                ControllerStack stack = controller.getControllerStack();
                stack.popTo(controller, stack.fadeSlideBottomTransition());
            }

            @Override
            public void onNewAlbum() {
                // The new album's folder is created before the move so moveQuads gets a path that
                // exists.
                File albumPath = Library.getDefault().newAlbumFile();

                try {
                    albumPath.mkdirs();
                    doMovePhotos(activity, controller, albumPath.getAbsolutePath(), selectedQuads, true);
                } catch (Exception e) {
                }

            }

            @Override
            public void onAlbumSelected(final File albumPath) {
                doMovePhotos(activity, controller, albumPath.getAbsolutePath(), selectedQuads, false);
            }

            @Override
            public void onAlbumsChanged(boolean justDeleted) {

            }
        });

        ControllerStack stack = activity.getControllerStack();
        stack.push(albumSelector, ControllerStack.wizardScreenTransition());
    }

    /**
     * Shared factory used by both menus; c is the controller the move returns to and srcAlbum is
     * excluded from the picker.
     */
    public static ActionGridView.ActionItem createMoveAction(final BaseMainActivity activity, final Controller c, final Album srcAlbum) {
        return new ActionGridView.ActionItem(StringsLocalizer.Localize("Move"),
                IconFactory.getIconDrawable("menu/move_photos"),
                new ActionGridView.ActionItemClickListener() {
                    @Override
                    public void performAction(final List<AnnotatedQuad> photos) {
                        movePhotos(activity, photos, srcAlbum, c);
                    }
                });
    }
}
