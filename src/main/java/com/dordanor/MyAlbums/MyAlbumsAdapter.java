/*
 * Feeds a RecyclerView of the user's albums: position 0 is a header with a search entry and a
 * notification bell, position 1 is a banner that hosts an optional top card, and album tiles
 * follow, then a QR-code tile and a share-code tile unless the app is read-only, with empty filler
 * rows padding the list. Album tiles carry a spinning sync overlay that is shown while the cloud
 * uploader reports the album as syncing or uploading. startMonitoring registers local broadcast
 * receivers that reload albums on sync events and refresh the bell, and stopMonitoring must later
 * unregister them. The header stores the bell view and setTopCard stores the card, and later binds
 * and updates read both.
 */
package com.dordanor.MyAlbums;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.R;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.TopCardView;
import com.dordanor.Views.UIUtils;

import java.io.File;

public class MyAlbumsAdapter extends AlbumsAdapter<AlbumsAdapter.ViewHolder> {

	public interface MyAlbumAdapterCallbacks extends AlbumAdapterCallbacks {
		public void onSelectPhotos();
		void openNotificationCenter();
	}

	/**
	 * Negative view types for the fixed rows; getItemViewType uses -2 for album tiles and -1 for
	 * filler, so these must stay distinct from both.
	 */
	static final int TYPE_HEADER = -5;
	static final int TYPE_BANNER = -4;
	static final int TYPE_QRCODE = -6;
	static final int TYPE_SHARECODE = -7;

	/**
	 * Used by the share-code tile to open the code-share screen.
	 */
	private final FragmentActivity mActivity;
	private final Handler mHandler = new Handler();

	/**
	 * Set only when the header is created, so updateNotificationIcon does nothing before the first
	 * header bind.
	 */
	private ImageView mNotifView;
	private TopCardView mTopCard;

	/**
	 * Margin applied on all four sides of full-width rows (header, banner, fillers): the base
	 * class's mPadding plus the recycler_padding dimension.
	 */
	private int mFullspanPadding;
	static final float ITEM_PAD_DP = 14f;

	MyAlbumsAdapter(FragmentActivity activity, MyAlbumAdapterCallbacks callbacks) {
		super(callbacks);
		mActivity = activity;
		mFullspanPadding = (int) (mPadding + activity.getResources().getDimension(R.dimen.recycler_padding));
	}

