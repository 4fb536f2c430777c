/*
 * Shows every library album as a sectioned grid of photo thumbnails, lets the user toggle photos
 * on and off, and passes the chosen ones to a listener. The constructor starts a background thread
 * that parses album directories and posts each album to the constructing thread's Handler. There
 * each album is appended to the shared list mAlbums, and the list is reloaded through
 * updateLoading. createView builds the toolbar, grid, empty view and confirm bar. Each tap toggles
 * an entry in the adapter's selection map (extracted file path to section and index pair), and
 * updateConfirm then recomputes the confirm bar's texts and active state from the min/max limits.
 * On confirm, the map keys and the quads they point to go to the listener.
 */
package com.dordanor.MultiSelect;

import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.BaseActivity;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.MainActivity;
import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.R;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.SectionedRecyclerViewAdapter;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This is a controller that displays all albums, and allows to choose photo/s.
 */
public class AllAlbumsMultiSelectController extends Controller {
    /**
     * Called by the confirm bar's click handler; set directly or wrapped by showOver so the stack
     * pops back to the caller first.
     */
    private OnPhotosSelectedListener mOnPhotosSelectedListener;
    private static final int DEFAULT_MIN_SELECTION = 1;
    private static final int DEFAULT_MAX_SELECTION = 6;
    /**
     * Number of grid columns; album headers take all SPAN_SIZE spans, photos take one.
     */
    private static final int SPAN_SIZE = 3;
    
    /**
     * Cleared only by the loader thread's last post; together with the adapter's item count it
     * chooses between the loading, empty and grid views.
     */
    private boolean mIsLoading = true;
    private Adapter mAdapter;

    private int mMinSelection = DEFAULT_MIN_SELECTION;
    private int mMaxSelection = DEFAULT_MAX_SELECTION;
    private ConfirmBar mConfirmBar;
    /**
     * Half of grid_padding, applied to every side of every item so two neighbours end up a full
     * grid_padding apart, e.g. 8px padding gives 4px per side and 8px between items.
     */
    private final int mItemOffset;
    private View mLoadingView;
    /**
     * The same list object is handed to the Adapter in createView, so albums added by the loader's
     * posts appear after the next reload.
     */
    private List<Album> mAlbums;
    private RecyclerView mRecycler;
    private View mEmptyView;
    private ViewGroup mTitleBar;
    /**
     * Top padding of the first album header; every later header gets twice this value.
     */
    private final int mAlbumTitlePadding;
    private String mConfirmationTitleSingular =
            StringsLocalizer.Localize("Continue");;
    private String mConfirmationTitle =
            StringsLocalizer.Localize("Create with %d photos");
    private String mMissingPhotoSingular =
            StringsLocalizer.Localize("Select at least 1 photo");
    private String mSelectSinglePhoto =
            StringsLocalizer.Localize("Select 1 photo");
    private String mMissingPhotos =
            StringsLocalizer.Localize("Select at least %d photos");
    private String mTooMuchPhotos =
            StringsLocalizer.Localize("Select up to %d photos");
    /**
     * Written by updateConfirm and read back by the ConfirmBar provider; mConfirmText changes only
     * when the count is in range, so otherwise it keeps its last value.
     */
    private String mEmptyText;
    private String mConfirmText;
    private boolean mConfirmActive;
    private String mToolbarTitle;
    private String mTitle;
    /**
     * Stays null when the constructor gets a null subtitle.
     */
    private String mSubtitle;

    /**
     * Ctor.
     * @param activity          The parent activity.
     */
    public AllAlbumsMultiSelectController(@NonNull BaseActivity activity, String toolbarTitle, String title, String subtitle) {
        // Delegates with no album to put first, so albums appear in the order listAlbums returns
        // them.
        this(activity, toolbarTitle, title, subtitle, null);
    }

