/*
 * Feeds the album's GridView. Each position maps to a photo thumbnail, an add-photos tile, a
 * view-on-PC tile or a blank filler cell, and getItemView builds or reuses the matching view.
 * mPhotos and mSelectedIndexes are shared state: selected positions index into mPhotos, so
 * setPhotos clears them. Select mode, switched by setSelectMode, removes the extra tiles and makes
 * a thumbnail tap toggle selection instead of opening the photo. Outside select mode, a long press
 * adds the pressed index and notifies the album controller. setAlbumController must be called
 * before tiles are clicked or a missing thumbnail is drawn, since both use it.
 */
package com.dordanor.Album;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.FileUtils;
import com.dordanor.MultiSelect.BaseMultiSelectController;
import com.dordanor.SingleShot.ExtractedPhotoController;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.BorderDrawable;
import com.dordanor.Views.CompositeDrawable;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Grid view adapter for album view
 */
public class GridViewAdapter extends GridView.Adapter
{
	/**
	 * View-type codes returned by getItemViewType; getItemView casts convertView according to the
	 * same code, so a reused view must come from a position of the same type.
	 */
	private static final int TYPE_PHOTO = 0;
	private static final int TYPE_ADD_PHOTO = 1;
	private static final int TYPE_VIEW_ON_PC = 2;
	private final BaseActivity mActivity;
	/**
	 * Photos in display order; null means not yet set, which getItemCount treats as no tiles
	 * besides the padding.
	 */
	private List<AnnotatedQuad> mPhotos;
	private final LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(getClass().getName());
	private BaseAlbumController mAlbumController;
	private boolean isSelectMode = false;
	/**
	 * Positions into mPhotos of selected thumbnails, in insertion order; cleared by setPhotos and
	 * by setSelectMode unless told not to.
	 */
	private final List<Integer> mSelectedIndexes = new LinkedList<>();
	private ActionGridView.PhotoSelector mPhotoSelector;
	
	public GridViewAdapter(BaseActivity activity)
	{
		mActivity = activity;
	}

	/**
	 * Toggles: when every photo is already selected the selection is emptied, otherwise it becomes
	 * every position, so with 3 photos and one selected the result is [0, 1, 2] and a second call
	 * clears it. Needs mPhotos set, since the loop reads its size.
	 */
	public void selectAll() {
		boolean isSelectAll = isAllSelected();
		mSelectedIndexes.clear();
		if (isSelectAll) {
			return;
		}

		for (int i = 0; i < mPhotos.size(); i++) {
			mSelectedIndexes.add(i);
		}
	}

	/**
	 * Compares counts only, and an unset or empty photo list never counts as all selected.
	 */
	public boolean isAllSelected() {
		return mPhotos != null
				&& mPhotos.size() > 0
				&& mPhotos.size() == mSelectedIndexes.size();
	}

	@Override
	public int getItemCount(GridView gridView)
	{
		// Extra tiles after the photos: none when read-only or in select mode, otherwise the
		// add-photos tile plus, in the mini app, the view-on-PC tile.
		boolean isReadOnly = Application.get().isReadOnly();
		int size = isReadOnly
			? 0
			: isSelectMode ? 0 : (Application.get().isMiniApp() ? 2 : 1);

		if (mPhotos != null)
		{
			size += mPhotos.size();
		}
		else
		{
			// With no photo list the extra tiles are dropped as well, leaving only the padding
			// below.
			size = 0;
		}

		// Example with 4 columns, 5 photos, editable and not the mini app: 6 items, padded by (4 -
		// 6 % 4) % 4 = 2 to 8, then raised to the minimum of 12; a size that is already a multiple
		// of 4 gets (4 - 0) % 4 = 0.
		int cols = gridView.getColumnCount();

		// Add empty cells to complete the last row
		size += (cols - size % cols) % cols;

		// Make sure there are at least 12 items
		size = Math.max(size, 12);

		return size;
	}
	
	@Override
	public int getHeaderHeight(GridView gridView)
	{
		// No header space: zero dp converts to zero pixels.
		return UIUtils.dpToPxi(0, mActivity);
	}
	
	@Override
	public int getItemViewType(GridView gridView, int position)
	{
		// Checks run in order and the first match wins; with 5 photos in the mini app outside
		// select mode, positions 0-4 are photos, 5 is the add tile, 6 the view-on-PC tile and the
		// rest are blank photo cells.
		boolean isReadOnly = Application.get().isReadOnly();
		if (isReadOnly)
		{
			return TYPE_PHOTO;
		}
		else if (mPhotos == null)
		{
			// Without a photo list the add tile sits at position 0 and every other position is a
			// blank cell.
			return position == 0 ? TYPE_ADD_PHOTO : TYPE_PHOTO;
		}
		else if (isSelectMode) {
			return TYPE_PHOTO;
		}
		else if (position == mPhotos.size())
		{
			return TYPE_ADD_PHOTO;
		}
		else if (position == mPhotos.size() + 1 && Application.get().isMiniApp())
		{
			return TYPE_VIEW_ON_PC;
		}
		else
		{
			return TYPE_PHOTO;
		}
	}
	
