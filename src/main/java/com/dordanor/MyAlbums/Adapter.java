/*
 * Feeds a sectioned RecyclerView with four fixed sections: a top card slot, the user's album list,
 * a "scan a new album" button and a subscribe banner that is hidden once the cloud account is
 * logged in. reloadAlbums lists the album folders on a background task and stores them in
 * mMyAlbumFiles. When it completes, it refreshes the cached upload status, the lock badge and the
 * Callbacks. Binding an album row loads its thumbnail count, metadata and cover on a worker
 * thread, then posts them into the holder's key/value store, where updateAlbumDetails reads them.
 * startMonitoring registers for the uploader's local broadcasts, each of which schedules a reload
 * after 200 ms, and stopMonitoring unregisters that receiver.
 */
package com.dordanor.MyAlbums;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSDictionary;
import com.dordanor.Account.AccountView;
import com.dordanor.Account.BenefitsScreen;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.MainActivity;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.SectionedRecyclerViewAdapter;
import com.dordanor.Utilities.SectionedRecyclerViewAdapter.ViewHolder;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.SyncIndicator;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Adapter that manages a recyclerview with <i>Sections</i>, where the items
 * and headers are usually different kinds of views
 */
public class Adapter extends SectionedRecyclerViewAdapter<ViewHolder, ViewHolder> {

    /**
     * Source of login and expiry state, of the upload status snapshot and of the cover downloads
     * started in onBindAlbum.
     */
    private final CloudUploader mCloudUploader;
    /**
     * Receives album open and create requests, and the has-albums flag after every reloadAlbums
     * run.
     */
    private final Callbacks mCallbacks;
    /**
     * Banner covers three of the four sections, so every method that handles Banner also checks
     * the section index (0 top card, 2 camera, 3 subscribe).
     */
    private enum SectionType { Banner, MyAlbums }
    // define the sections that form this recycler
    private static final SectionType mSections[] =
            { SectionType.Banner, SectionType.MyAlbums, SectionType.Banner, SectionType.Banner };
    /**
     * The ordinals are the header view types; with only two SectionType values, typeForHeaderView
     * never returns Label, so every header is an invisible placeholder.
     */
    private enum HeaderType { Invisible, Label }
    /**
     * The ordinals are the item view types: typeForItemView returns them and
     * onCreateItemViewHolder turns them back into constants with values().
     */
    private enum ItemType { Album, BannerCamera, BannerTopCard, BannerSubscribe }
    /**
     * Spacing used by ItemDecoration for every row's bottom gap and for the first banner's sides
     * and top.
     */
    public static final float ITEM_PAD_DP = 14.0f; // 14 DP
    /**
     * Fixed album row height, converted to pixels each time a row is created.
     */
    private static final float ITEM_H_DP = 224.0f;
    // data
    private final Library mLibrary;
    /**
     * Starts as an empty array rather than null, so counts and isMovePhotosAllowed work before the
     * first reload; reloadAlbums replaces the whole array.
     */
    private File mMyAlbumFiles[] = new File[0];
    /**
     * Set while a reloadAlbums run is active, so overlapping requests are dropped instead of
     * queued.
     */
    private final AtomicBoolean mReloadInProgress = new AtomicBoolean(false);
    /**
     * Last result of getUploadStatus, read by syncIndicatorStateForAlbum and isAlbumInSync; it
     * stays empty until refreshSyncState runs.
     */
    private JSONObject mLastSyncState = new JSONObject();
    /**
     * Most recently created camera button; refreshLocks adds or removes the lock badge on it, and
     * it is null until section 2 is first created.
     */
    private ViewGroup mCameraBanner;
    /**
     * When null, section 0 has no item, so the top card row vanishes from the list.
     */
    private TopCardView mTopCard;
    /// handles listening to sync broadcasts
    private final Handler mHandler = new Handler();

