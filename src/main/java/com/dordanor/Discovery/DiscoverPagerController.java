/*
 * Shows a list of discover items as a full-screen, swipeable photo pager on a black background,
 * with a back button laid over the top. The controller builds a frame that holds a ViewPager and
 * the button. Its inner adapter inflates or reuses page holders, binds each item's text, and loads
 * a thumbnail first and then a larger image through reference-counted bitmaps. Each page's photo
 * attacher reports vertical drags through DragToDismissListener, which fades the page and then
 * this controller's background, and pops the controller once a drag passes its threshold.
 * notifyDataSetChanged only reaches the adapter after createView has run.
 */
package com.dordanor.Discovery;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.R;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Views.HackyViewPager;
import com.dordanor.Views.Label;
import com.dordanor.Views.LoadingButterfly;
import com.dordanor.Views.UIUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DiscoverPagerController extends Controller implements DragToDismissListener
{
	/**
	 * The list is passed to the adapter without copying, so callers that change it must call
	 * notifyDataSetChanged for the pager to see the change.
	 */
	private List<DiscoveryNewController.DiscoverItem> mItemList;

	private DiscoverPagerAdapter mAdapter;
	private ViewPager.OnPageChangeListener mPageChangeListener;

	private int mStartPosition;
	/**
	 * Thumbnail loader from the caller; may be null, in which case the adapter creates its own.
	 */
	private LocalBitmapLoader mThumbLoader;

	private Button mBackButton;

	DiscoverPagerController(@NonNull BaseActivity activity, List<DiscoveryNewController.DiscoverItem> items, int currPosition, LocalBitmapLoader bitmapLoader, ViewPager.OnPageChangeListener pageChangeListener)
	{
		super(activity);

		mItemList = items;
		mStartPosition = currPosition;
		mThumbLoader = bitmapLoader;
		mPageChangeListener = pageChangeListener;

		// Half-transparent black status bar, alpha 127 of 255, over the black pager.
		setStatusBarColor(Color.argb(127, 0, 0, 0));
		setNavigationBarColor(Color.TRANSPARENT);

		setScreenOverlay(true);
	}

	@Nullable
	@Override
	protected View createView()
	{
		BaseActivity context = getActivity();

		ViewPager viewPager = new HackyViewPager(context);

		// Fixed 24dp offset used to push the back button below the status bar area.
		int statusBarHeight = UIUtils.dpToPxi(24.0f, context);

		mAdapter = new DiscoverPagerAdapter(mItemList, mThumbLoader);

		viewPager.setAdapter(mAdapter);
		// Set after the adapter is attached so the start position can be resolved against
		// getCount.
		viewPager.setCurrentItem(mStartPosition);

		if(mPageChangeListener != null)
		{
			viewPager.addOnPageChangeListener(mPageChangeListener);
		}

		viewPager.setPageMargin((int)UIUtils.dpToPx(25f, context));

		float scale = context.getResources().getDisplayMetrics().density;

		Drawable backIcon = IconFactory.getIconDrawable("Navigation/back_navigation", Color.WHITE);
		backIcon.setBounds(0, 0, backIcon.getIntrinsicWidth(), backIcon.getIntrinsicHeight());

		mBackButton = new Button(context);
		mBackButton.setCompoundDrawables(backIcon, null, null, null);
		// Top padding is 6dp plus the status bar offset, and the height below is 50dp plus the
		// same offset; e.g. at density 2 the padding is 12px + 48px = 60px and the height 100px +
		// 48px = 148px.
		mBackButton.setPadding((int)(16.0f * scale), (int)(6.0f * scale) + statusBarHeight, 0, 0);
		mBackButton.setBackgroundColor(Color.TRANSPARENT);
		mBackButton.setGravity(Gravity.TOP | Gravity.START);
		mBackButton.setLayoutParams(new FrameLayout.LayoutParams((int) (50.0f * scale), statusBarHeight + (int)(50.0f * scale)));
		mBackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// onBack gets the first chance; only when it returns false is the controller
				// popped.
				if(!onBack())
				{
					dismiss();
				}
			}
		});

		FrameLayout frameLayout = new FrameLayout(getActivity());
		frameLayout.setBackgroundColor(Color.BLACK);

		// The pager is added first so the back button draws above it.
		frameLayout.addView(viewPager);
		frameLayout.addView(mBackButton);

		return frameLayout;
	}

	@Override
	public void fadeBackground(float alpha)
	{
		mBackButton.animate().alpha(alpha).setDuration(0).start();
		// Puts alpha into the top byte of an otherwise black color: alpha 0.5 gives 127 * 2^24 =
		// 0x7F000000, and alpha 1.0 gives 255 * 2^24, which wraps to 0xFF000000 (opaque black).
		getView().setBackgroundColor((int)(alpha * 255) * 256 * 256 * 256);
	}

	@Override
	public boolean isOpaque()
	{
		return false;
	}

	@Override
	public void dismiss()
	{
		// Closes by popping the controller stack; both the back button and a finished drag end up
		// here.
		getControllerStack().pop();
	}

	public void notifyDataSetChanged()
	{
		// mAdapter is only set in createView, so calls made before the view exists do nothing.
		if(mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds one page's views and the bitmap reference it shows; url records which item the page is
	 * bound to, so that late load callbacks for another item can be dropped.
	 */
	static class DiscoverPicturePagerViewHolder extends RecyclerView.ViewHolder
	{
		public PhotoView picture;
		public Label description;
		public TextView owner;
		public LoadingButterfly loading;
		public String url;

		private BitmapRef mBitmapRef = null;

		private DiscoverPicturePagerViewHolder(View itemView)
		{
			super(itemView);
			picture = (PhotoView) itemView.findViewById(R.id.picture);
			// Zoom stays off until a larger image is shown.
			picture.setZoomable(false);

			description = (Label) itemView.findViewById(R.id.description);
			owner = (TextView) itemView.findViewById(R.id.owner);
			loading = (LoadingButterfly) itemView.findViewById(R.id.loading);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) owner.getLayoutParams();
			// The owner text is lifted by the navigation bar height, since the controller makes
			// the navigation bar transparent.
			params.bottomMargin = UIUtils.getNavBarHeight(BaseActivity.getCurrentActivity());
			owner.setLayoutParams(params);
		}

		/**
		 * Gives back the previous reference (only if it is still valid), then takes a count on the
		 * new one and shows the bitmap its increment returns; null clears the picture.
		 */
		void setBitmapRef(BitmapRef bitmapRef)
		{
			if(mBitmapRef != null && mBitmapRef.isValid())
			{
				mBitmapRef.decrement();
			}

			mBitmapRef = bitmapRef;

			picture.setImageBitmap(mBitmapRef != null ? mBitmapRef.increment() : null);
		}

		/**
		 * Run when a page leaves the pager: clearing url makes pending callbacks for the old item
		 * ignore themselves, and the held bitmap count is given back.
		 */
		void recycle()
		{
			loading.stopAnimation();

			url = null;

			picture.setImageBitmap(null);

			if(mBitmapRef != null)
			{
				mBitmapRef.decrement();
				mBitmapRef = null;
			}
		}

		/**
		 * Duration 0 applies the alpha at once, so it can follow a drag frame by frame.
		 */
		void setTextAlpha(float alpha)
		{
			description.animate().alpha(alpha).setDuration(0).start();
			owner.animate().alpha(alpha).setDuration(0).start();
		}
	}

	private class DiscoverPagerAdapter extends PagerAdapter
	{
		private List<DiscoveryNewController.DiscoverItem> itemList;

		/**
		 * Holders of destroyed pages wait here and are reused, oldest first, by instantiateItem
		 * before any new one is inflated.
		 */
		private Queue<DiscoverPicturePagerViewHolder> mRecycledViewHolders = new LinkedList<>();

		private LocalBitmapLoader mBitmapLoader;
		private LocalBitmapLoader mHiResBitmapLoader;

		private DiscoverPagerAdapter(List<DiscoveryNewController.DiscoverItem> itemList, LocalBitmapLoader bitmapLoader)
		{
			this.itemList = itemList;
			mBitmapLoader = bitmapLoader;

			// Without a loader from the caller, a private thumbnail loader is made with a 200dp
			// short side and a 20 MB cache.
			if(mBitmapLoader == null)
			{
				mBitmapLoader = new LocalBitmapLoader(getClass().getName());
				mBitmapLoader.setShortAxisSize(UIUtils.dpToPxi(200.0f, BaseActivity.getCurrentActivity()));
				mBitmapLoader.setCacheSize(20L * 1024 * 1024);
			}

			// A separate loader for the larger image, with a 480dp short side and a 40 MB cache.
			mHiResBitmapLoader = new LocalBitmapLoader(getClass().getName());
			mHiResBitmapLoader.setShortAxisSize(UIUtils.dpToPxi(480.0f, BaseActivity.getCurrentActivity()));
			mHiResBitmapLoader.setCacheSize(40L * 1024 * 1024);
			mHiResBitmapLoader.setDefaultMaxSize();
		}

		@Override
		public int getCount()
		{
			return itemList.size();
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
		{
			// instantiateItem returns the holder as the page key, so a view matches when it is
			// that holder's root view.
			return view == ((DiscoverPicturePagerViewHolder)object).itemView;
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position)
		{
			final DiscoveryNewController.DiscoverItem item = itemList.get(position);

			// poll returns null on an empty queue, which leads to inflating a new holder.
			DiscoverPicturePagerViewHolder viewHolder = mRecycledViewHolders.poll();

			if(viewHolder == null)
			{
				viewHolder = createViewHolder(container);
			}

			container.addView(viewHolder.itemView);

			bindViewHolder(viewHolder, item);

			return viewHolder;
		}

		private DiscoverPicturePagerViewHolder createViewHolder(@NonNull ViewGroup parent)
		{
			final ViewGroup containerView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.discover_pager_item, parent, false);
			final DiscoverPicturePagerViewHolder viewHolder = new DiscoverPicturePagerViewHolder(containerView);

			// Lets the photo be shrunk to a tenth of its fitted size.
			viewHolder.picture.setMinimumScale(0.1f);

			// Drag feedback fades this page's text and backgrounds, then the controller's
			// background and back button; a finished drag closes the whole controller.
			DordanorPhotoViewAttacher photoViewAttacher = new DordanorPhotoViewAttacher(viewHolder.picture, new DragToDismissListener()
			{
				@Override
				public void dismiss()
				{
					DiscoverPagerController.this.dismiss();
				}

				@Override
				public void fadeBackground(float alpha)
				{
					viewHolder.setTextAlpha(alpha);
					viewHolder.picture.setBackgroundColor(Color.argb((int) (alpha * 255), 0, 0, 0));
					viewHolder.itemView.setBackgroundColor(Color.argb((int) (alpha * 255), 0, 0, 0));
					DiscoverPagerController.this.fadeBackground(alpha);
				}

			});

			photoViewAttacher.setOnPhotoTapListener(new OnPhotoTapListener()
			{
				@Override
				public void onPhotoTap(ImageView view, float x, float y)
				{
					// A tap toggles the description, the owner and the back button between hidden
					// and shown with a 100ms fade, deciding each from its own current alpha.
					viewHolder.description.animate().alpha(viewHolder.description.getAlpha() == 0.0f ? 1.0f : 0.0f).setDuration(100).start();
					viewHolder.owner.animate().alpha(viewHolder.owner.getAlpha() == 0.0f ? 1.0f : 0.0f).setDuration(100).start();
					mBackButton.animate().alpha(mBackButton.getAlpha() == 0.0f ? 1.0f : 0.0f).setDuration(100).start();
				}
			});

			viewHolder.description.setOnClickListener(mOnDescriptionClicked);

			viewHolder.owner.setTextColor(0xFF999999);

			return viewHolder;
		}

		/**
		 * When load returns a valid reference, it is shown and zoom is enabled at once; otherwise
		 * the callback does this later, but only if the holder is still bound to the same url.
		 */
		private void loadHiRes(final DiscoveryNewController.DiscoverItem item, final DiscoverPicturePagerViewHolder viewHolder)
		{
			BitmapRef bitmapRef = mHiResBitmapLoader.load(item.getUrl(), new LocalBitmapLoader.OnBitmapLoaded()
			{
				@Override
				public void onBitmapLoaded(@NonNull String id, @NonNull BitmapRef bitmapRef)
				{
					// Holders are reused, so a callback for a different item is dropped.
					if(viewHolder.url != null && viewHolder.url.equals(item.getUrl()))
					{
						viewHolder.setBitmapRef(bitmapRef);
						viewHolder.picture.setZoomable(true);
					}
				}
			});

			if(bitmapRef != null && bitmapRef.isValid())
			{
				viewHolder.setBitmapRef(bitmapRef);
				viewHolder.picture.setZoomable(true);
			}
		}

		/**
		 * Preference order: a larger image the hi-res loader already holds; otherwise the
		 * thumbnail, whose arrival starts the larger load; the spinner shows only while no
		 * thumbnail is ready.
		 */
		private void bindViewHolder(final DiscoverPicturePagerViewHolder viewHolder, final DiscoveryNewController.DiscoverItem item)
		{
			viewHolder.description.setText(item.getDescription());
			viewHolder.owner.setText(item.getOwner());
			// url is set before any load so that callbacks can compare against it.
			viewHolder.url = item.getUrl();

			viewHolder.loading.setVisibility(View.GONE);

			BitmapRef bitmapRef = mHiResBitmapLoader.get(item.getUrl());

			if(bitmapRef != null && bitmapRef.isValid())
			{
				viewHolder.setBitmapRef(bitmapRef);
				viewHolder.picture.setZoomable(true);
			}
			else
			{
				viewHolder.picture.setZoomable(false);
				BitmapRef lowResBitmap = mBitmapLoader.load(item.getThumbUrl(), new LocalBitmapLoader.OnBitmapLoaded()
				{
					@Override
					public void onBitmapLoaded(@NonNull String id, @NonNull BitmapRef bitmapRef)
					{
						// Avoid late callbacks being incorrectly set
						if(viewHolder.url != null && viewHolder.url.equals(item.getUrl()))
						{
							viewHolder.loading.setVisibility(View.GONE);
							viewHolder.setBitmapRef(bitmapRef);
							loadHiRes(item, viewHolder);
						}
					}
				});

				// Called even when load returned null, which clears the picture a reused holder
				// still shows from its previous item.
				viewHolder.setBitmapRef(lowResBitmap);
				if(lowResBitmap != null && lowResBitmap.isValid())
				{
					loadHiRes(item, viewHolder);
				}
				else
				{
					viewHolder.loading.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
		{
			DiscoverPicturePagerViewHolder viewHolder = (DiscoverPicturePagerViewHolder)object;

			// The page view is removed, its bitmap released, and the holder queued for
			// instantiateItem to reuse.
			container.removeView(viewHolder.itemView);

			viewHolder.recycle();

			mRecycledViewHolders.add(viewHolder);
		}

		private View.OnClickListener mOnDescriptionClicked = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Label description = (Label) view;

				// Toggles between the full text (no ellipsis, unlimited lines) and a two-line
				// summary ending in an ellipsis; the current ellipsize setting shows which state
				// it is in.
				if (description.getEllipsize() != null)
				{
					description.setMaxLines(Integer.MAX_VALUE);
					description.setEllipsize(null);
				}
				else
				{
					description.setEllipsize(TextUtils.TruncateAt.END);
					description.setMaxLines(2);
				}

				description.requestLayout();
				description.invalidate();
			}
		};
	}
}
