/*
 * Shows the user's albums in a two-column grid and, when there are none, fades to an empty-state
 * banner wrapped together with an optional top card. createView builds the grid, banner and
 * toolbar; didAppear reloads the albums through MyAlbumsAdapter and starts a one-second timer that
 * redraws the sync status in the toolbar centre, and didDisappear stops it. Local broadcasts for a
 * new logo and for album refreshes are registered in beforePush and dropped in beforePop, while
 * createAlbum registers a one-shot receiver that opens the new album once the camera finishes. Top
 * cards come from CloudUploader, with server refreshes limited to one per 3 seconds, and are
 * handed to both the wrapper view and the adapter.
 */
package com.dordanor.MyAlbums;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.dordanor.Account.AccountView;
import com.dordanor.Account.NotificationCenterDialog;
import com.dordanor.Album.AlbumController;
import com.dordanor.Album.BaseAlbumController;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.CameraNew.CameraXActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.MainActivity;
import com.dordanor.MultiSelect.SelectPhotosActionController;
import com.dordanor.R;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.DordanorButton;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.TopCardView;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as the adapter's callback target, the album screen's action callback and the container that
 * UIUtils builds top cards for.
 */
public class MyAlbumsController extends Controller implements MyAlbumsAdapter.MyAlbumAdapterCallbacks, AlbumController.AlbumActionsCallback, UIUtils.TopCardContainer {
    /**
     * Number of grid columns; full-width rows return this value from the span lookup, so they fill
     * a whole row.
     */
    private static final int SPAN_SIZE = 2;
    private RecyclerView mRecyclerView;

    private NewTopCardWrapperView mTopCardWrapperView;
    private DordanorButton mNewAlbumBtn;
    private MyAlbumsAdapter mAdapter;
    private Toolbar mToolbar;
    private DrawableView mProfileBtn;
    private DrawableView mSyncIcon;
    private TextView mSyncText;
    /**
     * Non-null only between refreshAlbums and the next clearSyncTimer, so mRefreshAlbumsReceiver
     * also reads it as a sign that the screen is showing.
     */
    private Timer mSyncTimer;
    /**
     * Set from isVisible() in didDisappear and reset after didAppear; while true, fetchNewTopCards
     * skips the server refresh and only redraws the cached card.
     */
    private boolean mWasVisibleBeforeAppearing;
    /**
     * Milliseconds of the last top card refresh; it starts at 0, so the first fetch always passes
     * the 3-second check.
     */
    private long mLastTopCardsUpdate;
    private boolean mTopCardsUpdatesPaused;
    private View mLogoView;
    private NataliTaliMemo mNoAlbumsBanner;
    /**
     * Replaced on every createAlbum call, so only the most recent camera session has a listener.
     */
    private BroadcastReceiver mCameraDoneReceiver;
    private TextView mBetaLabel;

    //region Lifecycle
    public MyAlbumsController(BaseActivity activity) {
        super(activity);
        // The screen inflates its own Toolbar from the layout, so the controller's shared toolbar
        // stays hidden.
        setToolbarVisible(false);
    }