    /**
     * Implemented by the owner of the adapter; these are the only calls the adapter makes outward,
     * apart from navigation through MainActivity.
     */
    public interface Callbacks {
        void onAlbumsChanged(boolean hasAlbums);
        void createAlbum();
        void openAlbum(File album);
    }

    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public int getSectionCount() {
        // Always four sections, in the order given by mSections.
        return mSections.length;
    }
    /**
     * Counts depend on live state. For example, a logged-in user with three albums and no top card
     * gets 0, 3, 1, 0 for sections 0 to 3, while a logged-out user sees one more item in section
     * 3.
     */
    @Override
    public int getItemCountForSection(int section) {
        SectionType sectionType = mSections[section];
        switch (sectionType) {
            case Banner:
                if (section == 0)
                    return (mTopCard == null) ? 0 : 1; // only one banner card

                // hide the Subscribe card if user is logged in
                if (section==3)
                    return mCloudUploader.isLoggedIn()?0:1;

                return 1; // only one banner card
            case MyAlbums:
                // reloadAlbums can store whatever listAlbums returns, so a null result gives an
                // empty section here rather than a crash.
                return (mMyAlbumFiles == null) ? 0 : mMyAlbumFiles.length;
            default:
                return 0;
        }
    }
    /**
     * The position is ignored: all rows of a section share one type, and every banner section
     * other than 0 and 2 gets the subscribe card.
     */
    @Override
    public int typeForItemView(int section, int position) {
        SectionType st = mSections[section];
        if (st == SectionType.Banner) {
            if (section == 0)
                return ItemType.BannerTopCard.ordinal();
            else if (section == 2)
                return ItemType.BannerCamera.ordinal();
            else
                return ItemType.BannerSubscribe.ordinal();
        }
        return ItemType.Album.ordinal();
    }
    @Override
    public int typeForHeaderView(int section) {
        SectionType sectionType = mSections[section];
        if (sectionType == SectionType.Banner)
            return HeaderType.Invisible.ordinal();
        if (sectionType == SectionType.MyAlbums)
            return HeaderType.Invisible.ordinal();
        return HeaderType.Label.ordinal();
    }

