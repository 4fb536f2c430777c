/*
 * Shows a bottom panel of tappable actions in a non-scrolling grid, with an optional title view
 * stacked above it, and runs the chosen action on the photos the PhotoSelector reports as
 * selected. Callers fill the grid through setActionItems or setShareMode. The inner Adapter reads
 * the shared mActionItems, mSpanCount, mEnabled and isShareMode fields at bind time, so changes to
 * them are followed by notify calls. In short mode only two rows show, with the last cell replaced
 * by a More cell that expands the rest. After item changes the view waits for the RecyclerView
 * item animator to go idle, then tells the selector the grid size changed.
 */
package com.dordanor.Views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.CollageController;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.Algo;
import com.dordanor.Metadata.Controllers.BaseController;
import com.dordanor.Metadata.Controllers.MultiPhotoDetailsController;
import com.dordanor.Metadata.Controllers.PhotoDetailsController;
import com.dordanor.SlideshowVideoController;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class ActionGridView extends LinearLayout {
    /**
     * Padding in dp applied to all four sides of any title view passed to setTitleView.
     */
    private static final float TITLE_PAD_DP = 5;
    /**
     * Starting span count, used both for the layout manager and for mSpanCount until
     * setColumnCount is called.
     */
    private static final int DEFAULT_COL_COUNT = 3;
    private PhotoSelector mPhotoSelector;
    private List<ActionItem> mActionItems;
    private RecyclerView mRecycler;
    private View mTitleView;
    /**
     * Mirrors the layout manager's span count; the adapter uses it to compute the short-mode limit
     * of two rows, so both must change together.
     */
    private int mSpanCount = DEFAULT_COL_COUNT;
    /**
     * One enabled flag for every cell, set by setEnabled and read by each holder when it is bound.
     */
    private boolean mEnabled;
    /**
     * Set true by setShareMode and never reset in this class; while true the adapter shows every
     * item and no More cell.
     */
    private boolean isShareMode = false;

    /**
     * photoSelector may be null for onItemClicked and setShareMode, which check it, but
     * createActionGridView reads the selection without a check.
     */
    public ActionGridView(Context context, PhotoSelector photoSelector) {
        super(context);
        mPhotoSelector = photoSelector;
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        int padding = UIUtils.dpToPxi(10, getContext());
        setPadding(padding, padding, padding, padding);

        mRecycler = new RecyclerView(getContext());
        mRecycler.suppressLayout(false);
        // Vertical scrolling is turned off so the grid takes its full height inside this
        // wrap-content layout instead of scrolling.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), DEFAULT_COL_COUNT) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        mRecycler.setLayoutManager(layoutManager);
        // Index 0 puts the grid first; a title view added later at index 0 pushes the grid below
        // it.
        addView(mRecycler, 0,
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Adapter adapter = new Adapter();
        // Item ids are positions (see getItemId), so they identify grid slots rather than
        // particular actions.
        adapter.setHasStableIds(true);
        mRecycler.setAdapter(adapter);
        // The list is created after the adapter is attached, which is why getItemCount tolerates a
        // null list.
        mActionItems = new ArrayList<>();

        LayoutTransition layoutTransition = new LayoutTransition();
        // With the appearing and disappearing animators removed, children such as the title appear
        // and vanish at once, while the remaining change animations run for 600 ms.
        layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, null);
        layoutTransition.setAnimator(LayoutTransition.APPEARING, null);
        layoutTransition.setDuration(600);
        setLayoutTransition(layoutTransition);
    }

    /**
     * Rebinds every cell so current values of mEnabled, isShareMode and the item list are picked
     * up.
     */
    public void refresh() {
        if (mRecycler != null) {
            Adapter adapter = ((Adapter) mRecycler.getAdapter());
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The adapter reads mSpanCount when it next counts or binds; a count of 4 gives a short-mode
     * limit of 8 cells.
     */
    public void setColumnCount(int count) {
        mSpanCount = count;
        ((GridLayoutManager) Objects.requireNonNull(mRecycler.getLayoutManager()))
                .setSpanCount(count);
    }

    /**
     * Passing the current view does nothing; passing null removes the title. Any padding the new
     * view already had is overwritten.
     */
    public void setTitleView(View view) {
        if (mTitleView != view) {
            if (mTitleView != null) {
                removeView(mTitleView);
            }
            mTitleView = view;
            if (view != null) {
                int padding = UIUtils.dpToPxi(TITLE_PAD_DP, getContext());
                mTitleView.setPadding(padding, padding, padding, padding);
                addView(view, 0,
                        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            requestLayout();
        }
    }

    /**
     * Same as the full overload with no share provider.
     */
    public void setShareMode(BaseMainActivity baseMainActivity, boolean isAlbumMode,
                             boolean locks) {
        setShareMode(baseMainActivity, null, isAlbumMode, locks);
    }

    /**
     * Replaces the actions with share actions and switches the panel into share mode. The title
     * shows the selection count, which is 0 when there is no selector.
     */
    public void setShareMode(BaseMainActivity baseMainActivity, ShareUtils.ShareProvider shareProvider,
                             boolean isAlbumMode,
                             boolean locks) {

        List<ActionItem> actionItems = ShareUtils.createShareActionItems(baseMainActivity, null, shareProvider,
                isAlbumMode, locks);
        setActionItems(actionItems);
        // The flag is set after setActionItems, so the refresh below makes the adapter re-read its
        // count and cells with share mode on.
        isShareMode = true;
        refresh();
        int numItemsSelected
                = mPhotoSelector != null ? mPhotoSelector.getSelectedPhotos().size() : 0;
        setTitleView(ShareUtils.getShareTitleView(shareProvider, getContext(), numItemsSelected));
    }

    /**
     * Defaults to short mode, capping the grid at two rows until More is tapped.
     */
    public void setActionItems(List<ActionItem> items) {
        setActionItems(items, true);
    }

    /**
     * Copies the items into the shared list, so later changes to the caller's list are not seen.
     */
    public void setActionItems(List<ActionItem> items, boolean isShortMode) {
        int oldCount = mActionItems.size();
        int newCount = items.size();
        mActionItems.clear();
        mActionItems.addAll(items);
        // Without an adapter the list is still updated, but no notification or animation wait
        // happens.
        Adapter adapter = ((Adapter) mRecycler.getAdapter());
        if (adapter == null) return;
        adapter.isShortMode = isShortMode;
        // Growing from 4 to 7 items marks 0..3 changed and inserts 3 at 4. Shrinking from 7 to 4
        // removes 3 at 4 and marks 0..3 changed. Equal counts remove none and change all.
        if (oldCount < newCount) {
            adapter.notifyItemRangeChanged(0, oldCount);
            adapter.notifyItemRangeInserted(oldCount, items.size() - oldCount);
        } else {
            adapter.notifyItemRangeRemoved(newCount, oldCount - newCount);
            adapter.notifyItemRangeChanged(0, newCount);
        }
        requestLayout();
        // Posting defers the animation check until after the current work on this thread, once the
        // item animator has had a chance to start.
        new Handler().post(waitForAnimationsToFinishRunnable);
    }

    /**
     * Same as the overload with no share provider.
     */
    public void setNumberOfSelectedItems(int numItemsSelected) {
        setNumberOfSelectedItems(null, numItemsSelected);
    }

    public void setNumberOfSelectedItems(ShareUtils.ShareProvider shareProvider, int numItemsSelected) {
        // The grid is enabled only while at least one photo is selected; in share mode the title
        // is rebuilt with the new count.
        setEnabled(numItemsSelected != 0);
        if (isShareMode)
            setTitleView(ShareUtils.getShareTitleView(shareProvider, getContext(), numItemsSelected));
    }

    /**
     * Only mEnabled and cell and title colours change; super.setEnabled is not called, so the
     * View's own enabled state stays as it was.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        if (mRecycler.getAdapter() != null)
            mRecycler.getAdapter().notifyDataSetChanged();
        if (mTitleView instanceof Label) {
            ((Label) mTitleView).setColor(enabled
                    ? StyleGuide.COLOR.PRIMARY
                    : StyleGuide.COLOR.TEXT_SECONDARY);
        }
    }

    /**
     * photos is null when there is no selector. Items that allow disabling demand a non-empty
     * selection; other items run their listener even with a null or empty list.
     */
    private void onItemClicked(ActionItem item) {
        List<AnnotatedQuad> photos;
        if (mPhotoSelector != null) {
            photos = mPhotoSelector.getSelectedPhotos();
        } else {
            photos = null;
        }
        if (item.mAllowDisable && (photos == null || photos.size() == 0)) {
            showNoSelectionAlert();
        } else if (item.mClickListener != null && item.mEnabled) {
            item.mClickListener.performAction(photos);
        }
    }

    /**
     * Shows the prompt on whichever activity is current, with no icon.
     */
    private static void showNoSelectionAlert() {
        PopupMessageController.showAutoDisappearingMessage(
                BaseActivity.getCurrentActivity(),
                null,
                "Select photos to continue");
    }

    /**
     * Kept in a field so the same instance can be posted again from the finished listener.
     */
    private Runnable waitForAnimationsToFinishRunnable = new Runnable() {
        @Override
        public void run() {
            waitForAnimationsToFinish();
        }
    };

    /**
     * Reposts the check instead of finishing directly, because new animations may have started by
     * the time this fires.
     */
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener animationFinishedListener
            = new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
        @Override
        public void onAnimationsFinished() {
            new Handler().post(waitForAnimationsToFinishRunnable);
        }
    };

    /**
     * isRunning with a listener registers it to be called once running animations end; when
     * nothing animates, completion is reported at once.
     */
    private void waitForAnimationsToFinish() {
        if (mRecycler.isAnimating()) {
            mRecycler.getItemAnimator().isRunning(animationFinishedListener);
        } else {
            onRecyclerViewAnimationsFinished();
        }
    }

    /**
     * Lets the selector react to the grid's new size.
     */
    private void onRecyclerViewAnimationsFinished() {
        if (mPhotoSelector != null) {
            mPhotoSelector.onGridSizeChanged();
        }
    }


    /**
     * Builds a panel titled "Choose an action" with bottom gravity in FrameLayout params, so it
     * sits at the bottom of a FrameLayout parent. Its starting enabled state follows the current
     * selection, so selector must be non-null here.
     */
    public static ActionGridView createActionGridView(
            Context context,
            PhotoSelector selector) {
        ActionGridView actionGridView = new ActionGridView(context, selector);
        Label label = new Label(context);
        label.setText(StringsLocalizer.localize("Choose an action"));
        label.setGravity(Gravity.CENTER);
        label.setStyle(StyleGuide.Style.ITEM);
        label.setColor(StyleGuide.COLOR.PRIMARY);
        actionGridView.setTitleView(label);
        actionGridView.setBackgroundResource(R.drawable.action_grid_bg);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        actionGridView.setLayoutParams(layoutParams);
        // Enables the cells and sets the title colour from whether any photo is selected now.
        actionGridView.setNumberOfSelectedItems(selector.getSelectedPhotos().size());
        return actionGridView;
    }

    /**
     * Defaults to no lock and to requiring a selection.
     */
    public static ActionItem createActionItem(String text,
                                              String iconName,
                                              ActionItemClickListener listener) {
        return createActionItem(text, iconName, listener, null, true);
    }

    /**
     * For names ending in ".png" the drawable comes from resources instead of IconFactory, looked
     * up by the name without that suffix, so "menu/a.png" becomes "menu/a". The text is localized
     * before storing.
     */
    public static ActionItem createActionItem(String text,
                                              String iconName,
                                              ActionItemClickListener listener,
                                              AccountView.LockType lockType,
                                              boolean allowDisable) {
        Drawable drawable = IconFactory.getIconDrawable(iconName);
        if (iconName.endsWith(".png")) {
            String maskedIconName = iconName.replace(".png", "");
            int id = AssetsUtils.getDrawableIdFromName(maskedIconName);
            drawable = Application.get().getDrawable(id);
        }
        return new ActionItem(
                StringsLocalizer.Localize(text),
                drawable,
                listener,
                lockType,
                allowDisable);
    }

    /**
     * Receives the selected photos, or null when the grid has no selector.
     */
    public interface ActionItemClickListener {
        void performAction(final List<AnnotatedQuad> photos);
    }

    /**
     * Plain holder whose fields the outer class reads directly when binding and clicking.
     */
    public static class ActionItem {
        private Drawable mDrawable;
        private String mText;
        private boolean mEnabled = true;
        private ActionItemClickListener mClickListener;
        private AccountView.LockType mLockType;
        /**
         * When true, the item needs a selection before it runs and greys out with the grid; when
         * false its icon tint is cleared and it runs regardless.
         */
        private boolean mAllowDisable;

        public ActionItem(String text, Drawable drawable, ActionItemClickListener clickListener,
                          AccountView.LockType lock, boolean allowDisable) {
            mText = text;
            mDrawable = drawable;
            mLockType = lock;
            mClickListener = clickListener;
            mAllowDisable = allowDisable;
        }

        /**
         * Defaults to no lock and to requiring a selection.
         */
        public ActionItem(String text, Drawable drawable, ActionItemClickListener clickListener) {
            this(text, drawable, clickListener, null, true);
        }
    }

    /**
     * When the save lock applies, the click opens the account controller instead of saving; the
     * SAVE lock type also drives the cell's lock badge.
     */
    public static ActionItem createSaveAction(final BaseMainActivity activity) {
        return new ActionItem(
                StringsLocalizer.Localize("Save"),
                IconFactory.getIconDrawable("menu/save"),
                new ActionItemClickListener() {
                    @Override
                    public void performAction(final List<AnnotatedQuad> photos) {
                        if (AccountView.checkLocks(AccountView.LockType.SAVE, activity)) {
                            activity.gotoAccountController("CAMERAROLL", true);
                        } else {
                            PhotoUtils.savePhotos(activity, photos);
                        }
                    }
                },
                AccountView.LockType.SAVE,
                true);
    }

    /**
     * Unless locked, tapping turns this same grid into share mode, not album mode, with locks on.
     */
    public static ActionItem createShareAction(final BaseMainActivity activity,
                                               final ActionGridView actionGridView) {
        return createActionItem(
                "Share",
                "menu/share",
                new ActionItemClickListener() {
                    @Override
                    public void performAction(List<AnnotatedQuad> photos) {
                        if (AccountView.checkLocks(AccountView.LockType.SHARE, activity)) {
                            activity.gotoAccountController("SHARE", true);
                        } else {
                            actionGridView.setShareMode(activity, false, true);
                        }
                    }
                },
                AccountView.LockType.SHARE,
                true);
    }

    /**
     * One photo edits its own metadata with a thumbnail preview. Several photos get a model
     * holding "Models" and "Thumbs" arrays. After the popup closes, any remaining fields are
     * written back into each photo's quad file.
     */
    public static ActionItem createEditDetailsAction(final BaseMainActivity activity) {
        return new ActionItem(
                StringsLocalizer.Localize("Edit"),
                IconFactory.getIconDrawable("menu/edit_details"),
                new ActionItemClickListener() {
                    @Override
                    public void performAction(final List<AnnotatedQuad> photos) {

                        final NSDictionary model = new NSDictionary();
                        NSDictionary modelCopy = new NSDictionary();
                        // photos is assumed non-empty, which the default allowDisable check
                        // ensures before any click reaches here.
                        final boolean single = photos.size() == 1;
                        PhotoDetailsController controller;
                        if (single) {
                            AnnotatedQuad quad = photos.get(0);
                            model.putAll(quad.getMetadata());
                            controller = new PhotoDetailsController();
                            // The controller is shown before its photo and model are set.
                            controller.show(activity.getSupportFragmentManager(), "DETAILS");
                            controller.setPhoto(activity, Algo.loadBitmap(quad.getExtractedThumbFile()));
                        } else {
                            controller = new MultiPhotoDetailsController();
                            controller.show(activity.getSupportFragmentManager(), "DETAILS");
                            NSArray metaDataArray = new NSArray(photos.size());
                            NSArray thumbsArray = new NSArray(photos.size());
                            for (int i = 0; i < photos.size(); ++i) {
                                metaDataArray.setValue(i, photos.get(i).getMetadata());
                                thumbsArray.setValue(i, photos.get(i).getExtractedThumbFile());
                            }

                            model.put("Models", metaDataArray);
                            model.put("Thumbs", thumbsArray);
                        }

                        controller.setModel(model, false);
                        // Shallow snapshot of the model as given to the controller, used after the
                        // popup to detect edits to a single photo.
                        modelCopy.putAll(model);
                        controller.setAfterPopupListener(new BaseController.AfterPopListener() {
                            @Override
                            public void onAfterPop() {
                                try {
                                    // Dropping the arrays leaves only edited fields, so for
                                    // several photos a non-empty model means something was set.
                                    model.remove("Models");
                                    model.remove("Thumbs");
                                    boolean toUpdate;
                                    if (single) {
                                        toUpdate = !MetadataUtils.isEqual(model, modelCopy);
                                    } else {
                                        toUpdate = !model.isEmpty();
                                    }

                                    if (toUpdate) {
                                        // Each photo's quad file is reloaded, the fields are
                                        // merged into its inner entry and into the in-memory quad,
                                        // and the file is saved. Reloading per photo keeps earlier
                                        // writes when photos share a file.
                                        for (AnnotatedQuad quad : photos) {
                                            List<AnnotatedQuad> quads = new ArrayList<AnnotatedQuad>();
                                            AnnotatedQuad.quadsFromFile(
                                                    new File(quad.getQuadFile()),
                                                    quads,
                                                    null
                                            );

                                            quads.get(quad.getInnerPhotoIndex())
                                                    .getMetadata()
                                                    .putAll(model);
                                            quad.getMetadata().putAll(model);
                                            AnnotatedQuad.saveQuadsToFile(
                                                    new File(quad.getQuadFile()),
                                                    quads
                                            );
                                        }

                                        PopupMessageController.showAutoDisappearingMessage(
                                                activity,
                                                "main/done",
                                                "Details saved");
                                    }
                                } catch (Exception e) {
                                    Log.d("ActionGridView", e.toString());
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Accepts 2 to 6 photos, passing their extracted file paths. With 7 selected, a dialog asks
     * for 2-6 photos instead.
     */
    public static ActionItem createCollageAction(final BaseMainActivity activity) {
        return new ActionItem(
                StringsLocalizer.Localize("Collage"),
                IconFactory.getIconDrawable("menu/share/collage_share"),
                new ActionItemClickListener() {
                    @Override
                    public void performAction(final List<AnnotatedQuad> photos) {
                        List<String> photoPaths = new LinkedList<String>();
                        for (AnnotatedQuad quad : photos) {
                            photoPaths.add(quad.getExtractedFile());
                        }
                        if (photos.size() >= 2 && photos.size() <= 6) {
                            CollageController.afterCollagePhotoSelect(activity, photoPaths);
                        } else {
                            String message =
                                    String.format(StringsLocalizer.Localize("Please select %d-%d photos for collages"),
                                            2,
                                            6);
                            PopupMessageDialogFragment.show(activity.getSupportFragmentManager(),
                                    "DIALOG",
                                    "main/collage",
                                    "Photo collage",
                                    message,
                                    null,
                                    "Close",
                                    null);
                        }
                    }
                }
        );
    }

    /**
     * Accepts 5 to 100 photos; the slideshow lock is enforced only above 20. With the lock active,
     * 30 photos open the account controller while 15 go straight to the slideshow.
     */
    public static ActionItem createVideoSlideshowAction(final BaseMainActivity activity) {
        return new ActionItem(
                StringsLocalizer.Localize("Video"),
                IconFactory.getIconDrawable("menu/share/video_share"),
                new ActionItemClickListener() {
                    @Override
                    public void performAction(final List<AnnotatedQuad> photos) {
                        List<String> photoPaths = new LinkedList<String>();
                        for (AnnotatedQuad quad : photos) {
                            photoPaths.add(quad.getExtractedFile());
                        }
                        if (photos.size() >= 5 && photos.size() <= 100) {
                            if (AccountView.checkLocks(AccountView.LockType.SLIDESHOW, activity)
                                    && photos.size() > 20) {
                                activity.gotoAccountController("SLIDESHOW", true);
                            } else {
                                SlideshowVideoController.createSlideshow(activity, photoPaths);
                            }
                        } else {
                            String message =
                                    String.format(StringsLocalizer.Localize("Please select %d-%d photos for video slideshows"),
                                            5,
                                            100);
                            PopupMessageController.show(activity,
                                    "main/movie",
                                    "Video slideshow",
                                    message,
                                    null,
                                    "Close",
                                    null);
                        }
                    }
                }
        );
    }

    /**
     * Hands the photos to the selector's onDelete; this item has no lock and uses the default
     * allowDisable.
     */
    public static ActionItem createDeleteAction(final BaseActivity activity,
                                                final PhotoSelector selector) {
        return new ActionItem(
                StringsLocalizer.Localize("Delete"),
                IconFactory.getIconDrawable("menu/delete"),
                new ActionItemClickListener() {
                    @Override
                    public void performAction(final List<AnnotatedQuad> photos) {
                        selector.onDelete(photos);
                    }
                }
        );
    }

    /**
     * This class calls only getSelectedPhotos, onGridSizeChanged and onDelete on the selector.
     */
    public interface PhotoSelector {
        void onSelectionChanged();

        List<AnnotatedQuad> getSelectedPhotos();

        List<ActionItem> buildActionButtons();

        void onGridSizeChanged();

        void onDelete(List<AnnotatedQuad> items);

        void reload();
    }

    // /////////////////// Recycler View Holder //////////////////////

    private class ActionItemViewHolder extends RecyclerView.ViewHolder {
        private Label mText;
        private ImageView mIcon;
        private ImageView mBadge;
        /**
         * Copied from the bound item's mAllowDisable in onBindViewHolder before setEnabled is
         * called.
         */
        private boolean mCanDisable;

        public ActionItemViewHolder(View itemView) {
            super(itemView);
            mText = itemView.findViewById(R.id.text);
            mIcon = itemView.findViewById(R.id.icon);
            mBadge = itemView.findViewById(R.id.badge);
        }

        /**
         * When the cell cannot be disabled, the icon tint is cleared and the text colour is left
         * as it was.
         */
        public void setEnabled(boolean enabled) {
            if (!mCanDisable) {
                mIcon.setColorFilter(0);
                return;
            }
            if (enabled) {
                mIcon.setColorFilter(StyleGuide.COLOR.PRIMARY);
                mText.setColor(StyleGuide.COLOR.TEXT_BODY);
            } else {
                mIcon.setColorFilter(StyleGuide.COLOR.TEXT_SECONDARY);
                mText.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
            }
        }

        public void updateLockBadge(AccountView.LockType lockType) {
            // The badge shows only for a non-null lock type that checkLocks reports active; its
            // icon follows the grid's enabled flag.
            boolean locked = lockType != null && AccountView.checkLocks(lockType, getContext());
            if (locked) {
                mBadge.setVisibility(View.VISIBLE);
                String iconName = mEnabled ? "action/lock_circle_menu" : "action/lock_circle_disabled";
                Drawable drawable = IconFactory.getIconDrawable(iconName);
                mBadge.setImageDrawable(drawable);
            } else {
                mBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the shared item list into cells, adding a More cell when short mode hides items.
     */
    private class Adapter extends RecyclerView.Adapter<ActionItemViewHolder> {
        LayoutInflater mInflater;
        /**
         * Set by setActionItems and cleared when More is tapped.
         */
        private boolean isShortMode = true;

        public Adapter() {
            mInflater = LayoutInflater.from(getContext());
        }

        @Override
        public ActionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.action_item, parent, false);
            return new ActionItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ActionItemViewHolder holder, final int position) {
            // With span 3 the limit is 6 cells; with 8 items, position 5 becomes More and items 0
            // to 4 show.
            final int totalCountForShortMode = 2 * mSpanCount;
            if (!isShareMode
                    && isShortMode
                    && mActionItems.size() > totalCountForShortMode
                    && position == totalCountForShortMode - 1) {
                holder.mText.setText(StringsLocalizer.localize("More"));
                holder.mIcon.setImageDrawable(IconFactory.getIconDrawable("menu/share/more_share"));
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Expanding rebinds the More slot as its real item and inserts the rest.
                        // With 8 items and span 3, position 5 changes and 2 items are inserted at
                        // 6.
                        Adapter.this.isShortMode = false;
                        notifyItemChanged(totalCountForShortMode - 1);
                        notifyItemRangeInserted(totalCountForShortMode, mActionItems.size() - totalCountForShortMode);
                        // The grid grows after the insert, so the selector is told once the
                        // animations settle.
                        new Handler().post(waitForAnimationsToFinishRunnable);
                    }
                });
                holder.setEnabled(mEnabled);
                return;
            }
            // Positions match list indexes, since the More cell is the only substitution.
            final ActionItem item = mActionItems.get(position);
            holder.mCanDisable = item.mAllowDisable;
            holder.mText.setText(item.mText);
            holder.mIcon.setImageDrawable(item.mDrawable);
            holder.updateLockBadge(item.mLockType);
            holder.setEnabled(mEnabled);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Outside share mode and in short mode the count is capped at two rows, e.g. 6 for
            // span 3.
            int count = mActionItems != null ? mActionItems.size() : 0;
            return !isShareMode && isShortMode && count > mSpanCount * 2
                    ? mSpanCount * 2
                    : count;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