	@Override
	public GridView.ItemView getItemView(final GridView gridView,
										 final int position,
										 GridView.ItemView convertView,
										 ViewGroup parent)
	{
		switch (getItemViewType(gridView, position))
		{
			case TYPE_ADD_PHOTO:
			{
				// The click listener is attached only when the tile is created, so a reused tile
				// keeps it; the lock badge is refreshed on every bind.
				CameraItem cameraItem = (CameraItem) convertView;
				if(cameraItem == null)
				{
					cameraItem = new CameraItem(parent.getContext(), "menu/add_scan", "Add photos");
					cameraItem.setOnClickListener((v) -> mAlbumController.onTakePhoto());
				}
				cameraItem.updateBadge();
				return cameraItem;
			}

			case TYPE_VIEW_ON_PC:
			{
				ViewOnPCItem buttonItem = (ViewOnPCItem) convertView;
				if(buttonItem == null)
				{
					buttonItem = new ViewOnPCItem(parent.getContext(), "menu/pc_qr", "Access on PC");
					buttonItem.setOnClickListener((v) ->
					{
						EventLogger.logEvent("SENDTODESKTOP_SHOW_FROM_TILE");
						// Casts the controller's activity, so this tile needs the album to be
						// hosted in a BaseMainActivity.
						BaseMainActivity deepLinkHandler = (BaseMainActivity) getAlbumController().getActivity();
						deepLinkHandler.handleDordanorDeepLink(Application.getDeeplinkScheme() + "desktopaccess", Application.getDeeplinkScheme());
					});
				}
				return buttonItem;
			}

			case TYPE_PHOTO:
			default:
			{
				BaseMultiSelectController.ThumbView thumbView =
					(BaseMultiSelectController.ThumbView)convertView;
				if (thumbView == null)
				{
					thumbView = new BaseMultiSelectController.ThumbView(parent.getContext());
				}

				// Positions past the photo list are filler cells from getItemCount's padding; they
				// are reset below so a reused thumbnail shows nothing and ignores touches.
				if((mPhotos != null) && position < mPhotos.size())
				{
					thumbView.setSelectionMode(isSelectMode);
					String file = mPhotos.get(position).getExtractedThumbFile();
					if(FileUtils.pathExists(file))
					{
						// When loading ends, the callback looks up whichever view currently sits
						// at position instead of using thumbView, which may by then show another
						// position after reuse.
						BitmapRef bitmapRef = mBitmapLoader.load(file, new LocalBitmapLoader.OnBitmapLoaded()
						{
							@Override
							public void onBitmapLoaded(String url, BitmapRef ref)
							{
								GridView.ItemView v = gridView.getItemViewAtPosition(position);
								if(v instanceof GridView.ThumbView)
								{
									((GridView.ThumbView) v).setBitmapRef(ref, true);
								}
							}
						});
						thumbView.setBitmapRef(bitmapRef, false);
					}
					else
					{
						// A thumbnail file that doesn't exist gets a placeholder of a bordered
						// background with a centred photo icon.
						thumbView.getDrawableView().setDrawable(missingThumbDrawable(), false);
					}
					// Selection is restored from mSelectedIndexes on each bind, because a reused
					// view still carries the previous position's state.
					thumbView.setSelected(mSelectedIndexes.contains(position));
					// In select mode a tap toggles selection and long press is off; otherwise a
					// tap opens the photo and a long press starts selecting.
					thumbView.setOnClickListener(isSelectMode ? mSelectClickListener : mOpenClickListener);
					thumbView.setOnLongClickListener(mOnLongClickListener);
					thumbView.setLongClickable(!isSelectMode);
					thumbView.setClickable(true);
					thumbView.getDrawableView().setScaleType(UIUtils.ScaleType.AspectFill);
				}
				else
				{
					thumbView.setSelected(false);
					thumbView.setSelectionMode(false);
					thumbView.setBitmapRef(null, false);
					thumbView.setOnClickListener(null);
					thumbView.setOnLongClickListener(null);
					thumbView.setClickable(false);
					thumbView.setLongClickable(false);
				}

				return thumbView;
			}
		}
	}