    /**
     * The top card row is only an empty frame at creation time; the TopCardView itself is attached
     * during binding, so one card instance can move between holders.
     */
    @Override
    public ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        ItemType type = ItemType.values()[viewType];
        View view = null;
        Context ctx = parent.getContext();
        ViewGroup.LayoutParams flp;
        switch (type) {
            case Album:
                view = new AlbumView(ctx);
                flp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        UIUtils.dpToPxi(ITEM_H_DP, ctx));
                view.setLayoutParams(flp);
                break;
            case BannerCamera:
                view = createCameraButton(ctx);
                break;
            case BannerSubscribe:
                view = createSubscribeBanner(ctx);
                break;
            case BannerTopCard:
                view = new FrameLayout(ctx);
                // Clipping is turned off on the frame so the attached card can draw beyond the
                // frame's bounds.
                view.setClipToOutline(false);
                ((FrameLayout)view).setClipChildren(false);
                ((FrameLayout)view).setClipToPadding(false);
                UIUtils.applyRectOutlineProvider(view);
                // The frame carries the card elevation, which is why setTopCard zeroes the card's
                // own elevation.
                view.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.CARD, ctx));
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
        }
        return new ViewHolder(view);
    }

    /**
     * Invisible headers are zero-height GONE views, so they take no space, and ItemDecoration
     * gives them no offsets.
     */
    @Override
    public ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        HeaderType ht = HeaderType.values()[viewType];
        Context context = parent.getContext();
        View view;
        if (ht == HeaderType.Label) {
            Label label = new Label(context);
            view = label;
            label.setColor(0xFF0A2A50);
            label.setGravity(Gravity.CENTER);
            label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else {
            view = new View(context);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            view.setVisibility(View.GONE);
        }
        return new ViewHolder(view);
    }

    /**
     * Only the album and top card sections need binding; the camera and subscribe banners get
     * their whole content when they are created.
     */
    @Override
    public void onBindItemViewHolder(ViewHolder holder, int section, int pos) {
        SectionType sectionType = mSections[section];
        int type = typeForItemView(section, pos);

        switch (sectionType) {
            case MyAlbums:
                onBindAlbum(holder, mMyAlbumFiles, pos);
                break;

            case Banner:
                if (section == 0) {
                    if (type == ItemType.BannerTopCard.ordinal()) {
                        FrameLayout fl = (FrameLayout) holder.getView();
                        // Clears the card this frame held before, so the frame holds at most one
                        // child after binding.
                        fl.removeAllViews();
                        if (mTopCard != null) {
                            // addView throws if the card still has another parent, so the card is
                            // first detached from any frame that still holds it.
                            if (mTopCard.getParent() instanceof ViewGroup)
                                ((ViewGroup) mTopCard.getParent()).removeView(mTopCard);
                            // Any exception from addView is swallowed, which leaves the frame
                            // empty for this bind.
                            try {fl.addView(mTopCard);}
                            catch (Exception ignored) {}
                        }
                    }
                }
                break;
        }
    }

    /**
     * Only Label headers get text, and the name is set only for MyAlbums, so with the current
     * sections this returns before reaching the label code.
     */
    @Override
    public void onBindHeaderViewHolder(ViewHolder holder, int section) {
        if (typeForHeaderView(section) == HeaderType.Invisible.ordinal())
            return;

        SectionType sectionType = mSections[section];
        String name = null;
        if (sectionType == SectionType.MyAlbums) {
            name = "My albums";
        }

        if (name != null) {
            Label label = (Label) holder.getView();
            int offset = UIUtils.dpToPxi(4, label.getContext());
            label.setPadding(offset, offset, offset, offset);
            label.setText(StringsLocalizer.Localize(name));
        }
    }

    /**
     * Position -1 stands for the section header. For example, section 1's header gives
     * "MyAlbums-header-1", an album gives its absolute path and the camera row gives "Banner2-0",
     * while the top card key changes whenever a different card is set.
     */
    @Override
    public @NonNull String keyForPosition(int section, int position) {
        SectionType sectionType = mSections[section];
        if (position == -1)
            return sectionType.name() + "-header-" + section;
        if (sectionType == SectionType.Banner && section == 0)
            return "TopCard-" + ((mTopCard != null) ? mTopCard.getKey() : "null");
        if (sectionType == SectionType.MyAlbums)
            return mMyAlbumFiles[position].getAbsolutePath();
        return sectionType.name() + section + "-" + position;
    }

    /**
     * Only album rows have per-row cleanup; banner and header views keep their content.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        View view = (View) holder.getView();
        if (view instanceof AlbumView) {
            ((AlbumView)view).recycle();
        }
    }
    /**
     * Builds a NataliTaliMemo from a JSON layout description, with a headline drawn at random from
     * the benefits pages inside an h3 and a localized "Learn more" link below it. Any action opens
     * the account screen with the "ALBUMS_FOOTER" source, which requires the parent context to be
     * a MainActivity.
     */
    private View createSubscribeBanner(Context context) {
        String benefitsPages[] = BenefitsScreen.benefitsPages();
        Random rnd = new Random();
        // A new headline is picked each time the banner is created; an empty benefitsPages array
        // would make nextInt throw.
        String headline = benefitsPages[rnd.nextInt(benefitsPages.length)];
        String scrollDescr = String.format("{ \"Scroll\" : [ {\"Type\" : \"BigSpace\" }, " +
                "{ \"Tag\" : \"SUBSCRIBE\", \"Type\" : \"Text\", \"Text\" : \"<h3>%s</h3><a>%s</a>\" }, "+
                "{\"Type\" : \"SmallSpace\" }, "+
                "{ \"KeepRatio\" : \"YES\", \"MaxHeight\" : \"0.25\", \"Type\" : \"Image\", \"Image\" : \"Images/subscribe_banner.png\" }, "+
                "{\"Type\" : \"BigSpace\" } ] }", StringsLocalizer.localize(headline), StringsLocalizer.localize("Learn more"));
        NataliTaliMemo view = new NataliTaliMemo(context, scrollDescr, new NataliTaliMemo.OnActionListener() {
           @Override
            public void onAction(String tag) {
                ((MainActivity)context).gotoAccountController("ALBUMS_FOOTER", true, true);
            }
        });
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }
    /**
     * The button's action opens the account screen with the "NEWALBUM" source while album creation
     * is locked, and otherwise asks the callbacks to create an album. The lock is checked at tap
     * time, not at creation time.
     */
    private View createCameraButton(Context context) {
        NataliTaliMemo memo = new NataliTaliMemo(context,
                "{ \"Scroll\" : [ {\"Type\" : \"BigSpace\" }, " +
                "{ \"Type\" : \"Button\", \"Align\" : \"CENTER\", \"Text\" : \"Scan a new album\", \"Color\" : \"TEXT_BODY\", \"BgColor\" : \"WHITE\", \"IconOnTop\" : \"YES\", " +
                "\"Icon\" : \"Item/add_photo_item\", \"Tag\" : \"SCAN\" }," +
                "{\"Type\" : \"BigSpace\" } ] }", new NataliTaliMemo.OnActionListener() {
                    @Override
                    public void onAction(String tag) {
                        if (isAlbumCreationLocked())
                            ((MainActivity)context).gotoAccountController("NEWALBUM", true, true);
                        else
                            mCallbacks.createAlbum();
                    }
                });
        memo.setBackgroundColor(Color.WHITE);
        memo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        memo.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.CARD, context));

        // Only the latest camera button is kept, so refreshLocks updates that one instance.
        mCameraBanner = memo;
        return memo;
    }
    public boolean isAlbumCreationLocked() {
        // Checked against whatever activity is current at the moment of the call, not the context
        // the banner was built with.
        return AccountView.checkLocks(AccountView.LockType.ADD_ALBUM, BaseActivity.getCurrentActivity());
    }
    /**
     * Idempotent: when locked, it adds the badge once and returns if a badge tagged LOCK_BADGE
     * already exists; when unlocked, it removes any badge. It does nothing before the camera
     * banner exists, and reloadAlbums calls it after each reload.
     */
    public void refreshLocks(Context context) {
        if (mCameraBanner == null)
            return;
        View badge = mCameraBanner.findViewWithTag("LOCK_BADGE");
        if (isAlbumCreationLocked()) {
            if (badge != null)
                return;
            badge = new DrawableView(context);
            ((DrawableView)badge).setDrawable(IconFactory.getIconDrawable("Actions/lock_menu_actions"));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            badge.setLayoutParams(lp);
            badge.setTag("LOCK_BADGE");
            mCameraBanner.addView(badge);
        }
        else if (badge != null)
            mCameraBanner.removeView(badge);
    }

    /**
     * Tags the holder with its file before any loading, so a result that arrives after the holder
     * has been rebound to another album can be recognised and dropped.
     */
    private void onBindAlbum(@NonNull final ViewHolder holder, File[] files, int pos) {
        final File path = files[pos];
        holder.put("Path", path);

        // Created on the binding thread, which is the UI thread, so the result posted below runs
        // there.
        final Handler mainThread = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> thumbnails = Album.listThumbnails(path);
                final int thumbsCount = thumbnails.size();
                final NSDictionary metadata = Album.loadMetadata(path.getAbsolutePath());

                // strategy for cover loading: prefer the thumb2, then the main image, and finally the old thumb.
                // If the main image is missing locally, ask the cloud for thumb2 and main, and rebind when one arrives
                String thumbPath = Album.findCoverPhoto(path, metadata, thumbnails);
                final Bitmap cover;
                if (thumbPath == null) {
                    cover = null;
                } else {
                    File thumbFile = new File(thumbPath);
                    // Both names are derived by replacing ".jpg", for example "img1.jpg" gives
                    // "img1_thumb2.jpg" and "img1_thumb.jpg".
                    String thumb2Path = thumbPath.replace(".jpg", "_thumb2.jpg");
                    String thumbOldPath = thumbPath.replace(".jpg", "_thumb.jpg");
                    // Downloads start only when the main image is missing. They run
                    // asynchronously, so this pass decodes whatever exists now, and each
                    // successful download calls notifyItemChanged, which rebinds the row and
                    // repeats this lookup.
                    if (!thumbFile.exists()) {
                        mCloudUploader.downloadFile(thumb2Path, null, false, new CloudUploader.FileDownloadCallback() {
                            @Override
                            public void afterDownload(String path, boolean success) {
                                if (success) {
                                    Adapter.this.notifyItemChanged(holder);
                                }
                            }
                        });
                        mCloudUploader.downloadFile(thumbPath, null, false, new CloudUploader.FileDownloadCallback() {
                            @Override
                            public void afterDownload(String path, boolean success) {
                                if (success) {
                                    Adapter.this.notifyItemChanged(holder);
                                }
                            }
                        });
                    }
                    // Decoding preference is thumb2, then the main image, then the old thumb; the
                    // old thumb is tried without an existence check.
                    if (new File(thumb2Path).exists())
                        cover = TurboJpeg.decodeFile(thumb2Path);
                    else
                        if (thumbFile.exists())
                            cover = TurboJpeg.decodeFile(thumbFile);
                        else
                            cover = TurboJpeg.decodeFile(thumbOldPath);
                }
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // Identity comparison: if the holder now shows a different file, this
                        // stale result is discarded.
                        if (holder.get("Path") != path)
                            return;
                        holder.put("Count", thumbsCount);
                        holder.put("Details", metadata);
                        holder.put("Cover", cover);
                        updateAlbumDetails(holder);
                    }
                });
            }
        }).start();
    }
    /**
     * Reads only the values onBindAlbum cached in the holder, so it has no disk access and runs on
     * the UI thread.
     */
    private void updateAlbumDetails(ViewHolder holder) {
        File albumFile = (File)holder.get("Path");
        if (albumFile == null)
            return;
        // try to grab it from the cache
        NSDictionary details = (NSDictionary)holder.get("Details");
        // onBindAlbum puts Count before it calls this method, so the unboxing cast has a value.
        int thumbsCount = (int)holder.get("Count");
        AlbumView albumView = (AlbumView)holder.getView();
        albumView.setTexts(details, thumbsCount);
        SyncIndicator syncIndicator = albumView.getSyncIndicator();
        syncIndicator.setState(syncIndicatorStateForAlbum(albumFile));
        albumView.setTitleColor(0xFF0A2A50);
        albumView.setBitmap((Bitmap) holder.get("Cover"), true);
        Log.d("AlbumSync", "update sync state " + albumFile.getName());

        // The listener is replaced on every update, so a recycled row opens the file it currently
        // shows.
        albumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallbacks.openAlbum(albumFile);
            }
        });
    }
    /**
     * Without a valid login the result is NotRegistered; an album in active sync is InProgress;
     * otherwise zero pending uploads means Finished, and any pending upload means InProgress. All
     * of this is judged from the mLastSyncState snapshot.
     */
    private SyncIndicator.State syncIndicatorStateForAlbum(File path) {
        if (!mCloudUploader.isLoggedIn() || mCloudUploader.isExpired())
            return SyncIndicator.State.NotRegistered;
        String albumName = path.getName();
        if (CloudUploader.isAlbumInSync(albumName, mLastSyncState))
            return SyncIndicator.State.InProgress;
        if (CloudUploader.getUploadCountForAlbum(albumName, mLastSyncState) == 0)
            return SyncIndicator.State.Finished;
        return SyncIndicator.State.InProgress;
    }
    public boolean isAlbumInSync(String album) {
        return CloudUploader.isAlbumInSync(album, mLastSyncState);
    }
    ///////////////////////////////////////////////////////////////////////////////
    public static class ItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            ViewHolder holder = (ViewHolder)parent.getChildViewHolder(view);
            BaseActivity ma = BaseActivity.getCurrentActivity();

            // Hidden headers get no spacing at all.
            if (holder.itemView.getVisibility() == View.GONE)
                return;

            int pad = UIUtils.dpToPxi(ITEM_PAD_DP, ma);

            int section = holder.getSection();
            // Every visible row gets the bottom gap; only section 0 also gets left, right and top
            // padding, and the other sections fall through to the bottom gap alone.
            switch (mSections[section]) {
                case Banner:
                    // only the first banner gets spaces on top/left/right
                    if (section != 0)
                        break;
                    outRect.left = pad;
                    outRect.right = pad;
                    outRect.top = pad;
                    break;
            }
            outRect.bottom = pad;
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////
    // monitor broadcasts from upload engine and update all locations
    // this receiver just posts an operation to the local handler,
    // to avoid blocking the caller
    private final BroadcastReceiver mSyncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadAlbums();
                }
            }, 200);
        }
    };

    /**
     * Refreshes the upload snapshot first, so the rows that are redrawn next compute their sync
     * indicator from current data.
     */
    private void refreshSyncState() {
        mLastSyncState = mCloudUploader.getUploadStatus();
        notifyDataSetChanged();
        reload();
    }
    /**
     * compareAndSet lets only one reload run at a time. listAlbums(true) runs off the UI thread;
     * success stores its result, an error resets the list to empty, and the completion step runs
     * in both cases.
     */
    public void reloadAlbums() {
        if (!mReloadInProgress.compareAndSet(false, true))
            return;

        new Promise<Object[]>() {
            @Override
            protected Object[] execute() {
                return new Object[]{mLibrary.listAlbums(true)};
            }
        }.runAsync()
            .onSuccess(new Promise.SuccessCallback<Object[]>() {
                @Override
                public void onSuccess(Object[] output) {
                    mMyAlbumFiles = (File[])output[0];
                }
            })
            .onError(new Promise.ErrorCallback<Object[]>() {
                @Override
                public void onError(Throwable e) {
                    mMyAlbumFiles = new File[0];
                }
            })
            .onCompletion(new Promise.Callback<Object[]>() {
                @Override
                public void run() {
                    // refresh info about what is being uploaded...
                    refreshSyncState(); // triggers reload()
                    // The flag is cleared only after the sync refresh, so a broadcast-triggered
                    // reload that arrives earlier is lost rather than deferred.
                    mReloadInProgress.set(false);
                    refreshLocks(BaseActivity.getCurrentActivity());
                    // Reports true only when at least one album was found; a null or empty result
                    // reports false.
                    mCallbacks.onAlbumsChanged(mMyAlbumFiles != null && mMyAlbumFiles.length > 0);
                }
            });
    }

    /**
     * Starts listening for broadcasts, so that when the cloud uploader
     * starts and stops uploading, this view is updated
     */
    public void startMonitoring() {
        // The receiver listens to six uploader actions covering per-album sync, upload progress
        // and global sync; every one of them leads to the same full reload.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CloudUploader.ALBUM_SYNC_END");
        intentFilter.addAction("CloudUploader.ALBUM_SYNC_START");
        intentFilter.addAction("CloudUploader.UPLOAD_PROGRESS");
        intentFilter.addAction("CloudUploader.UPLOAD_DONE");
        intentFilter.addAction("CloudUploader.GLOBAL_SYNC_START");
        intentFilter.addAction("CloudUploader.GLOBAL_SYNC_END");
        // Registers with the current activity's LocalBroadcastManager; stopMonitoring must later
        // unregister the same receiver.
        LocalBroadcastManager.getInstance(BaseActivity.getCurrentActivity()).registerReceiver(mSyncBroadcastReceiver, intentFilter);

        // Fills the sync snapshot immediately instead of waiting for a broadcast, but does not
        // reload the album list.
        refreshSyncState();
    }
    public void stopMonitoring() {
        LocalBroadcastManager.getInstance(BaseActivity.getCurrentActivity()).unregisterReceiver(mSyncBroadcastReceiver);
    }
    public boolean isMovePhotosAllowed() {
        // True only with two or more albums.
        return mMyAlbumFiles != null && mMyAlbumFiles.length>1;
    }
    /**
     * The constructor loads no albums: the list stays empty until reloadAlbums runs, either
     * directly or from a sync broadcast.
     */
    public Adapter(@NonNull CloudUploader cloudUploader, @NonNull Callbacks callbacks) {
        mCloudUploader = cloudUploader;
        mCallbacks = callbacks;
        mLibrary = Library.getDefault();
        setHasStableIds(true);
    }
    public Library getLibrary() {
        return mLibrary;
    }
    /**
     * Passing the same instance again does nothing. A new card gets a hardware layer and zero
     * elevation, because its frame supplies the shadow, and reload() then updates section 0's
     * count and key.
     */
    public void setTopCard(TopCardView topCard) {
        if (mTopCard == topCard)
            return;
        mTopCard = topCard;
        if (mTopCard != null) {
            topCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            topCard.setElevation(0);
        }
        reload();
    }
}