	private ViewGroup createHeaderView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.my_albums_header, parent, false);

		View container = rootView.findViewById(R.id.text_container);
		// Tapping the text area hands off to the callbacks, which must implement
		// MyAlbumAdapterCallbacks for this cast to succeed.
		container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MyAlbumAdapterCallbacks)mCallbacks).onSelectPhotos();
			}
		});
		// Wraps the layout's existing background in a ripple, keeping its look while adding touch
		// feedback.
		container.setBackground(UIUtils.createRippleBackground(container.getBackground()));

		Label l = (Label)rootView.findViewById(R.id.text);
		l.setText(StringsLocalizer.localize("Search or select photos"));
		l.setColor(StyleGuide.COLOR.TITLE);

		IconFactory.IconDrawable arrowIcon = IconFactory.getIconDrawable("action/arrow_right", StyleGuide.COLOR.PRIMARY);
		ImageView arrow = (ImageView)rootView.findViewById(R.id.arrow);
		arrow.setImageDrawable(arrowIcon);

		mNotifView = (ImageView) rootView.findViewById(R.id.notification);
		mNotifView.setImageResource(R.drawable.notification);
		mNotifView.setOnClickListener(new View.OnClickListener() { // Open the notification center
			@Override
			public void onClick(View v) {
				((MyAlbumAdapterCallbacks) mCallbacks).openNotificationCenter();
			}
		});
		mNotifView.setBackground(UIUtils.createRippleBackground(mNotifView.getBackground()));
		return rootView;
	}

	/**
	 * Swaps the bell between plain and dotted icons from the uploader's notification flag, then
	 * refreshes row 0, where the header always sits.
	 */
	public void updateNotificationIcon() {
		if (mNotifView != null) {
			int resId = CloudUploader.getInstance().hasNotifications() ? R.drawable.notification_dot : R.drawable.notification;
			mNotifView.setImageResource(resId);
			mNotifView.requestLayout();
			notifyItemChanged(0);
		}
	}

	@Override
	protected ViewHolder createTypeViewHolder(ViewGroup parent, int viewType) {

		// The QR and share-code tiles return early with their own views and skip the full-width
		// margins set below; header, banner and any other type get them.
		Context ctx = parent.getContext();
        View view = null;

		if (viewType == TYPE_SHARECODE) {
			return new AlbumsAdapter.ViewHolder(createShareCodeView(parent.getContext()));
		} else if (viewType == TYPE_QRCODE) {
			return new AlbumsAdapter.ViewHolder(createQRCodeView(parent.getContext()));
		} else {
			switch (viewType) {
			case TYPE_HEADER:
				ViewGroup header = createHeaderView(parent);
				view = header;
				break;

			case TYPE_BANNER:
				RelativeLayout bannerView = new RelativeLayout(ctx);
				bannerView.setElevation(0);
				bannerView.setBackground(parent.getContext().getDrawable(R.drawable.topcard_bg));
				// The banner starts hidden and is shown in onBindViewHolder only once a top card
				// is present.
				bannerView.setVisibility(View.GONE);
				view = bannerView;
				break;

			default:
				view = new FrameLayout(ctx);
				break;
			}
		}

        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(mFullspanPadding, mFullspanPadding, mFullspanPadding, mFullspanPadding);
		view.setLayoutParams(lp);

		return new AlbumsAdapter.ViewHolder(view);
	}

	@Override
	public int getItemCount() {
		// Pads the list to at least 8 rows beyond the two header rows, rounds up to an even count,
		// and adds 2 for the QR and share tiles. For example, a super count of 5 gives max(5, 10)
		// = 10, which is even, so the result is 12. A count of 13 becomes 14 and then 16.
		int count = super.getItemCount();
		count = Math.max(count, (8 + getNumberOfHeaderViews()));
		if (count % 2 == 1)
			count++;

		return count + 2;
	}

	@Override
	protected View createAlbumView(ViewGroup parent) {
		AlbumView albumView = (AlbumView)super.createAlbumView(parent);

		Context ctx = parent.getContext();
		RelativeLayout rl = albumView.mContent;

		// Sync indicator in the tile's top-right corner, hidden by default; updateAlbumDetails
		// finds it by the R.id.overlay id and rotates it while the album syncs.
		DrawableView syncDV = new DrawableView(ctx);
		syncDV.setDrawable(IconFactory.getIconDrawable("item/status/sync_circle", Color.WHITE));
		syncDV.setVisibility(View.GONE);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		syncDV.setLayoutParams(rlp);
		int pad = UIUtils.dpToPxi(12, ctx);
		syncDV.setPadding(pad, pad, pad, pad);
		syncDV.setId(R.id.overlay);
		rl.addView(syncDV);

		return albumView;
	}

	private View createQRCodeView(final Context ctx) {
		String qrJson = AssetsUtils.loadJsonFromAssets(ctx, "memos/album_qr_code.json");
		NataliTaliMemo qrMemo = new NataliTaliMemo(ctx, qrJson, null);
		qrMemo.setBackgroundColor(ctx.getResources().getColor(R.color.dark_surface));
		// The memo takes no clicks or focus, so taps reach the wrapping tile's listener below.
		qrMemo.setClickable(false);
		qrMemo.setFocusableInTouchMode(false);
		qrMemo.setFocusable(false);

		AlbumView albumView = new MemoAlbumView(ctx, qrMemo);
		albumView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assumes ctx is a BaseMainActivity; the deep link is the app's scheme followed by
				// "desktopaccess".
				if (mCallbacks != null) {
					EventLogger.logEvent("SENDTODESKTOP_SHOW_FROM_TILE");
					((BaseMainActivity)ctx).handleDordanorDeepLink(Application.getDeeplinkScheme() + "desktopaccess", Application.getDeeplinkScheme());
				}
			}
		});

		return albumView;
	}

	private View createShareCodeView(final Context ctx) {
		String shareJson = AssetsUtils.loadJsonFromAssets(ctx, "memos/album_share_code.json");
		NataliTaliMemo shareMemo = new NataliTaliMemo(ctx, shareJson, null);
		shareMemo.setBackgroundColor(ctx.getResources().getColor(R.color.dark_surface));
		shareMemo.setClickable(false);
		shareMemo.setFocusableInTouchMode(false);
		shareMemo.setFocusable(false);

		AlbumView albumView = new MemoAlbumView(ctx, shareMemo);
		albumView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.openDordanorCodeShare(mActivity);
			}
		});

		return albumView;
	}

	@Override
	public final void onBindViewHolder(ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		int itemType = getItemViewType(position);

		if (itemType == TYPE_BANNER) {
			ViewGroup vg = (ViewGroup)holder.itemView;
			// A view can have only one parent, so the holder is emptied before mTopCard is added.
			// The card is also detached from any other parent first, since addView throws
			// otherwise.
			vg.removeAllViews();
			if (mTopCard != null) {
				if (mTopCard.getParent() instanceof ViewGroup)
					((ViewGroup) mTopCard.getParent()).removeView(mTopCard);
				try {
					vg.addView(mTopCard);
					mTopCard.setBackground(mTopCard.getContext().getDrawable(R.drawable.topcard_bg));
					// Margins are set again because a recycled banner holder may have had them
					// zeroed by the branch below while no card was present.
					RecyclerView.LayoutParams lparams = (RecyclerView.LayoutParams)vg.getLayoutParams();
					lparams.setMargins(mFullspanPadding, mFullspanPadding, mFullspanPadding, mFullspanPadding);
					vg.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
			}
			else {
				// With no card, the banner is collapsed and its margins cleared so it leaves no
				// gap between the header and the albums.
				RecyclerView.LayoutParams lparams = (RecyclerView.LayoutParams)vg.getLayoutParams();
				lparams.setMargins(0, 0, 0, 0);
				vg.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void updateAlbumDetails(ViewHolder holder) {

		super.updateAlbumDetails(holder);
		// Rows without a "Path" entry are not album tiles, so they get no sync overlay.
		File path = (File)holder.get("Path");
		if (path == null)
			return;

		AlbumView av = (AlbumView)holder.itemView;
		DrawableView dv = (DrawableView)av.findViewById(R.id.overlay);

		// One animator is cached per overlay view in its tag, so rebinding a recycled tile reuses
		// it instead of stacking new animations.
		ObjectAnimator anim = (ObjectAnimator) dv.getTag(R.id.overlay);
		if (anim == null) {
			// One linear full turn every 3000 ms, restarting forever until it is cancelled.
			anim = ObjectAnimator.ofFloat(dv, "rotation", 0, 360);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(ObjectAnimator.INFINITE);
			anim.setRepeatMode(ObjectAnimator.RESTART );
			anim.setDuration(3000);
			dv.setTag(R.id.overlay, anim);
		}

		boolean isSyncing = isAlbumSyncing(path);

		if (isSyncing) {
			dv.setVisibility(View.VISIBLE);
			// Checking isStarted keeps a rebind from restarting a spin that is already running,
			// which would make the icon jump back to 0 degrees.
			if (!anim.isStarted())
				anim.start();
		}
		else {
			anim.cancel();
			dv.setVisibility(View.GONE);
		}
	}

	private boolean isAlbumSyncing(File path) {

		// Only counts as syncing when logged in with an unexpired session; then either the album
		// being in sync or a nonzero pending upload count for its folder name is enough.
		if (mCloudUploader.isLoggedIn() && !mCloudUploader.isExpired()) {
			String name = path.getName();
			if (mCloudUploader.isAlbumInSync(name, mLastSyncState))
				return true;

			if (mCloudUploader.getUploadCountForAlbum(name, mLastSyncState) != 0)
				return true;
		}

		return false;
	}

	@Override
	public int getItemViewType(int position) {
		switch (position) {
		case 0: // Header
			return TYPE_HEADER;

		case 1: // Banner
			return TYPE_BANNER;

		default: { // Albums (Projects)
			// Album index is position minus the 2 header rows. With 3 albums, positions 2 to 4 are
			// albums, 5 is the QR tile, 6 is the share tile, and 7 onward are -1 fillers. In
			// read-only mode every position past the albums falls through to -1.
			if (position - getNumberOfHeaderViews() < mAlbumFiles.size()) {
				return -2;
			} else {
				if (!Application.get().isReadOnly()) {
					if (position - getNumberOfHeaderViews() == mAlbumFiles.size()) {
						return TYPE_QRCODE;
					} else if (position - getNumberOfHeaderViews() == mAlbumFiles.size() + 1) {
						return TYPE_SHARECODE;
					} else {
						return -1;
					}
				}
			}
			break;
		}
		}

		return -1;
	}

	@Override
	protected int getNumberOfInlineActionViews() {
		return 1;
	}

	@Override
	protected ViewHolder createViewHolder(View view) {
		return new ViewHolder(view);
	}

	private final BroadcastReceiver mSyncBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The reload runs 200 ms later on the thread whose looper backs mHandler, not inside
			// the broadcast callback. Each broadcast posts its own reload.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					reloadAlbums();
				}
			}, 200);
		}
	};

	private final BroadcastReceiver mNotificationUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateNotificationIcon();
		}
	};

	/**
	 * Must be paired with stopMonitoring, which unregisters both receivers. refreshSyncState runs
	 * after registration so tiles start from the current sync state.
	 */
	void startMonitoring() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("CloudUploader.ALBUM_SYNC_END");
		filter.addAction("CloudUploader.ALBUM_SYNC_START");
		filter.addAction("CloudUploader.UPLOAD_PROGRESS");
		filter.addAction("CloudUploader.UPLOAD_DONE");
		filter.addAction("CloudUploader.GLOBAL_SYNC_START");
		filter.addAction("CloudUploader.GLOBAL_SYNC_END");
		LocalBroadcastManager.getInstance(BaseActivity.getCurrentActivity()).registerReceiver(mSyncBroadcastReceiver, filter);
		refreshSyncState();

		IntentFilter notificationFilter = new IntentFilter();
		notificationFilter.addAction("CloudUploader.NOTIFICATION_UPDATE");
		LocalBroadcastManager.getInstance(Application.get()).registerReceiver(mNotificationUpdatedReceiver, notificationFilter);
	}

	void stopMonitoring() {
		LocalBroadcastManager.getInstance(BaseActivity.getCurrentActivity()).unregisterReceiver(mSyncBroadcastReceiver);
		LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mNotificationUpdatedReceiver);
	}

	@Override
	protected int getNumberOfHeaderViews() {
		// Always 2, matching the header at position 0 and the banner at position 1; deleteAlbum
		// and getItemViewType rely on this offset.
		Application.get().isReadOnly();
		return 2;
	}

	boolean isAlbumInSync(String album) {
		return mCloudUploader.isAlbumInSync(album, mLastSyncState);
	}

	public Library getLibrary() {
		return mLibrary;
	}

	void setTopCard(TopCardView topCard) {
		// Acts only when the card really changes; a full data-set change then rebinds the banner
		// so it attaches, shows or collapses the new card.
		if (mTopCard != topCard) {
			mTopCard = topCard;
			if (mTopCard != null) {
				mTopCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				mTopCard.setElevation(0);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Converts the album's list index to an adapter position by adding the header rows, so index 0
	 * is removed at position 2. A path that is not in the list is ignored.
	 */
	public void deleteAlbum(File path) {
		int index = mAlbumFiles.indexOf(path);
		if (index >= 0) {
			mAlbumFiles.remove(path);
			notifyItemRemoved(index + getNumberOfHeaderViews());
		}
	}
}