	//helper class for clickable items
	public static class ButtonItem extends GridView.ItemView
	{
		private final TextView mTextView;
		private final DrawableView mIconView;
		protected final ImageView mBadgeView;

		/**
		 * Builds a tile with a primary-coloured icon above localized text, a lock badge in the
		 * top-right corner that subclasses show or hide, and a bordered background.
		 */
		public ButtonItem(Context context, String icon, String text)
		{
			super(context);

			mTextView = new TextView(getContext());
			mTextView.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize(text), "s", StyleGuide.COLOR.PRIMARY));
			mTextView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
			mTextView.setGravity(Gravity.CENTER);
			mIconView = new DrawableView(getContext());
			mIconView.setDrawable(IconFactory.getIconDrawable(icon, StyleGuide.COLOR.PRIMARY));

			addView(mTextView);
			addView(mIconView);

			mBadgeView = new ImageView(getContext());
			mBadgeView.setImageDrawable(IconFactory.getIconDrawable("action/lock_big"));
			mBadgeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			addView(mBadgeView);

			Drawable bg = BorderDrawable.create(context, StyleGuide.COLOR.BACKGROUND_LIGHT, StyleGuide.COLOR.SEPARATOR, 15);
			setBackground(bg);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			mTextView.measure(View.MeasureSpec.makeMeasureSpec(widthMeasureSpec - UIUtils.dpToPxi(5.0f,getContext()), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mIconView.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

			// The badge is a square one third of the tile's measured width, which onLayout places
			// in the top-right third.
			mBadgeView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth()/3, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredWidth()/3, MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			// Icon and text are centred as one block: with height 300, text 40, pad 3 and icon
			// 100, totalHeight is 146, the icon spans 77-177 and the text 183-223, leaving 2 * pad
			// between them.
			int pad = UIUtils.dpToPxi(3.0f, getContext());
			int totalHeight = mTextView.getMeasuredHeight() + pad * 2 + (mIconView.getDrawable() != null ? mIconView.getDrawable().getIntrinsicHeight() : 0);
			if (mIconView.getDrawable() != null)
			{
				mIconView.layout(
					(getWidth() - mIconView.getDrawable().getIntrinsicWidth()) / 2,
					(getHeight() - totalHeight) / 2,
					(getWidth() + mIconView.getDrawable().getIntrinsicWidth()) / 2,
					(getHeight() - totalHeight) / 2 + mIconView.getDrawable().getIntrinsicHeight());
			}
			mTextView.layout(
				(getWidth() - mTextView.getMeasuredWidth()) / 2,
				(getHeight() + totalHeight) / 2 - mTextView.getMeasuredHeight(),
				(getWidth() + mTextView.getMeasuredWidth()) / 2,
				(getHeight() + totalHeight) / 2);
			if(mBadgeView.getDrawable() != null) {
				mBadgeView.layout(
						(2 * getWidth()) / 3,
						0,
						getWidth(),
						(getHeight()/3));
			}
		}
	}

	//item for camera tile
	public static final class CameraItem extends ButtonItem
	{
		public CameraItem(Context context, String icon, String text)
		{
			super(context, icon, text);
		}

		/**
		 * Shows the lock badge when the ADD_ALBUM lock check returns true; INVISIBLE rather than
		 * GONE keeps the badge's slot either way.
		 */
		public void updateBadge()
		{
			boolean showBadge = AccountView.checkLocks(AccountView.LockType.ADD_ALBUM, getContext());
			mBadgeView.setVisibility(showBadge? View.VISIBLE : View.INVISIBLE);
		}
	}

