/*
 * Abstract controller behind one album screen: it loads the album directory in the background,
 * hands its quads to a grid adapter, and switches the toolbar between browse mode and select mode.
 * It also runs the save, share, reorder, camera and delete flows on the selected photos, and
 * follows cloud sync and lock changes through local broadcasts. mAlbum and mAnnotatedQuads are
 * replaced by each completed load, and adapter selection indexes are resolved against
 * mAnnotatedQuads. Receivers are registered in beforePush and unregistered in beforePop, and
 * afterPop frees bitmaps and cancels the pending load. Subclasses supply the left toolbar button,
 * the options action and the saved popup.
 */
package com.dordanor.Album;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.CameraNew.CameraXActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.MultiSelect.DragAndDropSelectionController;
import com.dordanor.SingleShot.ExtractedPhotoController;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.SyncIndicator;
import com.dordanor.Views.Toolbar;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the grid's PhotoSelector and the header's action target, so selection changes and
 * header buttons all come back into this class.
 */
public abstract class BaseAlbumController extends Controller implements
		ActionGridView.PhotoSelector,
		HeaderView.ActionCallbacks {
	public static final int MIN_TILES = 12;
	protected static final int BIG_ALBUM_THRESHOLD = 10;
	/**
	 * Outside the mini app, deleting this many photos or more goes through the delete survey
	 * first; for example, 4 photos go straight to the confirm dialog and 5 open the survey.
	 */
	protected static final int LARGE_DELETE_THRESHOLD = 5;
	protected GridViewAdapter mAdapter;
	protected AlbumView mAlbumView;
	/**
	 * This is the list handed to the adapter in afterAlbumLoaded, so adapter selection indexes
	 * point into it.
	 */
	protected List<AnnotatedQuad> mAnnotatedQuads;
	protected File mAlbumPath;
	protected Album mAlbum;
	/**
	 * Set only on the first successful load, while mAlbum is still null, so later reloads leave it
	 * unchanged.
	 */
	protected int mInitialAlbumPhotoCount;
	protected Toolbar mToolbar;
	protected Label mOptionsLabel;
	protected boolean isSelectMode = false;
	/**
	 * Holds the most recent load; a new load is queued behind it, and afterPop cancels it.
	 */
	private Promise<Album> mAlbumPromise;
	private DrawableView mCloseBtn, mSelectAllBtn, mBackBtn;
	/**
	 * Configured in the constructor; updateSyncState dismisses it whenever it is added and this
	 * album is not in sync.
	 */
	private final LoadingFragment mLoadingFragment;
	/**
	 * updateSyncState posts its work here, so updates triggered by broadcasts and by loads run on
	 * this handler's thread one at a time.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Holds a back reference to this controller and is registered for the four upload actions in
	 * beforePush.
	 */
	private final SyncListener mSyncListener = new SyncListener(this);
	/**
	 * Stays true until the rate-us popup reports that it was shown, so it is tried again on later
	 * appearances.
	 */
	protected boolean shouldShowStartingPopups = true;
	/**
	 * Set by markReloadNeeded and cleared in willAppear once the grid has been reloaded after
	 * another controller pops.
	 */
	private boolean shouldReload = false;

	/**
	 * The adapter is built and linked back to this controller before the view is requested,
	 * because createView attaches mAdapter to the grid.
	 */
	public BaseAlbumController(BaseActivity activity, File albumPath) {
		super(activity);
		mAlbumPath = albumPath;
		mLoadingFragment = new LoadingFragment();
		mLoadingFragment.setBackDisabled(true);
		mLoadingFragment.setText(StringsLocalizer.Localize("Restoring album..."));
		mAdapter = new GridViewAdapter(activity);
		mAdapter.setAlbumController(this);
		mAdapter.setPhotoSelector(this);

		setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
		setToolbarVisible(false);

		getView();
	}

	@Override
	public View createView() {
		BaseActivity activity = getActivity();
		LinearLayout view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.single_album, null, false);
		mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
		mToolbar.setDefaultPadding();
		mToolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Empty to avoid passing this event to controllers below this controller in stack. */
			}
		});

		mToolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
		mToolbar.setElevation(0);
		mToolbar.setIncludeStatusBar(true);
		// The height is fixed to the toolbar's default height rather than taken from the inflated
		// layout.
		mToolbar.getLayoutParams().height = mToolbar.getDefaultHeight();

		mBackBtn = createToolBarLeftButton();
		mToolbar.setLeftView(mBackBtn);

		mCloseBtn = DrawableView.createCloseButton(activity, StyleGuide.COLOR.PRIMARY);
		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { onSelectPhotos(false); }
		});

		// This is null in read-only mode, so the toolbar then has no right view.
		mOptionsLabel = createToolbarRightButton();
		mToolbar.setRightView(mOptionsLabel);

		mSelectAllBtn = DrawableView.createWithIcon(activity, "item/controllers/checkbox_select_all", StyleGuide.COLOR.PRIMARY);
		mSelectAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseAlbumController.this.selectAllPhotos();
			}
		});

		// init runs before callbacks and the adapter are attached, so the grid exists when
		// getGridView is called.
		mAlbumView = (AlbumView) view.findViewById(R.id.album_view);
		mAlbumView.init();
		mAlbumView.setActionCallbacks(this);

		GridView gridView = mAlbumView.getGridView();
		gridView.setAdapter(mAdapter);

		return view;
	}

	public Album getAlbum() { return mAlbum; }

	@Nullable
	protected GridView getGridView() {
		return mAlbumView.getGridView();
	}

	protected HeaderView getHeaderView() {
		return mAlbumView.getHeaderView();
	}

	@Override
	public void onResume() {
		super.onResume();
		mAlbumView.refreshLocks();
	}

	@Override
	public void willAppear() {
		super.willAppear();
		getView().setTranslationX(0);

		int viewWidth = getWindowLayout().getWidth();
		mAdapter.getBitmapLoader().setShortAxisSize(viewWidth / (getGridView().getColumnCount() + 1));

		Controller poppingController = getControllerStack().getPopingController();
		if (poppingController != null) {
			if (poppingController instanceof ExtractedPhotoController || shouldReload) {
				getGridView().reload();
				shouldReload = false;
			}
			if (poppingController instanceof ExtractedPhotoController) {
				refreshDetails();
			}
		} else {
			reloadAlbum(null);
		}

		mAlbumView.refreshLocks();

		// In the mini app the popup is only tried for an album that has quads; elsewhere it is
		// tried on every appearance until it is shown.
		if (shouldShowStartingPopups) {
			boolean skipPopups = mAnnotatedQuads == null || mAnnotatedQuads.size() == 0;
			if (!Application.get().isMiniApp() || !skipPopups) {
				shouldShowStartingPopups = !Utils.showRateUsPopup(getActivity(), "Album");
			}
		}
	}

	/**
	 * Register broadcast receivers for the current album upload progress and for lock refreshes.
	 */
	@Override
	public void beforePush() {
		super.beforePush();

		// Each of the four upload actions leads to the same animated updateSyncState, so the
		// header indicator follows every upload start, progress, finish and sync end.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CloudUploader.ALBUM_SYNC_END");
		intentFilter.addAction("CloudUploader.ALBUM_SYNC_START");
		intentFilter.addAction("CloudUploader.UPLOAD_PROGRESS");
		intentFilter.addAction("CloudUploader.UPLOAD_DONE");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSyncListener, intentFilter);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mRefreshLocksReceiver,
				new IntentFilter("com.dordanor.refresh_locks"));
	}

	/**
	 * Unregister the broadcast receivers of this controller.
	 */
	@Override
	public void beforePop() {
		super.beforePop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSyncListener);
		// The camera receiver is also removed here, for when the camera was opened but its done
		// broadcast never arrived.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCameraDoneReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshLocksReceiver);
	}

	@Override
	public void afterPop() {
		super.afterPop();
		// Cancelling the pending load here keeps a late result from updating a controller that is
		// no longer shown.
		mAdapter.getBitmapLoader().recycleAllBitmaps();
		if (mAlbumPromise != null) {
			mAlbumPromise.cancel();
			mAlbumPromise = null;
		}
	}

	@Override
	public void willDisappear() {
		// Gives the album view a chance to close whatever it has open; the returned flag is
		// ignored here.
		if (mAlbumView != null)
			mAlbumView.onBackPressed();
		super.willDisappear();
	}

	@Override
	public void onToolbarBack() {
		if (mAlbumView != null)
			mAlbumView.onBackPressed();
		performBack();
	}

	@Override
	public boolean onBack() {
		// Back leaves select mode first, then lets the album view consume it, and only then falls
		// through to the default handling.
		if (isSelectMode) {
			onSelectPhotos(false);
			return true;
		}

		if (mAlbumView != null && mAlbumView.onBackPressed()) {
			return true;
		}

		return super.onBack();
	}

	public void markReloadNeeded() {
		shouldReload = true;
	}

	/**
	 * The album is parsed from mAlbumPath on a background promise unless preloadedAlbum is given,
	 * in which case that album is used directly. The stack is captured now, and a result is
	 * dropped if this controller is no longer on it.
	 */
	public void reloadAlbum(final Album preloadedAlbum) {
		final File path = mAlbumPath;
		final ControllerStack stack = getControllerStack();
		final BaseAlbumController me = BaseAlbumController.this;
		// The loading view stays up until afterAlbumLoaded hides it.
		mAlbumView.showLoadingView(true);
		Promise<Album> promise = new Promise<Album>() {
			@Override
			protected Album execute() {
				if (preloadedAlbum != null)
					return preloadedAlbum;
				else
					return Album.parseDirectory(path);
			}
		}.onSuccess(new Promise.SuccessCallback<Album>() {
			@Override
			public void onSuccess(Album result) {
				if (stack == null || !stack.contains(me))
					return;

				if (mAlbum == null)
					mInitialAlbumPhotoCount = result.getQuads().size();

				mAlbum = result;
				mAnnotatedQuads = result.getQuads();

				afterAlbumLoaded();

				BaseAlbumController.this.getView().requestLayout();

				BaseActivity activity = getActivity();
				// These resource flags are passed through to fixAlbum unchanged.
				boolean shootingNegative = activity.getResources().getBoolean(R.bool.shootingNegative);
				boolean shootingJustOne = activity.getResources().getBoolean(R.bool.shootingJustOne);

				// Albums flagged as needing fixing are repaired after display and the repaired
				// album is shown once the repair succeeds.
				if (mAlbum.getNeedsFixing()) {
					LoadingController.fixAlbum(mAlbum, getControllerStack(), shootingNegative, shootingJustOne, false).onSuccess(new Promise.SuccessCallback<Album>() {
						@Override
						public void onSuccess(Album value) {
							mAlbum = value;
							mAnnotatedQuads = value.getQuads();
							afterAlbumLoaded();
						}
					});
				}
			}
		});

		// When an earlier load exists, the new one is chained onto it with then, so results arrive
		// in call order. mAlbumPromise is only cleared in afterPop, so after the first load every
		// reload is chained.
		if (mAlbumPromise != null) {
			mAlbumPromise.then(promise);
		} else {
			promise.runAsync();
		}

		mAlbumPromise = promise;
	}

	/**
	 * Order matters: the adapter gets the new quads before the selection count is refreshed and
	 * the grid reloads, because old indexes may now refer to other photos. Subclass details
	 * follow, then a non-animated sync update.
	 */
	protected void afterAlbumLoaded() {
		mAlbumView.showLoadingView(false);
		mAdapter.setPhotos(mAnnotatedQuads);
		onSelectionChanged();
		if (getGridView() != null)
			getGridView().reload();
		refreshDetails();
		updateSyncState(false);
	}

	/**
	 * Hook run after every load and when returning from an ExtractedPhotoController.
	 */
	protected void refreshDetails() {
		// Empty so subclasses can override.
	}

	/**
	 * Decides the header sync state in order. Nothing happens if the controller is off the stack.
	 * A logged-out or expired user gets NotRegistered. A missing album directory pops to the root.
	 * Otherwise the state is InProgress if the album is in sync or is listed under "Albums" in the
	 * upload status, and Finished if not.
	 */
	private void updateSyncState(final boolean animated) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				CloudUploader instance = CloudUploader.getInstance();

				if (getControllerStack() == null)
					return;

				if (!CloudUploader.isLoggedIn() || CloudUploader.isExpired()) {
					getHeaderView().setSyncState(SyncIndicator.State.NotRegistered, animated);
					return;
				}

				// The directory can vanish while this screen is open, so the stack is popped to
				// the first controller.
				if (!mAlbumPath.exists()) {
					getControllerStack().popTo(0);
					return;
				}

				JSONObject status = instance.getUploadStatus();

				boolean isUploadingCurrent = false;
				boolean isThisAlbumInSync = false;
				final String albumName = mAlbumPath.getName();
				isThisAlbumInSync = CloudUploader.isAlbumInSync(albumName, status);
				if(isThisAlbumInSync) {
					showSyncBlocker();
					isUploadingCurrent = true;
				} else {
					if (mLoadingFragment.isAdded())
						mLoadingFragment.dismiss();
				}

				// Keys under "Albums" are compared to the directory name exactly.
				JSONObject albums = status.optJSONObject("Albums");
				if (albums != null) {
					for (Iterator<String> it = albums.keys(); it.hasNext();) {
						if (it.next().equals(albumName)) {
							isUploadingCurrent = true;
							break;
						}
					}
				}

				getHeaderView().setSyncState(
						isUploadingCurrent ? SyncIndicator.State.InProgress : SyncIndicator.State.Finished,
						animated);
			}
		});
	}

	/**
	 * Acts only while the loading fragment is not added, and pops to the controller directly below
	 * this one with a fade. At index 0, or when this controller is not found and indexOf returns
	 * -1, nothing is popped.
	 */
	private void showSyncBlocker() {
		ControllerStack controllerStack = getControllerStack();
		if (!mLoadingFragment.isAdded()) {
			int currentControllerIndex = controllerStack.indexOf(this);
			if (currentControllerIndex > 0) {
				controllerStack.popTo(currentControllerIndex - 1, ControllerStack.fadeTransition());
			}
		}
	}

	/*
	  Select photos
	 */

	private static class SyncListener extends BroadcastReceiver {
		public BaseAlbumController mAlbumController;

		public SyncListener(BaseAlbumController albumController) {
			mAlbumController = albumController;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAlbumController != null)
				mAlbumController.updateSyncState(true);
		}
	}

	@Override
	public void onSelectPhotos(boolean selectMode) {
		onSelectPhotos(selectMode, null);
	}

	public void onSelectPhotos(boolean selectMode, ConfirmBar.ConfirmActionProvider confirmActionProvider) {
		onSelectPhotos(selectMode, confirmActionProvider, true);
	}

	/**
	 * The shorter overloads default to no confirm provider and to clearing the selection. With a
	 * provider, the album view shows a confirm bar for that action instead of the normal selection
	 * UI. The toolbar then swaps between close/select-all and back/options.
	 */
	public void onSelectPhotos(boolean selectMode, ConfirmBar.ConfirmActionProvider confirmActionProvider, boolean clearSelection) {
		isSelectMode = selectMode;
		mAdapter.setSelectMode(selectMode, clearSelection);

		if (confirmActionProvider == null) {
			mAlbumView.onSelectPhotos(selectMode, this);
		} else {
			mAlbumView.setConfirmModeSelection(confirmActionProvider);
		}

		mAlbumView.getGridView().reload();

		if (selectMode) {
			mToolbar.setLeftView(mCloseBtn);
			mToolbar.setRightView(mSelectAllBtn);
			mToolbar.setCenterView(null);
			// Entering select mode refreshes the title and the select-all icon for the current
			// count.
			onSelectionChanged();
		} else {
			mToolbar.setLeftView(mBackBtn);
			mToolbar.setRightView(mOptionsLabel);
			mToolbar.setCenterView(null);
		}
	}

	/**
	 * Passes clearSelection as false so any existing selection is kept, then fills the action grid
	 * with the long-press items.
	 */
	public void onLongPressToSelect() {
		EventLogger.logEvent("ALBUM_SELECT");
		onSelectPhotos(true, null, false);
		ActionGridView actionGrid = mAlbumView.getActionGridView();
		actionGrid.setActionItems(getLongPressActionItems());
	}

	/**
	 * Builds the actions in this order: save, share, collage, video slideshow (left out in the
	 * mini app), reorder and delete. Share checks the SHARE lock at tap time and sends a locked
	 * user to the account screen instead of sharing.
	 */
	protected List<ActionGridView.ActionItem> getLongPressActionItems() {
		final BaseMainActivity activity = (BaseMainActivity) getActivity();

		List<ActionGridView.ActionItem> result = new LinkedList<>();

		result.add(ShareUtils.createSaveAction(activity, null, true));

		result.add(ActionGridView.createActionItem("Share",
				"menu/share",
				new ActionGridView.ActionItemClickListener() {
					@Override
					public void performAction(final List<AnnotatedQuad> selectedPhotos) {
						Runnable shareAction = new Runnable() {
							@Override
							public void run() {
								ShareUtils.shareToApp(null,
										activity,
										getAlbum(),
										selectedPhotos,
										null,
										false,
										null,
										null);
								EventLogger.logEvent("SHARE_UNKNOWN", selectedPhotos.size());
							}
						};
						if (AccountView.checkLocks(AccountView.LockType.SHARE, activity)) {
							activity.gotoAccountController("SHARE", true);
						} else {
							shareAction.run();
						}
					}
				},
				AccountView.LockType.SHARE,
				true));

		result.add(ActionGridView.createCollageAction(activity));

		if (!Application.get().isMiniApp()) {
			result.add(ActionGridView.createVideoSlideshowAction(activity));
		}

		result.add(new ActionGridView.ActionItem(StringsLocalizer.Localize("Reorder"), IconFactory.getIconDrawable("menu/reorder"), new ActionGridView.ActionItemClickListener() {
			@Override
			public void performAction(final List<AnnotatedQuad> selectedPhotos) {
				onPhotoReorder();
			}
		}));

		result.add(ActionGridView.createDeleteAction(activity, this));

		return result;
	}

	/**
	 * A locked user is sent to the account screen. Otherwise the camera opens exactly once, either
	 * when the tips dialog is dismissed or at once when no tips were shown.
	 */
	@Override
	public void onTakePhoto() {
		final BaseMainActivity activity = (BaseMainActivity) getActivity();

		if (AccountView.checkLocks(AccountView.LockType.ADD_ALBUM, activity)) {
			activity.gotoAccountController("NEWALBUM", true);
		} else {
			boolean cameraBlockerTipsShown = Application.get().showCameraBlockerTips(activity, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					openCamera();
				}
			});

			if (!cameraBlockerTipsShown) {
				openCamera();
			}
		}
	}

	/**
	 * The done receiver is registered before the activity starts so its broadcast cannot be
	 * missed; the album File goes in as the serializable "AlbumFile" extra.
	 */
	private void openCamera() {
		Activity activity = getActivity();
		LocalBroadcastManager.getInstance(activity).registerReceiver(
				mCameraDoneReceiver,
				new IntentFilter("CameraXActivity.CameraDone"));

		Intent openCameraActivity = new Intent(activity, CameraXActivity.class);
		openCameraActivity.putExtra("AlbumFile", mAlbumPath);
		activity.startActivity(openCameraActivity);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	// Reloads the album once the camera is done.
	private final BroadcastReceiver mCameraDoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadAlbum(null);
			showAlbumSavedPopup(false);
			// The receiver unregisters itself, so each openCamera call handles a single done
			// broadcast.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCameraDoneReceiver);
		}
	};

	public abstract void showAlbumSavedPopup(boolean animated);

	/**
	 * Re-applies lock state in the album view whenever the refresh-locks broadcast arrives while
	 * it is registered.
	 */
	private final BroadcastReceiver mRefreshLocksReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAlbumView != null) {
				mAlbumView.refreshLocks();
			}
		}
	};

	/*
	  Share photos
	 */

	@Override
	public void onSharePhotos() {
		// Enters select mode with the default action grid, then switches that grid into share
		// mode.
		onSelectPhotos(true);
		mAlbumView.getActionGridView().setShareMode(((BaseMainActivity) getActivity()), true, true);
	}

	/*
	  Reorder Photos
	 */

	@Override
	public void onPhotoReorder() {
		EventLogger.logEvent("ALBUM_REORDER_SHOW");
		List<Integer> selectedIndexes = mAdapter.getSelectedIndexes();
		DragAndDropSelectionController dragAndDropController = new DragAndDropSelectionController(getActivity());
		dragAndDropController.setQuads(new ArrayList<>(getAlbum().getQuads()), selectedIndexes);

		dragAndDropController.setCallback(new DragAndDropSelectionController.Callback() {
			@Override
			public void onPhotosDropped(final List<AnnotatedQuad> newQuads) {
				EventLogger.logEvent("ALBUM_REORDER_SAVE");
				mAlbum.saveReorder(newQuads);
				reloadAlbum(null);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Saved");
					}
				}, 100);
			}
		});

		getControllerStack().push(dragAndDropController, getControllerStack().fadeSlideBottomTransition());
	}

	/*
	  Select all photos
	 */

	@Override
	public void selectAllPhotos() {
		EventLogger.logEvent("SELECT_ALL_PHOTOS");
		mAdapter.selectAll();
		getGridView().reload();
		updateSelectAllBtn(mAdapter.isAllSelected());
		onSelectionChanged();
	}

	/**
	 * Swaps between the selected and unselected checkbox icons and requests layout so the new
	 * drawable shows.
	 */
	private void updateSelectAllBtn(boolean isAllSelected) {
		mSelectAllBtn.setDrawable(IconFactory.getIconDrawable(isAllSelected ? "item/controllers/checkbox_select_all_selected" : "item/controllers/checkbox_select_all", StyleGuide.COLOR.PRIMARY));
		mSelectAllBtn.requestLayout();
	}

	/*
	  Save to Photo library
	 */

	@Override
	public void onSave() {
		final BaseMainActivity activity = (BaseMainActivity) getActivity();
		if (AccountView.checkLocks(AccountView.LockType.SAVE, activity)) {
			activity.gotoAccountController("CAMERAROLL", true);
		} else {
			View.OnClickListener onSaveClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhotoUtils.savePhotos(activity, getSelectedPhotos());
				}
			};

			onSelectPhotos(true, new ConfirmBar.MinMaxConfirmActionProvider(onSaveClickListener, 1) {
				@Override
				public String getEmptyText(int selectedPhotoCount) {
					return StringsLocalizer.Localize("Select photos to save");
				}

				@Override
				public String getConfirmText(int selectedPhotoCount) {
					if (selectedPhotoCount > 1) {
						return String.format(StringsLocalizer.Localize("Save %d photos"),
								selectedPhotoCount);
					} else {
						return StringsLocalizer.Localize("Save 1 photo");
					}
				}
			});
		}
	}

	@Nullable
	protected Label createToolbarRightButton() {
		if (Application.get().isReadOnly()) {
			return null;
		} else {
			BaseActivity activity = getActivity();
			Label optionsBtn = new Label(activity);
			optionsBtn.setText(StringsLocalizer.localize("Options"));
			optionsBtn.setColor(StyleGuide.COLOR.TITLE);
			optionsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onShowOtherOptions();
				}
			});
			return optionsBtn;
		}
	}

	protected abstract void onShowOtherOptions();

	public void onEditOriginals(String focusOn) {
	}

	@Override
	public void onEditDetails() {
		// Empty so subclasses can override.
	}

	@Override
	public List<AnnotatedQuad> getSelectedPhotos() {
		List<Integer> selected = mAdapter.getSelectedIndexes();
		List<AnnotatedQuad> selectedPhotos = new LinkedList<>();

		for (int index : selected) {
			try {
				selectedPhotos.add(mAnnotatedQuads.get(index));
			} catch(Exception e) {}
		}

		return selectedPhotos;
	}

	/*
	  Toolbar
 	*/

	protected abstract DrawableView createToolBarLeftButton();

	/*
	  Grid view callbacks
	 */

	@Override
	public void onSelectionChanged() {
		// A null index list counts as zero. The title is only set in select mode: 1 gives "1 photo
		// selected" and 4 gives "4 photos selected".
		List<Integer> selected = mAdapter.getSelectedIndexes();
		int selectedCount = selected != null ? selected.size() : 0;
		mAlbumView.setNumberOfSelectedItems(selectedCount);
		if (isSelectMode) {
			mToolbar.setTitle(selectedCount == 1 ? StringsLocalizer.Localize("1 photo selected") : String.format(StringsLocalizer.Localize("%d photos selected"), selectedCount), StyleGuide.COLOR.PRIMARY);
			updateSelectAllBtn(mAdapter.isAllSelected());
		}
	}

	@Override
	public void reload() {
		reloadAlbum(null);
	}

	/*
	  Delete
	 */

	@Override
	public void onDelete(final List<AnnotatedQuad> selectedItems) {
		final Utils.GenericCallback confirmedAction = new Utils.GenericCallback() {
			@Override
			public void run() {
				EventLogger.logEvent("DELETE_EXTRACTED", selectedItems.size());
				Library.deletePhotos(selectedItems);
				mAdapter.getPhotos().removeAll(selectedItems);
				Album.fixAlbum(getActivity(),
						mAlbumPath,
						getActivity().getResources().getBoolean(R.bool.shootingNegative),
						getActivity().getResources().getBoolean(R.bool.shootingJustOne),
						null);

				reloadAlbum(null);
				PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Deleted");
			}
		};

		Utils.GenericCallback confirmDialog = new Utils.GenericCallback() {
			@Override
			public void run() {
				final int photoCount = selectedItems.size();
				String messageTitle = photoCount == 1
						? "Delete this photo?"
						: "Delete photos?";
				// Counts as subscribed when upgraded, or when logged in and not expired; only then
				// does the dialog mention that backup copies are deleted too.
				final boolean userIsSubscribed = CloudUploader.isUpgraded() || (CloudUploader.isLoggedIn() && !CloudUploader.isExpired());
				String messageText = userIsSubscribed
						? photoCount == 1 ? "The backup copy of this photo will also be deleted." : "The backup copy of these photos will also be deleted."
						: null;
				String button1Text = photoCount == 1
						? StringsLocalizer.localize("Delete photo")
						: String.format(StringsLocalizer.localize("Delete %d photos"), selectedItems.size());

				PopupMessageDialogFragment.show(
						getActivity().getSupportFragmentManager(),
						"DELETE_CONFIRM",
						"main/delete",
						messageTitle,
						messageText,
						button1Text,
						"Cancel",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								confirmedAction.run();
							}
						});
			}
		};
		
		if (!Application.get().isMiniApp() && selectedItems.size() >= LARGE_DELETE_THRESHOLD) {
				showDeleteSurvey(false, CloudUploader.isLoggedIn() ? confirmDialog : confirmedAction);
		} else {
			confirmDialog.run();
		}
	}

	/**
	 * Fills the survey template. The title depends on scope, one of the four checkboxes is on for
	 * selectedOption, the button reads "Delete" only for option 3, and the last value is "YES"
	 * only while nothing is chosen (-1). For example, option 1 turns on the second checkbox, sets
	 * "Next" and "NO".
	 */
	protected static String getDeleteSurveyMemo(final int selectedOption, final boolean entireAlbum) {
		return AssetsUtils.loadJsonFromAssets(Application.get(), "memos/delete_survey.json",
				entireAlbum ? "Delete entire album?" : "Delete selected photos?",
				selectedOption == 0 ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off",
				selectedOption == 1 ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off",
				selectedOption == 2 ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off",
				selectedOption == 3 ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off",
				selectedOption == 3 ? "Delete" : "Next",
				selectedOption >= 0 ? "NO" : "YES");
	}

	/**
	 * If the dialog JSON fails to load, it returns without running the callback, so nothing is
	 * deleted. The choice lives in an AtomicInteger, starting at -1, so the anonymous listener can
	 * change it. "NEXT" with no choice is ignored; any other action closes the survey, but only
	 * "NEXT" goes on.
	 */
	protected void showDeleteSurvey(final boolean entireAlbum, final Utils.GenericCallback callback) {
		EventLogger.logEvent("ALBUM_DELETE_SURVEY_SHOW");

		final JSONArray surveyDialogs;
		try {
			surveyDialogs = new JSONArray(AssetsUtils.loadJsonFromAssets(Application.get(), "memos/delete_survey_dialogs.json", Application.get().getAssetsProvider().getMainAppIcon()));
		} catch (JSONException e) {
			Log.w("DELETE_SURVEY", "Error loading survey dialogs : " + e.getMessage());
			return;
		}

		final FragmentManager fm = getActivity().getSupportFragmentManager();
		final AtomicInteger selectedIndex = new AtomicInteger(-1);
		String content = getDeleteSurveyMemo(selectedIndex.get(), entireAlbum);
		PopupMessageDialogFragment.showWithMemo(fm, new NataliTaliMemo(Application.get(), content, new NataliTaliMemo.OnActionListenerWithData() {
			@Override
			public void doActionWithData(NataliTaliMemo memo, String action) {
				if (action.contains("OPTION_")) {
					// For example, "OPTION_2" stores 2 and redraws the memo with the third
					// checkbox on.
					selectedIndex.set(Integer.parseInt(action.replaceAll("OPTION_", "")));
					memo.refreshContent(getDeleteSurveyMemo(selectedIndex.get(), entireAlbum));
				} else if (!action.equalsIgnoreCase("NEXT") || selectedIndex.get() >= 0) {
					PopupMessageDialogFragment.dismiss(fm, "DELETE_SURVEY");
					if (action.equalsIgnoreCase("NEXT")) {
						EventLogger.logEvent("ALBUM_DELETE_SURVEY_SELECT", selectedIndex.get());
						// Option 3 or higher runs the callback at once; lower options first show
						// an explanation built from that entry of surveyDialogs, where only its
						// "DELETE" action runs the callback.
						if (selectedIndex.get() >= 3) {
							callback.run();
						} else {
							String explainedContent;
							try {
								final int index = selectedIndex.get();
								explainedContent = AssetsUtils.loadJsonFromAssets(Application.get(), "memos/delete_survey_explain.json",
										surveyDialogs.getJSONObject(index).getString("Icon"),
										surveyDialogs.getJSONObject(index).getString("Title"),
										surveyDialogs.getJSONObject(index).getString("Text"),
										surveyDialogs.getJSONObject(index).getString("Link"),
										surveyDialogs.getJSONObject(index).getString("URL"));
							} catch (JSONException e) {
								Log.w("DELETE_SURVEY", "Error loading survey dialog explained : " + e.getMessage());
								return;
							}
							NataliTaliMemo surveyExplainedMemo = new NataliTaliMemo(getActivity(), explainedContent, new NataliTaliMemo.OnActionListener() {
								@Override
								public void onAction(String action) {
									PopupMessageDialogFragment.dismiss(fm, "DELETE_SURVEY_EXPLAINED");
									if (action.equalsIgnoreCase("DELETE"))
										callback.run();
								}
							});
							PopupMessageDialogFragment.showWithMemo(fm, surveyExplainedMemo, "DELETE_SURVEY_EXPLAINED");
						}
					}
				}
			}
		}), "DELETE_SURVEY");

	}

	@Override
	public void onGridSizeChanged() {
	}
}