    /**
     * Ctor.
     * @param activity          The parent activity.
     * @param firstAlbumId a name of an album to be the first album on the list.
     */
    public AllAlbumsMultiSelectController(@NonNull BaseActivity activity, String toolbarTitle, String title, String subtitle, String firstAlbumId) {
        super(activity);

        mItemOffset = (int) activity.getResources().getDimension(R.dimen.grid_padding) / 2;
        mAlbumTitlePadding = (int)activity.getResources().getDimension(R.dimen.activity_vertical_margin);
        
        mToolbarTitle = toolbarTitle;
        mTitle = title;

        // Turns HTML-style breaks into newlines for the subtitle label.
        if (subtitle != null)
         mSubtitle = subtitle.replace("<br>", "\n");

        mAlbums = new ArrayList<>();
        // A no-argument Handler binds to the Looper of the thread running the constructor, so
        // every posted runnable, and with it each change to mAlbums and to the views, runs on that
        // thread.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Library library = Library.getDefault();
                File[] albumDirs = library.listAlbums(true);
                // The list was created empty before this thread started. Each parsed album is added
                // to it on the handler's thread, so the posted reloads can show albums as they
                // arrive.

                if (firstAlbumId != null) {
                    // Parsed and posted before the loop, and a Handler runs posts in the order
                    // they were queued, so this album lands at index 0 of mAlbums.
                    final Album firstAlbum = Album.parseDirectory(new File(library.getPath(), firstAlbumId));

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAlbums.add(firstAlbum);
                            updateLoading();
                        }
                    });
                }

                for (File dir : albumDirs) {
                    // Skips the directory already added as the first album so it is not listed
                    // twice; with a null firstAlbumId, equals returns false and every directory is
                    // parsed.
                    if (!dir.getName().equals(firstAlbumId)) {
                        final Album album = Album.parseDirectory(dir);
                        // The add and a reload are posted for each album, so albums appear one by
                        // one while loading continues.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mAlbums.add(album);
                                updateLoading();
                            }
                        });
                    }
                }

                // Queued after every album post, so mIsLoading clears only once all albums are in
                // the list.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mIsLoading = false;
                        updateLoading();
                    }
                });
            }
        });
        // Posts that run before createView find mLoadingView null, so updateLoading returns early
        // and they only add to the list.
        thread.start();
    }

    /**
     * Interface used for callback for photo selection.
     */
    public interface OnPhotosSelectedListener {
        /**
         * Called when the user clicks the Confirm button.
         * @param photoFileNames the file names of the selected photos.
         * @param photosAnnotatedQuads the quads of the selected photos.
         */
        public void onPhotosSelected(List<String> photoFileNames, List<AnnotatedQuad> photosAnnotatedQuads);
    }

    /**
     * Sets the listener.
     * @param listener the listener that will be called when confirm is pressed.
     */
    public void setOnPhotosSelectedListener(OnPhotosSelectedListener listener) {
        // Replaces any earlier listener, including the wrapper installed by showOver.
        mOnPhotosSelectedListener = listener;
    }

    /**
     * Shows this picker over caller; once photos are confirmed it returns to caller, then hands them
     * to listener.
     */
    public void showOver(final Controller caller, final OnPhotosSelectedListener listener) {
        final ControllerStack stack = getActivity().getControllerStack();
        setOnPhotosSelectedListener(new OnPhotosSelectedListener() {
            @Override
            public void onPhotosSelected(final List<String> photoFileNames, final List<AnnotatedQuad> photosAnnotatedQuads) {
                // popTo returns a promise; the caller's listener runs only when the pop has
                // completed, so it runs with caller back on top of the stack.
                stack.popTo(caller).onCompletion(new Promise.Callback() {
                    @Override
                    public void run() {
                        listener.onPhotosSelected(photoFileNames, photosAnnotatedQuads);
                    }
                });
            }
        });
        // The wrapping listener is already in place when the controller is pushed.
        stack.push(this, stack.fadeSlideBottomTransition());
    }
    
    @Nullable
    @Override
    protected View createView() {
        final BaseActivity activity = getActivity();
        // Inflated against the stack's container for its layout params but not attached
        // (attachToRoot false).
        ViewGroup view = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.all_albums_multi_select, activity.getControllerStack().getContainerView(), false);
        // Bottom padding equal to the navigation bar height keeps the confirm bar above that bar.
        view.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));
        view.setBackgroundColor(-263692);
        
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setDefaultPadding();
        toolbar.setBackgroundColor(-48309);
        toolbar.setIncludeStatusBar(true);
        toolbar.setTitle(mToolbarTitle, -1);
        
        DrawableView close = DrawableView.createCloseButton(activity, -1);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button goes through performBack, the same path as a back press.
                AllAlbumsMultiSelectController.this.performBack();
            }
        });
        toolbar.setLeftView(close);

        mTitleBar = (ViewGroup) view.findViewById(R.id.title_bar);
        ((Label) mTitleBar.findViewById(R.id.title)).setText(mTitle);
        ((Label) mTitleBar.findViewById(R.id.subtitle)).setText(mSubtitle);
        view.findViewById(R.id.divider).setBackgroundColor(-2500135);

        mRecycler = (RecyclerView)view.findViewById(R.id.recycler_view);
        // The adapter shares mAlbums with the loader thread's posted runnables.
        mAdapter = new Adapter(mAlbums);
        mRecycler.setAdapter(mAdapter);
        mRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // The same offset on all four sides of each item, headers included.
                outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
            }
        });

        mEmptyView = view.findViewById(R.id.empty);
        ((ImageView)mEmptyView.findViewById(R.id.image)).setImageDrawable(IconFactory.getIconDrawable("Item/add_photo_item", -48309));
        Label emptyLabel = ((Label)mEmptyView.findViewById(R.id.text));
        emptyLabel.setText(StringsLocalizer.localize("You haven\u2019t scanned any photos yet.<br>Start scanning in order to have photos for creating collages, slideshows and more.").replaceAll("<br>","\n"));
        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty view leads into album creation.
                createAlbum();
            }
        });

        GridLayoutManager layoutManager = new GridLayoutManager(activity, SPAN_SIZE);
        // Lets album headers fill a whole row while photos take one column each.
        layoutManager.setSpanSizeLookup(new SpanSizeLookup());
        mRecycler.setLayoutManager(layoutManager);

        int itemOffset = UIUtils.dpToPxi(14F, activity);
        // Replaces only the left and right padding with 14dp; getItemSize reads this left padding
        // when it sizes the cells.
        mRecycler.setPadding(itemOffset, mRecycler.getPaddingTop(), itemOffset, mRecycler.getPaddingBottom());

        mConfirmBar = (ConfirmBar) view.findViewById(R.id.btn_container);
        mConfirmBar.setProvider(new ConfirmBar.ConfirmActionProvider(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnPhotosSelectedListener != null) {
                    // Selected paths come from the HashMap's keys, whose iteration order is
                    // unspecified, so the lists do not follow tap order.
                    final List<String> selectedPhotos = new ArrayList<>(mAdapter.mSelectedItems.size());
                    final List<AnnotatedQuad> selectedAnnotatedQuads = new ArrayList<>(mAdapter.mSelectedItems.size());

                    selectedPhotos.addAll(mAdapter.mSelectedItems.keySet());
                    // Each key's stored pair is a section into mAlbums and an index into that
                    // album's quads, so index i of the quad list matches index i of the path list.
                    // If any lookup throws, the loop stops, and the quad list holds only the quads
                    // found before that point.
                    try {
                        for (int i = 0; i < selectedPhotos.size(); i++) {
                            Pair<Integer, Integer> pair = AllAlbumsMultiSelectController.this.mAdapter.mSelectedItems.get(selectedPhotos.get(i));
                            selectedAnnotatedQuads.add(mAlbums.get(pair.first).getQuads().get(pair.second));
                        }
                    }
                    catch (Exception ex) { }

                    // Called whenever the button is clicked, whether or not updateConfirm last
                    // marked the bar active.
                    mOnPhotosSelectedListener.onPhotosSelected(selectedPhotos, selectedAnnotatedQuads);
                }
            }
        }) {
            // The texts and the state that updateConfirm worked out for the current count.
            @Override
            public String getEmptyText(int numSelected) { return mEmptyText; }
            @Override
            public String getConfirmText(int numSelected) { return mConfirmText; }
            @Override
            public boolean isActive(int numSelected) { return mConfirmActive; }
        });
        mConfirmBar.setConfirmHorizontalPadding(UIUtils.dpToPxi(30F, activity));
        // Sets the zero-selection texts before the view is first shown.
        updateConfirm();

        mLoadingView = view.findViewById(R.id.loading);
        // The first call that gets past the null check, since mLoadingView is set just above; it
        // shows whatever albums the loader posted before the view existed.
        updateLoading();

        return view;
    }

    /**
     * Casts the activity to MainActivity, replaces this controller with the albums screen using a
     * fade, and then asks that screen to start creating an album.
     */
    private void createAlbum() {
        MainActivity activity = (MainActivity) getActivity();
        MyAlbumsController myAlbumsController = activity.getMyAlbumsController();
        getControllerStack().replace(myAlbumsController, ControllerStack.fadeTransition());
        myAlbumsController.createAlbum();
    }

    /**
     * Invoked from the loader's posts and from createView; does nothing until createView has set
     * the views.
     */
    private void updateLoading() {
        if (mLoadingView == null) {
            return;
        }

        // Update anyhow...
        mAdapter.reload();

        // Example: still loading with 0 items shows only the spinner; still loading with items
        // shows the grid; done with 0 items shows the empty view, keeps the grid visible and hides
        // the confirm bar.
        int itemCount = mAdapter.getItemCount();
        mLoadingView.setVisibility(mIsLoading && itemCount == 0 ? View.VISIBLE : View.GONE);
        mRecycler.setVisibility(mIsLoading && itemCount == 0 ? View.GONE : View.VISIBLE);
        mEmptyView.setVisibility(!mIsLoading && itemCount <= 0 ? View.VISIBLE : View.GONE);
        mConfirmBar.setVisibility(itemCount == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Updates the confirm button according to the number of selected photos.
     */
    private void updateConfirm() {
        // Example with min 1 and max 6: 0 selected gives "Select at least 1 photo", 1 gives
        // "Continue", 3 gives "Create with 3 photos", 7 gives "Select up to 6 photos". Only the
        // last branch marks the bar active.
        boolean confirmVisible = false;
        int selectedItemCount = mAdapter.mSelectedItems.size();
        // With min and max both 1, any count other than 1 (0 or 2 and more) shows "Select 1 photo"
        // instead of the missing or too-many texts.
        if (mMaxSelection == 1 && mMinSelection == 1 && selectedItemCount != 1) {
            mEmptyText = mSelectSinglePhoto;
        } else if (selectedItemCount < mMinSelection) {
            mEmptyText = mMinSelection > 1 ? String.format(mMissingPhotos, mMinSelection) : mMissingPhotoSingular;
        } else if (selectedItemCount > mMaxSelection) {
            mEmptyText = String.format(mTooMuchPhotos, mMaxSelection);
        } else {
            mConfirmText = selectedItemCount > 1 ? String.format(mConfirmationTitle, selectedItemCount) : mConfirmationTitleSingular;
            confirmVisible = true;
        }
        mConfirmActive = confirmVisible;
        // Pushes the new count to the bar, which then reads the texts and active flag back through
        // the provider.
        mConfirmBar.update(selectedItemCount);
    }

    /**
     *  Sets the maximum number of selections.
     * @param max defines the maximum number of allowed selections.
     */
    public void setMaxSelection(int max) {
        // Not checked against the minimum; with min 3 and max 2, a count of 2 is too few and 3 is
        // too many, so confirm never becomes active. A change here shows only from the next
        // updateConfirm, which runs on the next tap.
        mMaxSelection = max;
    }

    /**
     *  Sets the mininum number of selections.
     * @param min defines the minimum number of allowed selections.
     */
    public void setMinSelection(int min) {
        // Values below 1 throw, so the minimum is always at least 1.
        if (min < 1) {
            throw new RuntimeException("Cannot set minimum selection to less than 1");
        }
        mMinSelection = min;
    }

    /**
     * Example: measured width 1080 with 42px side padding gives a groupingOffset of 42*2=84,
     * available space 1080-42-42-84=912, and an item size of 912/3=304. The size depends on the
     * recycler having been measured when item holders are created.
     */
    private int getItemSize() {
        int totalStartMargin = mRecycler.getPaddingLeft();
        int totalEndMargin = mRecycler.getPaddingRight();
        int groupingOffset = totalStartMargin * Math.max(SPAN_SIZE - 1, 0);
        int spacesAvailable = mRecycler.getMeasuredWidth() - totalStartMargin - totalEndMargin - groupingOffset;

        return (spacesAvailable / SPAN_SIZE);
    }

    private class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            // Headers span the full row; every other position takes one column.
            return mAdapter.isHeaderInPosition(position) ? SPAN_SIZE : 1;
        }
    }

    /**
     * An adapter that will populate all the list
     */
    private class Adapter extends SectionedRecyclerViewAdapter<PictureViewHolder, AlbumTitleViewHolder> {
        private final NumberFormat mNumberFormat = NumberFormat.getNumberInstance();
        private Adapter(List<Album> albums) {
            // mBitmapLoader is a field initializer, so it is already built when this constructor
            // body runs; thumbnails are loaded with a short axis of a quarter of the window layout
            // width.
            mBitmapLoader.setShortAxisSize(getWindowLayout().getWidth() / 4);
            mBitmapLoader.setDefaultMaxSize();

            // Keeps the same list object the outer controller fills, not a copy.
            mAlbums = albums;
            // Keyed by the quad's extracted file path, so the same photo can be selected only
            // once.
            mSelectedItems = new HashMap<>();
        }

        private final LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(this.getClass().getName());
        /**
         * View.setTag(int, Object) needs resource ids as keys, so view ids are reused as tag keys.
         */
        private static final int KEY_PATH = R.id.photo;
        private static final int KEY_POSITION = R.id.list;

        private List<Album> mAlbums;
        private HashMap<String, Pair<Integer, Integer>> mSelectedItems;

        private void setAlbums(List<Album> albums) {
            mAlbums = albums;
        }

        @Override
        public int getSectionCount() {
            return mAlbums != null ? mAlbums.size() : 0;
        }

        @Override
        public int getItemCountForSection(int section) {
            // One grid cell for each quad in the album.
            return mAlbums.get(section).getQuads().size();
        }

        @Override
        public PictureViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.photo_item, parent, false);
            // Cell height comes from getItemSize, while the grid sets the width to one column.
            view.setLayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getItemSize()
                    )
            );

            DrawableView photoView = (DrawableView) view.findViewById(R.id.photo);
            photoView.setScaleType(UIUtils.ScaleType.AspectFill);
            photoView.setCleanupHandler(new DrawableView.CleanupHandler() {
                @Override
                public void onDrawableCleared(@NonNull Drawable drawable, @Nullable Object tag) {
                    // When a drawable is cleared, the BitmapRef carried as its tag has its count
                    // decremented.
                    if (tag instanceof BitmapRef) {
                        ((BitmapRef) tag).decrement();
                    }
                }
            });
            photoView.getAnimator().setInterpolator(new DecelerateInterpolator());

            DrawableView selectIndicator = (DrawableView) view.findViewById(R.id.select_indicator);
            selectIndicator.setDrawable(IconFactory.getIconDrawable("Item/checkbox_on_item", -1));
            selectIndicator.setFadeOut(true);
            ObjectAnimator selectIndicatorAnimator = selectIndicator.getAnimator();
            // Fades the checkmark in and out over 150 ms.
            selectIndicatorAnimator.setDuration(150);
            selectIndicatorAnimator.setInterpolator(new DecelerateInterpolator());

            PictureViewHolder viewHolder = new PictureViewHolder(view);
            // One shared listener for every cell; it finds the photo from the tags set in
            // onBindItemViewHolder.
            viewHolder.itemView.setOnClickListener(onClickListener);

            return viewHolder;
        }

        @Override
        public AlbumTitleViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.album_title, parent, false);

            return new AlbumTitleViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(final PictureViewHolder holder, final int section, final int position) {
            final Album album = mAlbums.get(section);
            final AnnotatedQuad quad = album.getQuads().get(position);
            final String source = quad.getExtractedFile();
            final String thumbPath = quad.getExtractedThumbFile();

            holder.itemView.setTag(KEY_PATH, source);
            // Read back by the click listener to record where the quad lives in mAlbums.
            holder.itemView.setTag(KEY_POSITION, new Pair<>(section, position));

            // Holders are recycled, so the selected look is restored from the map on every bind
            // instead of being kept in the view.
            boolean selected = mSelectedItems.containsKey(source);
            holder.mOverlayView.setAlpha(selected ? 1F : 0F);
            holder.mSelectedIndicator.setAlpha(selected ? 1F : 0F);

            final DrawableView thumbView = holder.mPhotoView;
            // The tag is compared when the load finishes, so a late result for a holder since
            // rebound to another photo is ignored.
            thumbView.setTag(thumbPath);

            BitmapRef bitmapRef = mBitmapLoader.load(thumbPath, new LocalBitmapLoader.OnBitmapLoaded() {
                @Override
                public void onBitmapLoaded(@NonNull String filename, @NonNull BitmapRef bitmapRef) {
                    if (thumbView.getTag().equals(thumbPath)) {
                        thumbView.setBitmapRef(bitmapRef, true);
                    }
                }
            });
            // Sets whatever load returned right away; the callback may later replace it if the tag
            // still matches.
            thumbView.setBitmapRef(bitmapRef, false);
        }

        @Override
        public void onBindHeaderViewHolder(AlbumTitleViewHolder holder, int section) {
            Album album = mAlbums.get(section);

            holder.setTexts(
                    album.getTitle(),
                    Formatter.formatMetadataForAlbum(
                            album.metadata(),
                            album.getQuads().size(),
                            true,
                            false
                    ).toString(),
                    album.hasAudio()
            );

            // The first header gets one mAlbumTitlePadding on top and every later header gets two,
            // which separates one album from the next.
            holder.itemView.setPadding(
                    holder.itemView.getPaddingLeft(),
                    (section == 0) ? mAlbumTitlePadding : 2*mAlbumTitlePadding,
                    holder.itemView.getPaddingRight(),
                    holder.itemView.getPaddingBottom()
            );
        }

        @NonNull
        @Override
        public String keyForPosition(int section, int position) {
            final Album album = mAlbums.get(section);
            final AnnotatedQuad quad = album.getQuads().get(position);
            // Uses the same extracted file path that keys the selection map.
            return quad.getExtractedFile();
        }

        private final View.OnClickListener onClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String sourcePath = (String) v.getTag(KEY_PATH);
                    @SuppressWarnings("unchecked")
                    final Pair<Integer, Integer> position = (Pair<Integer, Integer>) v.getTag(KEY_POSITION);

                    final boolean intoSelectedMode;
                    // Toggles the photo's entry; nothing caps the number selected here, and
                    // updateConfirm reports counts over the maximum instead.
                    if (mSelectedItems.containsKey(sourcePath)) {
                        mSelectedItems.remove(sourcePath);
                        intoSelectedMode = false;
                    } else {
                        mSelectedItems.put(sourcePath, position);
                        intoSelectedMode = true;
                    }

                    // Updates the tapped view's overlay and checkmark directly rather than asking
                    // the adapter to rebind.
                    View overlay = v.findViewById(R.id.overlay);
                    overlay.setAlpha(intoSelectedMode ? 1F : 0F);
                    v.findViewById(R.id.select_indicator).setAlpha(intoSelectedMode ? 1F : 0F);

                    updateConfirm();
                }
            };
    }

    /**
     * Caches the photo, overlay and checkmark views so binding needs no lookups.
     */
    private static class PictureViewHolder extends SectionedRecyclerViewAdapter.ViewHolder {
        private final DrawableView mPhotoView;
        private final View mOverlayView;
        private final DrawableView mSelectedIndicator;

        private PictureViewHolder(@NonNull View itemView) {
            super(itemView);
            this.mPhotoView = (DrawableView) itemView.findViewById(R.id.photo);
            this.mOverlayView = itemView.findViewById(R.id.overlay);
            this.mSelectedIndicator = (DrawableView) itemView.findViewById(R.id.select_indicator);
        }
    }

    private static class AlbumTitleViewHolder extends SectionedRecyclerViewAdapter.ViewHolder {
        public Label mTitleLabel;
        public Label mSubtitleLabel;

        public AlbumTitleViewHolder(@NonNull View itemView) {
            super(itemView);
            // Right-to-left languages align the header texts to the right, all others to the left.
            int gravity = StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT;

            LinearLayout titleBar = itemView.findViewById(R.id.title_bar);
            titleBar.setGravity(gravity);

            this.mTitleLabel = (Label) itemView.findViewById(R.id.title);
            this.mTitleLabel.setGravity(gravity);
            this.mSubtitleLabel = (Label) itemView.findViewById(R.id.subtitle);
            this.mSubtitleLabel.setGravity(gravity);
        }

        public void setTexts(@NonNull String title, @Nullable String subtitle, boolean hasAudio) {
            Drawable audioMarkerDrawable = null;
            // The audio marker is only added for albums with audio; otherwise a null drawable goes
            // to addDrawableToText.
            if (hasAudio) {
                audioMarkerDrawable = IconFactory.getIconDrawable("Actions/record_indication_album_action", -16111024);
            }
            UIUtils.addDrawableToText(mTitleLabel, title, audioMarkerDrawable);

            mSubtitleLabel.setText(subtitle);
        }
    }
}