    @Override
    public void beforePush() {
        super.beforePush();
        // Both local receivers are registered on each push, as beforePop drops them and this one
        // controller can be pushed again.
        IntentFilter filter = new IntentFilter();
        filter.addAction("CloudUploader.NEW_LOGO");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mNewLogoBroadcastReceiver,filter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshAlbumsReceiver,new IntentFilter("CloudUploader.REFRESH_ALBUMS"));
    }

    @Override
    public View createView() {
        BaseActivity activity = getActivity();
        ViewGroup myView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.my_albums, null);
        // Bottom padding equal to the navigation bar height keeps the content above the system
        // navigation bar.
        myView.setPadding(0, 0, 0, UIUtils.getNavBarHeight(activity));

        // RecyclerView init
        mRecyclerView = (RecyclerView) myView.findViewById(R.id.recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, SPAN_SIZE);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // These view types take the full row width
                switch (mAdapter.getItemViewType(position)) {
                    // For example, if position 0 is a -4 row it takes both columns, and the album
                    // cells at positions 1 and 2 then share the next row.
                    case -5:
                    case -4:
                        return SPAN_SIZE;
                    default:
                        return 1;
                }
            }
        });
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        // Adapter updates do not change the RecyclerView's own size, so it can skip re-measuring
        // itself on content changes.
        mRecyclerView.setHasFixedSize(true);

        //disable the default animation when we call adapter.notifyData
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);

        int padding = (int) getActivity().getResources().getDimension(R.dimen.grid_padding);
        // The large bottom padding, together with clipToPadding false, lets the last row scroll
        // clear of the bottom bar while items still draw inside the padding.
        mRecyclerView.setPadding(padding, 0, padding, (int) (activity.getResources().getDimension(R.dimen.bottom_bar_height) + activity.getResources().getDimension(R.dimen.default_margin)));
        mRecyclerView.setClipToPadding(false);
        mAdapter = new MyAlbumsAdapter(activity, this);
        mRecyclerView.setAdapter(mAdapter);

        // New album button
        mNewAlbumBtn = (DordanorButton) myView.findViewById(R.id.btn_new_album);
        // In read-only mode the whole container is hidden, so the button never gets a click
        // listener or label.
        if (Application.get().isReadOnly()) {
            myView.findViewById(R.id.new_album_container).setVisibility(View.GONE);
        } else {
            mNewAlbumBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNewAlbum();
                }
            });
            mNewAlbumBtn.setText(StringsLocalizer.localize("New album"));
            mNewAlbumBtn.setCompoundDrawables(IconFactory.getIconDrawable("action/pluse", Color.WHITE), null, null, null);
        }

		// The read-only banner has only an image and a text line; the normal one adds a HugeSpace
		// and an ActionButton tagged NEW_ALBUM.
		String bannerJson = Application.get().isReadOnly() ?
												  "{ \"Scroll\" : [ { \"KeepRatio\" : \"YES\", \"MaxHeight\" : \"0.26\", \"Type\" : \"Image\", \"Image\" : \"Images/my_albums_empty_dordanor_share.png\" },"+
														  "{\"Type\" : \"HugeSpace\" }, "+
														  "{ \"Type\" : \"Text\", \"Text\" : \"No photos in this account\", \"Color\" : \"TEXT_SECONDARY\" }"+
														  "] }"

												  :
												  "{ \"Scroll\" : [ { \"KeepRatio\" : \"YES\", \"MaxHeight\" : \"0.26\", \"Type\" : \"Image\", \"Image\" : \"Images/poloroid.png\" },"+
														  "{\"Type\" : \"HugeSpace\" }, "+
														   "{ \"Type\" : \"Text\", \"Text\" : \"The albums you create will show up on this screen\", \"Color\" : \"TEXT_SECONDARY\" }, "+
														   "{ \"Type\" : \"HugeSpace\" }, "+
														  "{ \"Type\" : \"ActionButton\", \"Text\" : \"Start scanning\", \"Tag\" : \"NEW_ALBUM\" }"+
														  "] }";

        // The listener ignores the tag and always calls createAlbum, which itself returns at once
        // in read-only mode.
        mNoAlbumsBanner = new NataliTaliMemo(activity,bannerJson, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                createAlbum();
            }
        });

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mNoAlbumsBanner.setLayoutParams(layoutParams);

        mNoAlbumsBanner.setClipToPadding(false);
        mToolbar = (Toolbar) myView.findViewById(R.id.toolbar);
        setupToolbar();
        mToolbar.setElevation(0);
        mToolbar.setShouldDisplayElevationShadow(true);

        // The wrapper sits below the toolbar and fills the rest of the screen.
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW,R.id.toolbar);
        mTopCardWrapperView = new NewTopCardWrapperView(getActivity());
        mTopCardWrapperView.setContentView(mNoAlbumsBanner);
        mTopCardWrapperView.setLayoutParams(layoutParams);

        myView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        myView.addView(mTopCardWrapperView);
        // Both the wrapper and the grid start hidden and transparent; onAlbumsChanged fades in
        // whichever one fits the album count.
        mTopCardWrapperView.setAlpha(0);
        mTopCardWrapperView.setVisibility(View.GONE);

        mRecyclerView.setAlpha(0);
        mRecyclerView.setVisibility(View.GONE);
        mNewAlbumBtn.setVisibility(View.GONE);

        //detect elevation status when scrolling
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Elevation 20 whenever the list can still scroll up, meaning it is not at the
                // top, and 0 at the top, so the toolbar shadow shows only over scrolled content.
                mToolbar.setElevation(recyclerView.canScrollVertically(-1) ? 20 : 0);
            }
        });

        return myView;
    }

    /**
     * Called every second by the sync timer; it switches the toolbar centre between the spinning
     * sync icon with text and the logo with the beta label.
     */
    private void refreshSyncState() {
        JSONObject obj = getCloudUploader().getUploadStatus();

        long pendingUploads = 0;
        boolean syncInProgress = false;
        // Outside read-only mode, a logged-out or expired account leaves both counts at their
        // defaults, so the logo is shown; read-only mode always reads the status.
        boolean syncUnavailable = !Application.get().isReadOnly() && (!CloudUploader.isLoggedIn() || CloudUploader.isExpired());
        if (!syncUnavailable) {
            pendingUploads =  obj.optLong("PendingUploads",0);
            syncInProgress = obj.optBoolean("SyncInProgress",false);
        }
        // For example, PendingUploads 3 gives shouldSync true, the text "Syncing... (3 photos
        // left)" and count "s"; with 0 pending but SyncInProgress true, only the plain syncing
        // text is used.
        boolean shouldSync = (pendingUploads > 0 || syncInProgress == true);

        Object[] _leftViews = mToolbar.getLeftViews().toArray();
        // The loop starts at 1, so the first left view keeps its visibility; the others become
        // INVISIBLE, which keeps their space, so the centre views do not shift.
        for (int i = 1; i < _leftViews.length; i++) {
            View v = (View)_leftViews[i];
            v.setVisibility(shouldSync ? View.INVISIBLE : View.VISIBLE);
        }

        if (shouldSync) {
            String text = Application.get().isReadOnly() ?
                    StringsLocalizer.localize("Syncing photos") : StringsLocalizer.localize("Syncing your photos");
            String count = "";
            if (pendingUploads > 0) {
                text = StringsLocalizer.localize("Syncing... (%@ photos left)",
                        String.format("%d",(int)pendingUploads));
                // count goes to StyleGuide.formatString with the text and is "s" only when a
                // number of pending photos is part of the text.
                count = "s";
            }

            int size = (int)UIUtils.dpToPx(25,getActivity());
            mSyncIcon.setDrawable(IconFactory.getIconDrawable("main/sync", StyleGuide.COLOR.PRIMARY));
            mSyncIcon.setScaleType(UIUtils.ScaleType.AspectFill);
            mSyncIcon.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint(Paint.ANTI_ALIAS_FLAG));
            mSyncIcon.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            // The rotation starts only when none is running, so the one-second refresh does not
            // restart it; each turn lasts 3000 ms and repeats forever.
            if (mSyncIcon.getAnimation() == null) {
                RotateAnimation rotate = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setRepeatMode(Animation.RESTART);
                rotate.setDuration(3000);
                mSyncIcon.startAnimation(rotate);
            }

            mSyncText.setText(StyleGuide.formatString(getActivity(), text, count, StyleGuide.COLOR.PRIMARY));

            String title = Application.get().isReadOnly() ? "Syncing photos" : "Backup in progress";

            final String message;
            if (!Application.get().isReadOnly()) {
                message = "The app is backing up your photos to keep them safe and private. Please keep the app open until backup is complete.";
            } else {
                message = "This library’s owner made changes to their Dordanor photos. Please keep the app open until syncing is complete.";
            }

            // The same listener on both the icon and the text opens a popup explaining the sync,
            // with wording that depends on read-only mode.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMessageDialogFragment.show(getActivity().getSupportFragmentManager(), "main/cloud_sync.svg",
                            title, message, null, "Close", null);
                }
            };
            mSyncIcon.setOnClickListener(onClickListener);
            mSyncText.setOnClickListener(onClickListener);
            mToolbar.setCenterViews(mSyncIcon, mSyncText);

        } else {
            // clearAnimation leaves getAnimation() returning null, so the next sync period starts
            // a fresh rotation.
            mSyncIcon.clearAnimation();
            mToolbar.setCenterViews(mLogoView, mBetaLabel);

        }
    }

    /**
     * Cancels and purges the timer and nulls the field, so a later refreshAlbums starts exactly
     * one new timer; any exception is ignored.
     */
    private void clearSyncTimer() {
        try {
            if (mSyncTimer != null) {
                mSyncTimer.cancel();
                mSyncTimer.purge();
                mSyncTimer = null;
            }
        }catch (Exception ex) {
        }
    }

    @Override
    public void onGrantedPermissions(boolean hadAction) {
        super.onGrantedPermissions(hadAction);
        // Albums may have been unreadable before the permission was granted, so they are reloaded.
        mAdapter.reloadAlbums();
    }

    @Override
    public void willAppear() {
        super.willAppear();
        // Adapter monitoring runs only between willAppear and willDisappear.
        mAdapter.startMonitoring();
    }

    @Override
    public void willDisappear() {
        mAdapter.stopMonitoring();
        super.willDisappear();
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // fetchNewTopCards must run before the flag is reset, because it reads
        // mWasVisibleBeforeAppearing to decide whether to skip the server refresh.
        refreshAlbums();
        fetchNewTopCards();
        mWasVisibleBeforeAppearing = false;
    }

    /**
     * Redraws and reloads the albums, then restarts the sync timer.
     */
    private void refreshAlbums() {
        mAdapter.notifyDataSetChanged();

        mAdapter.reloadAlbums();

        // The old timer is cleared first so repeated refreshes never leave two timers running.
        clearSyncTimer();
        mSyncTimer = new Timer();
        TimerTask syncTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, so the view work is posted to
                // the UI thread; a failing tick is swallowed and the next tick still runs.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            refreshSyncState();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // Zero delay and a 1000 ms period: the first sync redraw happens at once, then once per
        // second.
        mSyncTimer.schedule(syncTimerTask,0,1000);
    }

    @Override
    public void beforePop() {
        super.beforePop();
        // LocalBroadcastManager keeps one instance per application, so the activity context here
        // reaches the same manager that createAlbum used with the Application context.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCameraDoneReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mNewLogoBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshAlbumsReceiver);
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        clearSyncTimer();

        // Records whether the controller was still visible when it disappeared, which
        // fetchNewTopCards uses on the next appearance.
        mWasVisibleBeforeAppearing = isVisible();
    }

    @Override
    public boolean allowDefaultPopups() {
        return true;
    }

    @Override
    public void onAlbumSelected(File path) {
        openAlbum(path);
    }

    @Override
    public void onNewAlbum() {
        createAlbum();
    }

    @Override
    public void onSelectPhotos() {
        ControllerStack stack = getControllerStack();
        // The new screen is pushed only while this controller belongs to a stack.
        if (stack != null) {
            SelectPhotosActionController newController = new SelectPhotosActionController(getActivity());
            stack.push(newController, stack.fadeSlideBottomTransition());
            EventLogger.logEvent("SELECT_ALL_PHOTOS");
        }
    }

    @Override
    public void openNotificationCenter() {
        // The cast assumes the hosting activity is a MainActivity.
        MainActivity mainActivity = (MainActivity) getActivity();
        NotificationCenterDialog notificationsDialog = new NotificationCenterDialog(mainActivity);
        notificationsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing the notification centre may change which top card is next, so cards
                // are fetched again.
                fetchNewTopCards();
            }
        });
        notificationsDialog.show(mainActivity.getSupportFragmentManager(), "NotificationCenter");
    }

    @Override
    public void onCancel() {

    }

    /**
     * Fades between the album grid and the empty-state wrapper; endAction sets the final
     * visibility once the grid's fade ends.
     */
    @Override
    public void onAlbumsChanged(final boolean hasAlbums) {
        final Runnable endAction = new Runnable() {
            @Override
            public void run() {
                mRecyclerView.setVisibility(hasAlbums ? View.VISIBLE : View.GONE);
                mNewAlbumBtn.setVisibility(hasAlbums ? View.VISIBLE : View.GONE);
                mTopCardWrapperView.setVisibility(hasAlbums ? View.GONE : View.VISIBLE);
            }
        };

        // Both views are made visible first so the fade can be seen; for example, with hasAlbums
        // false the wrapper fades to 1 while the grid fades to 0 and endAction then sets the grid
        // and button to GONE.
        mRecyclerView.setVisibility(View.VISIBLE);
        mNewAlbumBtn.setVisibility(View.VISIBLE);

        if (hasAlbums) {
            mRecyclerView.animate().alpha(1.0f).withEndAction(endAction);
            mNewAlbumBtn.animate().alpha(1.0f);
            mTopCardWrapperView.animate().alpha(0);
        } else {
            mTopCardWrapperView.setVisibility(View.VISIBLE);
            mRecyclerView.animate().alpha(0).withEndAction(endAction);
            mNewAlbumBtn.animate().alpha(0);
            mTopCardWrapperView.animate().alpha(1.0f);
        }

        // mProfileBtn is null in read-only mode, so no right view is set then.
        if (mProfileBtn != null) {
            mToolbar.setRightViews(mProfileBtn);
        }
    }

    @Override
    public void onAlbumDeleted(File album) {
        mAdapter.deleteAlbum(album);
    }
    //endregion

    //region album actions

    public void openAlbum(File albumPath) {
        if (albumPath == null) {
            return;
        }
        String albumName = albumPath.getName();
        // An album the adapter reports as syncing is not opened; a toast is shown instead.
        boolean isSyncing = mAdapter.isAlbumInSync(albumName);

        if (isSyncing) {
            Toast.makeText(getActivity(),
                    StringsLocalizer.localize("Syncing your photos"),
                    Toast.LENGTH_LONG).show();
            return;
        }

        ControllerStack stack = getControllerStack();
        if (stack != null) {
            AlbumController newController = new AlbumController(getActivity(), albumPath, this);
            stack.push(newController, stack.fadeSlideBottomTransition());
        }
    }

    /**
     * Opens the camera for a new album file and, once the camera reports done, pushes that album's
     * screen.
     */
    public void createAlbum() {
        if (Application.get().isReadOnly()) {
            return;
        }

        Log.d("MyAlbumsController","createAlbum");

        MainActivity mainActivity = (MainActivity) getActivity();

        // Go to the account screen when adding albums is locked.
        if (AccountView.checkLocks(AccountView.LockType.ADD_ALBUM, mainActivity)) {
            mainActivity.gotoAccountController("NEWALBUM",true);
            return;
        }

        // The library hands out the new album's file before the camera starts; the camera is
        // expected to write to it.
        final File newAlbumFile = mAdapter.getLibrary().newAlbumFile();

        // Any previous camera-done receiver is dropped so that only this album's receiver waits.
        if (mCameraDoneReceiver!=null) {
            LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraDoneReceiver);
        }

        mCameraDoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("AlbumsCamera", "CAMERA_DONE: "+this);
                // The receiver unregisters itself on the first CameraDone broadcast, so it runs at
                // most once.
                LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(this);
                if (!newAlbumFile.exists()) return; // that camera closed without a shot; another one is done
                BaseMainActivity mainActivity = (BaseMainActivity) getActivity();
                BaseAlbumController newController = mainActivity.createAlbumController(newAlbumFile);
                ControllerStack stack = getControllerStack();
                stack.push(newController, stack.fadeSlideBottomTransition());
                newController.showAlbumSavedPopup(true);
            }
        };
        LocalBroadcastManager.getInstance(Application.get()).registerReceiver(mCameraDoneReceiver,new IntentFilter("CameraXActivity.CameraDone"));

        Intent cameraActivityIntent = new Intent(getActivity(), CameraXActivity.class);
        // The album file travels to CameraXActivity as an extra; the receiver above waits for its
        // CameraDone broadcast.
        cameraActivityIntent.putExtra("AlbumFile",newAlbumFile);
        getActivity().startActivity(cameraActivityIntent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    //endregion

    //region Toolbar
    private final BroadcastReceiver mNewLogoBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the logo from the coupon image on the UI thread and puts it back in the
            // toolbar centre; any exception is ignored.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        afterGotNewLogo();
                        mToolbar.setCenterViews(mLogoView,mBetaLabel);
                    } catch (Exception e) {}

                }
            });
        }
    };

    private final BroadcastReceiver mRefreshAlbumsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Albums are refreshed only while the sync timer exists, which is between didAppear
            // and didDisappear.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// The timer exists only between didAppear and didDisappear; when hidden,
                	// didAppear refreshes instead.
                	if (mSyncTimer != null) {
                	    refreshAlbums();
                	}
                }
            });
        }
    };

    /**
     * Replaces mLogoView with a coupon image when one exists in the library folder, for example
     * code "ABC" loads "abc.png"; with no code or no file, the current logo is kept.
     */
    private void afterGotNewLogo() {
        String code = Library.getDefaultUserPrefs().getString("CouponCode","");
        if (code.length() > 0) {
            try {
                Library library = Library.getDefault();
                File file = new File(library.getPath(), String.format("%s.png", code.toLowerCase()));
                if(file.exists()){
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setImageBitmap(bitmap);
                    mLogoView = imageView;
                }
            } catch (Exception ex) {
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = mToolbar;
        MainActivity activity = (MainActivity) getActivity();
        setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        setLightStatusBar(true);


        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams)mToolbar.getLayoutParams();
        // The toolbar is pushed down by the status bar height because the status bar is coloured
        // light and drawn over the top of the layout.
        layoutParams.topMargin = UIUtils.getStatusBarHeight();
        mToolbar.setLayoutParams(layoutParams);

        toolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        toolbar.setClipToPadding(false);
        toolbar.setClipChildren(false);

        DrawableView burgerBtn = DrawableView.createWithIcon(activity, "navigation/hamburger",
                StyleGuide.COLOR.TITLE);
        burgerBtn.setBackground(StyleGuide.createTouchIndicator(true));
        int padding = UIUtils.dpToPxi(4,getActivity());
        burgerBtn.setPadding(padding,padding,padding,padding);
        burgerBtn.setClickable(true);
        burgerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseMainActivity.openSideMenu(getActivity());
            }
        });

        // SetupSyncViews
        mSyncIcon = new DrawableView(activity);
        mSyncText = new TextView(activity);

        String title = null;
        // A non-empty FamilyShareTitle in the Cloud prefs replaces the app logo with a one-line
        // label showing that title.
        JSONObject base = Library.getDefaultUserPrefs("Cloud").getJSONObject("FamilyShareBaseUser");
        if (base != null) {
            title = base.optString("FamilyShareTitle");
            Log.d("MyAlbumsController","Got new title : "+title);
        }

        if (TextUtils.isEmpty(title)) {
            mLogoView = new DrawableView(activity);
            ((DrawableView)mLogoView).setDrawable(activity.getDrawable(R.drawable.app_logo));

            // Offsets of -1 dp and 2 dp are passed to the toolbar's offset params for the logo
            // drawable.
            Toolbar.OffsetLayoutParams lp = new Toolbar.OffsetLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    UIUtils.dpToPxi(-1,activity),UIUtils.dpToPxi(2,activity));
            mLogoView.setLayoutParams(lp);

        } else {
            Label v = new Label(activity);
            v.setStyle(StyleGuide.Style.ITEM);
            v.setColor(StyleGuide.COLOR.PRIMARY);
            v.setLines(1);
            v.setSingleLine(true);
            v.setText(title);
            mLogoView = v;
        }

        mLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The beta label is created without text here and always sits next to the logo in the
        // toolbar centre.
        mBetaLabel = new TextView(activity);
        Toolbar.OffsetLayoutParams llp = new Toolbar.OffsetLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                UIUtils.dpToPxi(-12,activity),UIUtils.dpToPxi(-3,activity));
        mBetaLabel.setLayoutParams(llp);
        mBetaLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Runs after the logo or title is built, so a coupon image, when present, replaces either
        // of them.
        afterGotNewLogo();

        toolbar.setLeftView(burgerBtn);
        toolbar.setCenterViews(mLogoView,mBetaLabel);


        // The profile button exists only outside read-only mode; otherwise it stays null, which
        // onAlbumsChanged checks.
        if (!Application.get().isReadOnly()) {
            mProfileBtn = DrawableView.createIconButton(getActivity(), true, "navigation/profile", StyleGuide.COLOR.PRIMARY);
            mProfileBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventLogger.logEvent("SHOW_ACCOUNT");
                    ((MainActivity) getActivity()).gotoAccountController("PROFILE", false);
                }
            });
        }
    }

    //endregion

    //region Top cards
    private void fetchNewTopCards() {
        long current = System.currentTimeMillis();
        if (!mWasVisibleBeforeAppearing && !getTopCardsUpdatesPaused() && (current - mLastTopCardsUpdate >= 3000)) {
            // Update only once every #millis
            mLastTopCardsUpdate = current;
            getCloudUploader().refreshTopCards().onSuccess(new Promise.SuccessCallback<Object>() {
                @Override
                public void onSuccess(Object object) {
                    mLastTopCardsUpdate = System.currentTimeMillis();
                    updateTopCard();
                }
            });
            // Notifications are pulled together with each server refresh of the top cards.
            getCloudUploader().pullNotificationsFromServer();
        } else {
            updateTopCard();
        }
    }

    private CloudUploader getCloudUploader() {
        return CloudUploader.getInstance();
    }

    /**
     * Takes the next card from CloudUploader and shows it in both the wrapper and the adapter.
     */
    @Override
    public void updateTopCard() {
        JSONObject mTopCard = getCloudUploader().getNextTopCard();
        TopCardView topCardView = mTopCardWrapperView.getTopCardView();

        //noinspection ConstantConditions
        if (mTopCard != null && (topCardView == null || !topCardView.getKey().equals(mTopCard.optString("Identifier", "Unknown")))) {
            // We either set a new card or change the card instance, report a new card event.
            EventLogger.logEvent("TOP_CARD_CREATED", "CardIdentifier", mTopCard.optString("Identifier", "Unknown"));
        }

        // A card swap is animated only while the screen is visible and not reappearing.
        boolean animate = isVisible() && !isReappearing();
        TopCardView topCard = UIUtils.createTopCard(mTopCard, (BaseMainActivity) getActivity(), this);
        mTopCardWrapperView.setTopCardView(topCard, animate);
        // A second card instance is built for the adapter because an Android view can have only
        // one parent.
        mAdapter.setTopCard(UIUtils.createTopCard(mTopCard, (BaseMainActivity) getActivity(), this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the app fetches top cards again, still subject to the 3-second limit.
        fetchNewTopCards();
    }

    /**
     * When paused, fetchNewTopCards skips server refreshes and only redraws the cached card.
     */
    public boolean getTopCardsUpdatesPaused() {
        return mTopCardsUpdatesPaused;
    }

    public void setTopCardsUpdatesPaused(boolean topCardsUpdatesPaused) {
        this.mTopCardsUpdatesPaused = topCardsUpdatesPaused;
    }

    /**
     * Vertical layout with a top card container on top, hidden while there is no card, and the
     * content view below it taking the remaining height.
     */
    private static class NewTopCardWrapperView extends LinearLayout {

        private TopCardView mTopCardView;
        private View mContentView;
        private FrameLayout mTopCardContainer;

        public NewTopCardWrapperView(Context context) {
            super(context);

            // 14 dp padding on the sides and top only, so the content reaches the bottom edge.
            int padding = UIUtils.dpToPxi(14, context);

            setPadding(padding, padding, padding, 0);
            setOrientation(VERTICAL);

            setLayoutTransition(new LayoutTransition());

            mTopCardContainer = new FrameLayout(context);
            mTopCardContainer.setElevation(0f);
            mTopCardContainer.setVisibility(GONE);

            // The card container is added first, so it stays above any content view added later.
            addView(mTopCardContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        public void setContentView(View contentView) {
            View existingView = mContentView;
            if (existingView != contentView) {
                if (existingView != null) {
                    removeView(existingView);
                }

                mContentView = contentView;

                if (contentView != null) {
                    // Weight 1 gives the content view all the leftover height on top of its 200 px
                    // base.
                    addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, 200, 1));
                }

                requestLayout();
            }
        }

        public TopCardView getTopCardView() {
            return mTopCardView;
        }

        public void setTopCardView(TopCardView topCardView, boolean animated) {
            TopCardView currentTopCardView = mTopCardView;
            // The same instance, or a card with the same key, is not swapped, so an unchanged card
            // is not re-added or re-animated on each update.
            if (currentTopCardView == topCardView) {
                return;
            }

            if (currentTopCardView != null && topCardView != null && currentTopCardView.getKey().equals(topCardView.getKey())) {
                return;
            }

            // Animated swaps use a fresh LayoutTransition; otherwise transitions are turned off
            // for this change.
            setLayoutTransition(animated ? new LayoutTransition() : null);

            if (topCardView != null) {
                topCardView.setBackground(topCardView.getContext().getDrawable(R.drawable.topcard_bg));
            }

            if (mTopCardView != null) {
                mTopCardContainer.removeView(mTopCardView);
            }
            mTopCardView = topCardView;
            if (mTopCardView != null) {
                // The card goes in at index 0 of its container, below any other children it may
                // hold.
                mTopCardContainer.addView(topCardView, 0);
            }

            // The container shows only while a card is set; passing null removes the card and
            // hides it.
            mTopCardContainer.setVisibility(mTopCardView == null ? GONE : VISIBLE);

            requestLayout();
        }
    }
    //endregion

}