	//item for View On PC Button
	public static final class ViewOnPCItem extends ButtonItem
	{
		public ViewOnPCItem(Context context, String icon, String text)
		{
			super(context, icon, text);
			// This tile never shows the lock badge.
			mBadgeView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Uses the album controller's activity as context, so setAlbumController must be called first.
	 */
	private Drawable missingThumbDrawable()
	{
		IconFactory.IconDrawable icon = IconFactory.getIconDrawable("item/photo", StyleGuide.COLOR.ELEMENT);
		icon.setScaleType(UIUtils.ScaleType.Center);
		return new CompositeDrawable(
			BorderDrawable.create(mAlbumController.getActivity(),
				StyleGuide.COLOR.BACKGROUND_LIGHT,
				StyleGuide.COLOR.SEPARATOR,
				15),
			icon);
	}
	
	public List<AnnotatedQuad> getPhotos()
	{
		return mPhotos;
	}
	
	/**
	 * The selection is cleared because its indexes refer to positions in the previous list.
	 */
	public void setPhotos(List<AnnotatedQuad> photos)
	{
		mPhotos = photos;
		mSelectedIndexes.clear();
	}
	
	public LocalBitmapLoader getBitmapLoader()
	{
		return mBitmapLoader;
	}
	
	public BaseAlbumController getAlbumController()
	{
		return mAlbumController;
	}
	
	public void setAlbumController(BaseAlbumController controller)
	{
		mAlbumController = controller;
	}

	public void setPhotoSelector(ActionGridView.PhotoSelector photoSelector) {this.mPhotoSelector = photoSelector;}

	private final View.OnClickListener mOpenClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			GridView.ThumbView thumbView = (GridView.ThumbView)v;
			final GridView gridView = thumbView.getGridView();
			// Does nothing once the view is no longer attached to a grid.
			if (gridView == null)
			{
				return;
			}

			//get to-be-opened item position relative grid
			int position = gridView.getPositionForView((GridView.ItemView)v);

			//check for missing photos
			if (thumbView.getDrawableView().getBitmap() == null)
			{
				// A cell whose drawable view holds no bitmap shows a popup saying the photo wasn't
				// backed up, and the photo is not opened.
				PopupMessageController.show(getAlbumController().getActivity(),
					"main/photo_sync",
					StringsLocalizer.Localize("Missing photos?"),
					StringsLocalizer.Localize(
						"This photo wasn't backed up properly.<br>"
						+ "If you used the app on another device, go back to it and make sure photo sync is complete."),
					null,
					StringsLocalizer.Localize("Close"), null);
				return;
			}

			//get screen coordinates of zoomed photo
			RectF screenRect = new RectF();
			// The cell's screen rectangle is passed to ExtractedPhotoController.show along with
			// the photo list and position.
			gridView.getScreenRectForPosition(position, screenRect);

			//show extracted photo
			ExtractedPhotoController.show(mActivity,
				mAlbumController.getAlbum(),
				mPhotos,
				position,
				screenRect,
				new ExtractedPhotoController.BackListener()
				{
					@Override
					public void onBack(int position, RectF rect)
					{
						//make sure photo is fully-visible
						float fractionOfItemCovered = gridView.getVisibleAreaOfPosition(position);
						// The visible-area value is signed: a magnitude under 1 means the cell is
						// partly hidden, and a negative value scrolls it to the top and a positive
						// one to the bottom, before rect is refilled with the cell's current
						// screen position.
						if (Math.abs(fractionOfItemCovered) < 1.0f)
						{
							gridView.scrollToPosition(
								position,
								fractionOfItemCovered < 0.0f ? GridView.ScrollPosition.Top : GridView.ScrollPosition.Bottom,
								false);
						}

						//and get screen position
						gridView.getScreenRectForPosition(position, rect);
					}

					@Override
					public void onReloadAlbum()
					{

					}
				});
		}
	};

	private final View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Adds the pressed position and returns true to consume the press, then calls the
			// controller's onLongPressToSelect; the added index survives only if select mode is
			// then entered through setSelectMode with clearSelection false.
			BaseMultiSelectController.ThumbView thumbView = (BaseMultiSelectController.ThumbView)v;
			int index = thumbView.getPosition();
			mSelectedIndexes.add(index);
			if(mAlbumController != null)
			{
				mAlbumController.onLongPressToSelect();
			}
			return true;
		}
	};

	private final View.OnClickListener mSelectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BaseMultiSelectController.ThumbView thumbView = (BaseMultiSelectController.ThumbView)v;
			// Flips the cell's selection (passing true as the second argument) and mirrors the
			// change in mSelectedIndexes.
			boolean newSelected = !thumbView.isSelected();
			thumbView.setSelected(newSelected, true);
			int index = thumbView.getPosition();
			if (newSelected) {
				mSelectedIndexes.add(index);
			} else {
				// The Integer cast selects List.remove(Object), which removes that index value
				// rather than the element at that position.
				mSelectedIndexes.remove((Integer)index);
			}
			if (mPhotoSelector != null) {
				mPhotoSelector.onSelectionChanged();
			}
		}
	};

	/**
	 * Clears the selection by default.
	 */
	public void setSelectMode(boolean isSelectMode) {
		setSelectMode(isSelectMode, true);
	}

	public void setSelectMode(boolean isSelectMode, boolean clearSelection) {
		this.isSelectMode = isSelectMode;
		if (clearSelection) {
			this.mSelectedIndexes.clear();
		}
	}

	/**
	 * Returns the adapter's own list, so callers see later changes, and changes they make affect
	 * what getItemView draws.
	 */
	public List<Integer> getSelectedIndexes() {
		return this.mSelectedIndexes;
	}
}
