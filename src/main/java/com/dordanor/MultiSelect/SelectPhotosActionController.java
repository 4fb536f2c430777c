/*
 * Shows the photos of the whole library in a three-column grid, grouped under album headers, and
 * lets the user search them and select several at once for the action buttons. A background thread
 * parses album directories into the shared mAlbums list. It then posts to the main thread, where
 * the adapter rebuilds its search indexes and re-runs the current filter. The filter produces
 * mFilteredAlbums, which holds pairs of an album and either null (show all its photos) or its
 * matching photos; counts, binding and position lookups read this list. Selection lives in the
 * adapter's mSelectedItems, and each change goes through onSelectionChanged to update the toolbar
 * title and the button count.
 */
package com.dordanor.MultiSelect;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.util.StringUtils;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dordanor.Album.AlbumController;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.ControllerStack;
import com.dordanor.MainActivity;
import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.R;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.SectionedRecyclerViewAdapter;
import com.dordanor.Utilities.SectionedRecyclerViewAdapter.ViewHolder;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.ActionGridView.ActionItem;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SelectPhotosActionController extends ActionButtonsController {
    /**
     * Number of grid columns. Headers take all of them, and each photo cell takes one.
     */
    private static final int SPAN_SIZE = 3;

    /**
     * Filled by the loader thread and read by the filter's worker thread and by prepareIndexes on
     * the main thread, so every access is synchronized on the list itself.
     */
    private final List<Album> mAlbums = new ArrayList<>();
    /**
     * mItemOffset is half the grid padding. The item decoration applies it to all four sides of
     * every cell, so two neighbouring cells end up a full grid padding apart.
     */
    private final int mItemOffset, mAlbumTitlePadding;
    private final String selectPhotos;
    private final String photosSelected, photoSelectedSingular;
    private View mLoadingView;
    private View mOverlayView;
    private Label mNoResultsView;
    /**
     * Stays true until the loader's final post. While it is true, an empty result shows the
     * spinner instead of the no-results label.
     */
    private boolean mIsLoading = true;
    private Adapter mAdapter;
    private RecyclerView mRecycler;
    private Toolbar mToolbar;
    /**
     * Set by the back button so the loader thread stops parsing albums and posts no further UI
     * updates.
     */
    private boolean isCancelled = false;
    /**
     * Created on the constructing thread, which is expected to be the main thread. The loader uses
     * it to run adapter and view updates there.
     */
    private final Handler mHandler;
    /**
     * Makes the search-begin event fire only once for the life of this controller, however many
     * times the text changes.
     */
    private boolean isSearchEventSent = false;

    public SelectPhotosActionController(BaseActivity activity) {
        super(activity);

        // The float dimension is cast to int before the division, so the result is truncated
        // twice. For example, 9.6px becomes 9, and 9 / 2 gives 4.
        mItemOffset = (int) activity.getResources().getDimension(R.dimen.grid_padding) / 2;
        mAlbumTitlePadding = (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin);
        selectPhotos = StringsLocalizer.localize("Select photos");
        photosSelected = StringsLocalizer.Localize("%d photos selected");
        photoSelectedSingular = StringsLocalizer.Localize("1 photo selected");
        mHandler = new Handler();
        // Gradual loading refreshes the grid after each album is parsed, so the first albums
        // appear before the whole library has been read.
        loadAlbums(true);
        setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
    }

    /**
     * Runs on a new thread. The list is cleared first, so a reload replaces the albums rather than
     * appending to them. With gradual set, each parsed album triggers a main-thread refresh.
     * Either way, a final post clears mIsLoading and refreshes once more. A cancellation checked
     * between albums returns early, and then no final post is made.
     */
    private void loadAlbums(final boolean gradual) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Directory listing and parsing stay off the main thread because they touch the
                // file system for every album.
                File[] albumDirs = Library.getDefault().listAlbums(true);

                synchronized(mAlbums) {
                    mAlbums.clear();
                }

                for (File f : albumDirs) {
                    // Checked before each album, so cancelling stops the loop after the album
                    // currently being parsed at most.
                    if (isCancelled) { return; }

                    final Album album = Album.parseDirectory(f);

                    //Add this album to the list of albums
                    synchronized(mAlbums) {
                        mAlbums.add(album);
                    }

                    // Re-checked here so that no UI refresh is queued once the user has left the
                    // screen.
                    if (gradual && !isCancelled) {
                        // Update the UI and stuff
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.refreshFilter();
                                updateLoading();
                            }
                        });
                    }
                }

                // Final UI update at the end of the process
                if (isCancelled) { return; }

                // This last post is what moves the screen out of its loading state. After it, an
                // empty result shows the no-results label rather than the spinner.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mIsLoading = false;
                        mAdapter.refreshFilter();
                        updateLoading();
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the screen: a toolbar, the recycler with its sectioned adapter and grid layout, an
     * overlay that takes focus away from the search box, and the loading and no-results views. It
     * returns the recycler, the view the base controller receives from this method. Until this
     * runs, mLoadingView is null, so updateLoading does nothing.
     */
    @Override
    protected ViewGroup createSelectionView(ViewGroup backdrop) {
        final BaseActivity activity = getActivity();
        final ViewGroup selectionView = (ViewGroup) activity.getLayoutInflater().
                inflate(R.layout.select_photos, activity.getControllerStack().getContainerView(), false);
        selectionView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        mToolbar = selectionView.findViewById(R.id.toolbar);
        mToolbar.setDefaultPadding();
        mToolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mToolbar.setIncludeStatusBar(true);
        DrawableView back = DrawableView.createBackButton(activity, StyleGuide.COLOR.TITLE);
        // Cancelling before performBack lets the loader thread stop parsing while the screen is
        // going away.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCancelled = true;
                performBack();
            }
        });
        mToolbar.setLeftView(back);
        mToolbar.setShouldDisplayElevationShadow(true);

        mRecycler = selectionView.findViewById(R.id.recycler_view);

        // Set up the RecyclerView with the photo grid and the album title headers.
        mAdapter = new Adapter();
        mRecycler.setAdapter(mAdapter);
        // Adds the same offset on every side of every row, header rows included, so spacing stays
        // uniform between columns and rows.
        mRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
            }
        });
        mOverlayView = selectionView.findViewById(R.id.overlay);
        // Returns false so the touch is not consumed. Before that, it clears the search box's
        // focus if the touch landed outside the box, and moves focus to the overlay.
        mOverlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mAdapter.clearHints(event);
                mOverlayView.requestFocus();
                return false;
            }
        });

        mNoResultsView = (Label) selectionView.findViewById(R.id.no_results);
        mNoResultsView.setText(StringsLocalizer.localize("Sorry, we couldn’t find any relevant results."));

        // A span lookup is needed because the base GridLayoutManager would otherwise give album
        // headers a single column like photos.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, SPAN_SIZE);
        layoutManager.setSpanSizeLookup(new SpanSizeLookup());
        mRecycler.setLayoutManager(layoutManager);
        // 14dp of side padding. getItemSize also uses this left padding as the gap between
        // columns.
        final int SIDE_PADDING = UIUtils.dpToPxi(14, activity);
        mRecycler.setPadding(SIDE_PADDING, mRecycler.getPaddingTop(), SIDE_PADDING, mRecycler.getPaddingBottom());

        // Initialize the loading logic.
        mLoadingView = selectionView.findViewById(R.id.loading);
        // Sets the first visibility state now that the views exist; earlier calls from the loader
        // returned immediately.
        updateLoading();

        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The toolbar shows a shadow only when content has scrolled up beneath it, meaning
                // the list can still scroll toward the top.
                mToolbar.setElevation(recyclerView.canScrollVertically(-1) ? 20f : 0f);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The action buttons are hidden while the grid is being dragged or is settling,
                // and shown again once scrolling stops.
                showButtons(newState == RecyclerView.SCROLL_STATE_IDLE);
            }
        });

        backdrop.addView(selectionView);
        mOverlayView.requestFocus();
        // The recycler, not the inflated root, is handed back to the caller.
        return mRecycler;
    }

    /**
     * Builds the list of actions. Save, share and collage are always included. Edit details, video
     * slideshow, move and delete are added only when the app is not read-only. The order of this
     * list is the order the actions are added in.
     */
    @Override
    public List<ActionItem> buildActionButtons() {
        MainActivity activity = ((MainActivity) this.getActivity());
        ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
        actions.add(ActionGridView.createSaveAction(activity));
        actions.add(ActionGridView.createShareAction(activity, mButtonsView));
        if(!Application.get().isReadOnly())
            actions.add(ActionGridView.createEditDetailsAction(activity));

        // Always show collage action
        actions.add(ActionGridView.createCollageAction(activity));

        if(!Application.get().isReadOnly()) {
            actions.add(ActionGridView.createVideoSlideshowAction(activity));
            actions.add(AlbumController.createMoveAction(activity, this, null));
            actions.add(ActionGridView.createDeleteAction(activity, this));
        }

        return actions;
    }

    /**
     * Re-syncs the adapter and then decides what to show. The spinner appears only while loading
     * with nothing to show, and the no-results label only after loading with nothing to show. The
     * recycler is made visible in every case.
     */
    private void updateLoading() {
        if (mLoadingView == null) {
            // Recycler view isn't loaded yet
            return;
        }

        mAdapter.reload();

        // The item count includes the single search row, so subtracting the global header count
        // leaves only album headers and photos. Zero therefore means no album matched.
        int visibleSections = mAdapter.getItemCount() - mAdapter.getGlobalHeaderCount();

        mLoadingView.setVisibility(mIsLoading && visibleSections == 0 ? View.VISIBLE : View.GONE);

        mRecycler.setVisibility(View.VISIBLE);

        boolean shouldDisplayNoResults = !mIsLoading && visibleSections == 0;
        mNoResultsView.setVisibility(shouldDisplayNoResults ? View.VISIBLE : View.GONE);
        // Pushes the no-results label down by the search row's height so it appears below the
        // search box instead of over it.
        if (mAdapter.searchViewHolder != null) {
            ((RelativeLayout.LayoutParams) mNoResultsView.getLayoutParams()).topMargin = mAdapter.searchViewHolder.itemView.getHeight();
        }
    }

    /**
     * Splits the recycler's inner width into equal cells, using the left padding as the gap
     * between columns. For example, a 1080px width with 42px padding on each side gives 996px.
     * Subtracting two 42px gaps leaves 912px, and 912 / 3 gives 304px. The result depends on the
     * recycler having been measured.
     */
    private int getItemSize() {
        int itemPadding = mRecycler.getPaddingLeft();
        int totalSpacing = itemPadding * (SPAN_SIZE - 1);
        int width = mRecycler.getMeasuredWidth() - itemPadding - mRecycler.getPaddingRight();
        return (width - totalSpacing) / SPAN_SIZE;
    }

    /**
     * Replaces this controller with the albums controller using a fade, and only then asks that
     * controller to start creating an album.
     */
    private void createAlbum() {
        // Navigate to MyAlbumsController
        MainActivity activity = ((MainActivity) this.getActivity());
        MyAlbumsController myAlbums = activity.getMyAlbumsController();
        this.getControllerStack().replace(myAlbums, ControllerStack.fadeTransition());

        myAlbums.createAlbum();
    }

    /**
     * Resets any horizontal offset left by an earlier transition, so the screen is drawn at its
     * normal position when shown again.
     */
    @Override
    public void willAppear() {
        super.willAppear();
        this.getView().setTranslationX(0);
    }

    @Override
    public void willDisappear() {
        // The keyboard is hidden before the base class handles disappearance, while this view is
        // still attached.
        UIUtils.hideKeyboard(this.getView());

        super.willDisappear();
    }

    /**
     * Chooses the toolbar title from the selection size. Zero gives the plain prompt, one gives
     * the singular string, and more gives the localized template filled in, so 3 yields the
     * template with 3 substituted for %d. The same count is passed to the buttons view.
     */
    @Override
    public void onSelectionChanged() {
        int size = mAdapter.mSelectedItems.size();
        mButtonsView.setNumberOfSelectedItems(size);
        String title = selectPhotos;
        if (size == 1) {
            title = photoSelectedSingular;
        } else if (size > 1) {
            title = String.format(photosSelected, size);
        }
        mToolbar.setTitle(title, StyleGuide.COLOR.PRIMARY);
    }

    /**
     * Returns the adapter's live selection list itself, so changes a caller makes to it change
     * what is selected.
     */
    @Override
    public List<AnnotatedQuad> getSelectedPhotos() { return mAdapter.mSelectedItems; }

    /**
     * Drops the selection, then reloads albums without the per-album refreshes, so the grid
     * updates once after all albums have been parsed.
     */
    @Override
    public void reload() {
        mAdapter.mSelectedItems.clear();
        loadAlbums(false);
        onSelectionChanged();
    }

    /**
     * Asks for confirmation before deleting. The title and button text follow the number of
     * photos. A note about backup copies is added only outside the mini app, when the user is
     * upgraded or is logged in with an account that has not expired. Deletion happens only when
     * the confirm button is tapped.
     */
    @Override
    public void onDelete(final List<AnnotatedQuad> quads) {
        String title = quads.size() == 1 ? "Delete this photo?" : "Delete photos?";
        String body = null;
        if (!Application.get().isMiniApp() &&
                (CloudUploader.isUpgraded()
                        || (CloudUploader.isLoggedIn()
                        && !CloudUploader.isExpired())
                )
        ) {
            body = (quads.size() == 1) ? "The backup copy of this photo will also be deleted." :
                                         "The backup copy of these photos will also be deleted.";
        }

        String deleteButton;
        if (quads.size() == 1) {
            deleteButton = StringsLocalizer.localize("Delete photo");
        } else {
            deleteButton = String.format(StringsLocalizer.localize("Delete %d photos"), quads.size());
        }
        PopupMessageDialogFragment.show(getActivity().getSupportFragmentManager(), "DELETE_CONFIRM",
                "main/delete", title, body, deleteButton, "Cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actuallyDelete(quads);
                        PopupMessageController.showAutoDisappearingMessage(BaseActivity.getCurrentActivity(), "main/done", "Deleted");
                    }
                });
    }

    /**
     * Removes the given photos from disk and from the grid. Adapter positions are computed before
     * anything changes. The photos are then deleted and taken out of the album and search models,
     * each affected album is repaired, and the adapter is notified of removals from the highest
     * position down, so that each removal leaves the positions still waiting to be removed
     * unchanged.
     */
    private void actuallyDelete(List<AnnotatedQuad> quads) {
        MainActivity activity = (MainActivity) this.getActivity();

        // Figure out all of the changes we'll need to make to the adapter,
        // then do them atomically at the end.
        SparseArray<AnnotatedQuad> quadsToRemove = new SparseArray<>();
        Set<Integer> albumPositions = new HashSet<>();
        // Positions must be computed while the model still contains the photos; once the photos
        // are removed, their indexes can no longer be found.
        for (AnnotatedQuad quad : quads) {
            mAdapter.calculatePositionsForRemovedQuad(quad, quadsToRemove, albumPositions);
        }

        // The files are deleted here, before the in-memory album and search lists are changed
        // below.
        Library.deletePhotos(quads);

        List<Integer> removals = new LinkedList<>();
        for (int i = 0; i < quadsToRemove.size(); i++) {
            int quadPosition = quadsToRemove.keyAt(i);
            // When the quad is deleted, it throws off all positions,
            // so remove them in another loop below.
            removals.add(quadPosition);
            // Also remove the model from the album and from the search's result while we're here.
            // We still need the position above.
            int albumIndex = mAdapter.sectionIndexForPosition(quadPosition);
            Pair<Album, List<AnnotatedQuad>> record = mAdapter.mFilteredAlbums.get(albumIndex);
            record.first.getQuads().remove(quadsToRemove.valueAt(i));
            if (record.second != null) {
                record.second.remove(quadsToRemove.valueAt(i));
            }
        }

        // Each album header position is visited only once, because the set removes duplicates when
        // several deleted photos share an album.
        for (int albumPosition : albumPositions) {
            int albumIndex = mAdapter.sectionIndexForPosition(albumPosition);
            Album album = mAdapter.mFilteredAlbums.get(albumIndex).first;
            // Repairs the album's on-disk state after its photos were removed, before the header
            // is either removed or rebound with the new count.
            Album.fixAlbum(activity, album.getFile(), false, false, null);
            // Once its last shown photo is gone, the album header is removed along with its
            // photos. Otherwise the header is rebound to show the new count.
            if (mAdapter.getItemCountForSection(albumIndex) == 0) {
                removals.add(albumPosition);
            } else {
                mAdapter.notifyItemChanged(albumPosition);
            }
        }

        // Deal with the highest indices first to make operations easier.
        Collections.sort(removals);
        Collections.reverse(removals);
        // Because the list was sorted ascending and then reversed, notifications run from the
        // largest position to the smallest. For example, removing 9 before 3 keeps position 3
        // valid when its turn comes.
        for (final int position : removals) {
            mAdapter.notifyItemRemoved(position);
        }
        // Resize any empty photo spaces
        mAdapter.reloadSizes();
        // The deleted photos no longer exist, so the selection is emptied and the title and
        // buttons return to their zero-selection state.
        mAdapter.mSelectedItems.clear();
        onSelectionChanged();
    }

    /**
     * This SpanSizeLookup provides headers (i.e. album titles) with SPAN_SIZE columns,
     * which is to say, spans the full width of the RecyclerView.
     * The actual photos always have just one column.
     */
    private class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        /**
         * Answers the grid for each adapter position: a header fills all SPAN_SIZE columns and any
         * other row fills one.
         */
        @Override
        public int getSpanSize(int position) {
            return mAdapter.isHeaderInPosition(position) ? SPAN_SIZE : 1;
        }
    }

    /**
     * The Adapter for the RecyclerView.
     */
    private class Adapter extends SectionedRecyclerViewAdapter<PictureViewHolder, AlbumTitleViewHolder> {

        /**
         * The view type reserved for the search row, which getItemViewType returns for position 0
         * only.
         */
        private static final int TYPE_SEARCH = Integer.MIN_VALUE + 1;
        /**
         * View tag key under which each photo cell stores its quad. Android requires keyed tags to
         * use an application resource id, which is why a layout id serves as the key.
         */
        private static final int KEY_QUAD = R.id.photo;
        private SearchViewHolder searchViewHolder;
        /**
         * Lowercased strings per album and per photo. A concurrent map is used because the filter
         * reads these maps on its worker thread while prepareIndexes clears and refills them on
         * the main thread.
         */
        private final ConcurrentHashMap<Album, List<String>> mAlbumSearchIndex = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<AnnotatedQuad, List<String>> mPhotoSearchIndex = new ConcurrentHashMap<>();
        /**
         * Becomes true once the hints popup has been built. From then on the focus listener uses
         * the popup instead of the inline static hint.
         */
        private boolean hasHints = false;
        private PopupWindow mHintsPopup;
        /**
         * Holds thumbnails for this adapter. The constructor sets a short-axis size of a quarter
         * of the window width before any load starts.
         */
        private final LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(getClass().getName());

        /**
         * Sets the bitmap loader's size for a 3-column grid and builds the first search indexes
         * from whatever albums have already been loaded.
         */
        private Adapter() {
            int width = getWindowLayout().getWidth() / 4;
            mBitmapLoader.setShortAxisSize(width);
            mBitmapLoader.setDefaultMaxSize();
            prepareIndexes();
        }
        /**
         * Created once and shared by every photo cell, both when binding and when a tap toggles
         * selection.
         */
        Drawable checkboxOn = IconFactory.getIconDrawable("item/controllers/checkbox_on", Color.WHITE);
        Drawable checkboxOff = IconFactory.getIconDrawable("item/controllers/checkbox_off", Color.WHITE);

        /**
         * Replaced wholesale each time filtering publishes results. A null second value means all
         * of the album's photos are shown, and a non-null list means only those matches are shown.
         */
        private List<Pair<Album, List<AnnotatedQuad>>> mFilteredAlbums = new LinkedList<>();
        /**
         * Ordered by when each photo was selected. Every bind and tap looks up membership with
         * contains, which scans the whole list.
         */
        private LinkedList<AnnotatedQuad> mSelectedItems = new LinkedList<>();
        /**
         * Android runs performFiltering on a worker thread and publishResults on the main thread.
         * A newer filter request supersedes a pending one, so only the latest text reaches the
         * grid.
         */
        private Filter mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Only a search with some visible text is logged.
                if (!StringUtils.isBlank(constraint)) {
                    EventLogger.logEvent("ALLPHOTOS_SEARCH_PERFORM", "term", constraint);
                }

                // Normalizes the query. For example, "Paris, 2019" becomes "paris  2019", which
                // splits into "paris", "", and "2019". The empty term is skipped by the isEmpty
                // checks below.
                String search = constraint.toString().toLowerCase().replaceAll(",", " ").trim();
                String[] searchTerms = new String[0];
                if (search.length() > 0) {
                    searchTerms = search.split(" ");
                }

                List<Pair<Album, List<AnnotatedQuad>>> albums = new LinkedList<>();
                List<Album> copyOfAlbums;
                // A copy is taken under the lock, so the loader thread can keep adding albums
                // while this loop runs.
                synchronized(mAlbums) {
                    copyOfAlbums = new LinkedList<>(mAlbums);
                }

                // With no terms every album is listed with null, which means all of its photos are
                // shown.
                if (searchTerms.length == 0) {
                    for (Album album : copyOfAlbums) {
                        albums.add(new Pair<>(album, null));
                    }
                    FilterResults results = new FilterResults();
                    results.values = albums;
                    return results;
                } else {
                    // Terms are combined with OR and matched as substrings. For example, "par"
                    // matches an index string "paris". An album whose own strings match is listed
                    // with all of its photos; otherwise only its matching photos are kept.
                    oneAlbum:
                    for (Album album : copyOfAlbums) {
                        List<String> albumIndexStrings = mAlbumSearchIndex.get(album);
                        // An album without index strings, or with an empty list of them, goes
                        // straight to the per-photo check.
                        if (albumIndexStrings != null && albumIndexStrings.size() > 0) {
                            for (String albumIndexString : albumIndexStrings) {
                                for (String term : searchTerms) {
                                    if (!TextUtils.isEmpty(term) && albumIndexString.contains(term)) {
                                        albums.add(new Pair<Album, List<AnnotatedQuad>>(album, null));
                                        continue oneAlbum;
                                    }
                                }
                            }
                        }

                        // OK, no album match. Let's check all the photos.
                        List<AnnotatedQuad> matchingQuads = new LinkedList<>();
                        // Each photo is added at most once, however many of its strings or terms
                        // match.
                        oneQuad:
                        for (AnnotatedQuad quad : album.getQuads()) {
                            List<String> quadIndexStrings = mPhotoSearchIndex.get(quad);
                            if (quadIndexStrings != null && quadIndexStrings.size() > 0) {
                                for (String quadIndexString : quadIndexStrings) {
                                    for (String term : searchTerms) {
                                        if (!TextUtils.isEmpty(term) && quadIndexString.contains(term)) {
                                            matchingQuads.add(quad);
                                            continue oneQuad;
                                        }
                                    }
                                }
                            }
                        }

                        // An album with no matching photo is left out entirely, so it takes no
                        // header in the results.
                        if (matchingQuads.size() > 0) {
                            Pair<Album, List<AnnotatedQuad>> albumResult =
                                    new Pair<Album, List<AnnotatedQuad>>(album, matchingQuads);
                            albums.add(albumResult);
                        }
                    }

                    FilterResults results = new FilterResults();
                    results.values = albums;
                    return results;
                }
            }

            // Runs on the main thread. It swaps in the new album list and then re-syncs the
            // adapter and the loading and no-results views.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mFilteredAlbums = (List<Pair<Album, List<AnnotatedQuad>>>) results.values;
                reload();
                updateLoading();
            }
        };

        /**
         * Rebuilds the indexes from the current albums and then re-runs the filter with the
         * current search text. The text is empty when the search row has not been created yet,
         * which lists every album.
         */
        private void refreshFilter() {
            prepareIndexes();
            String searchText = "";
            Editable inputText = null;
            if (searchViewHolder != null && searchViewHolder.mSearchBox != null) {
                inputText = searchViewHolder.mSearchBox.getText();
            }
            if (inputText != null) {
                searchText = inputText.toString().toLowerCase();
            }
            mFilter.filter(searchText);
        }

        /**
         * Takes focus away from the search box when a touch falls outside it, using raw screen
         * coordinates. The focus listener then hides the hints.
         */
        private void clearHints(MotionEvent event) {
            if (searchViewHolder != null && searchViewHolder.mSearchBox != null) {
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                // Compares the touch's raw screen coordinates with the search box, so a touch on
                // the box itself leaves its focus in place.
                if (!UIUtils.isPointInView(searchViewHolder.mSearchBox, x, y)) {
                    searchViewHolder.mSearchBox.clearFocus();
                }
            }
        }

        /**
         * Clears and refills both search indexes under the albums lock. While doing so it collects
         * at most one hint each for place, friends and year, keeping the first one found. Albums
         * with no photos add index strings but no hints.
         */
        private void prepareIndexes() {
            mAlbumSearchIndex.clear();
            mPhotoSearchIndex.clear();
            final HashMap<String, String> hints = new HashMap<>();

            synchronized (mAlbums) {
                for (Album album : mAlbums) {
                    NSDictionary albumMetadata = album.metadata();
                    // null hints mean an album without photos still gets an index entry but
                    // supplies no hint, so a hint never points at an empty album.
                    mAlbumSearchIndex.put(album, indexStrFromMetadata(albumMetadata, album.getQuads().size() > 0 ? hints : null));

                    List<AnnotatedQuad> quads = album.getQuads();
                    for (AnnotatedQuad quad : quads) {
                        NSDictionary photoMetadata = quad.getMetadata();
                        mPhotoSearchIndex.put(quad, indexStrFromMetadata(photoMetadata, hints));
                    }
                }
            }

            // Build the hints popup once, as soon as there is at least one hint and either loading
            // has finished or all three hint kinds (place, friends, year) have been found.
            if (!hasHints && searchViewHolder != null && hints.size() > 0 && (!mIsLoading || hints.size() == 3)) {
                hasHints = true;

                Context context = searchViewHolder.itemView.getContext();

                Drawable bg = Application.get().getDrawable(R.drawable.search_box_bg).mutate();
                // The top inset is the negative corner radius, which pulls the background up by
                // the same amount as the negative offset used when the popup is shown below the
                // search row.
                InsetDrawable background = new InsetDrawable(bg, 0, (int) -context.getResources().getDimension(R.dimen.corner_radius_search), 0, 0);

                LinearLayout hintsLayout = new LinearLayout(searchViewHolder.mHintsContainer.getContext());
                hintsLayout.setOrientation(LinearLayout.VERTICAL);
                for (String hint : hints.values()) {
                    hintsLayout.addView(createHintLabel(searchViewHolder.mHintsContainer.getContext(), hint));
                }
                hintsLayout.setBackground(background);
                // The height is measured at the search row's exact width, so the popup's height
                // fits its hint labels.
                hintsLayout.measure(View.MeasureSpec.makeMeasureSpec(searchViewHolder.itemView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // Passing false makes the popup not focusable, so the search box keeps focus and
                // the keyboard while the popup is open.
                mHintsPopup = new PopupWindow(hintsLayout, searchViewHolder.itemView.getWidth(), hintsLayout.getMeasuredHeight(), false);
                mHintsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        /**
         * Builds the lowercased strings a search can match from a metadata dictionary: the title,
         * the place name, each friend, and the year or every year of a range. For example, Year
         * 2015 with ToYear 2017 adds "2015", "2016" and "2017". When hints is non-null, the first
         * place, friend and year seen are recorded with their original case.
         */
        private List<String> indexStrFromMetadata(NSDictionary metadata, HashMap<String, String> hints) {
            List<String> indexStrings = new LinkedList<>();

            NSObject title = metadata.get("Title");
            if (title != null) {
                indexStrings.add(title.toString().toLowerCase());
            }

            NSObject place = metadata.get("Place");
            if (place instanceof NSDictionary) {
                NSObject placeName = ((NSDictionary) place).get("name");
                if (placeName != null) {
                    indexStrings.add(placeName.toString().toLowerCase());
                    if (hints != null && !hints.containsKey("Place")) {
                        hints.put("Place", placeName.toString());
                    }
                }
            }

            // Only the first friend becomes the hint, but every friend is indexed.
            List<String> friends = Album.getFriends(metadata);

            if (friends != null && friends.size() > 0) {
                for (int j = 0; j < friends.size(); j++) {
                    indexStrings.add(friends.get(j).toLowerCase());
                    if (hints != null && !hints.containsKey("Friends")) {
                        hints.put("Friends", friends.get(j));
                    }
                }
            }

            // A year of zero or less adds nothing and skips ToYear.
            int year = MetadataUtils.getInt(metadata, "Year");
            if (year > 0) {
                int toYear = MetadataUtils.getInt(metadata, "ToYear");
                if (toYear > 0) {
                    for (int y = year; y <= toYear; y++) {
                        indexStrings.add(String.valueOf(y));
                    }
                } else {
                    indexStrings.add(String.valueOf(year));
                }
                if (hints != null && !hints.containsKey("Year")) {
                    hints.put("Year", String.valueOf(year));
                }
            }

            return indexStrings;
        }

        /**
         * One row, the search box, sits before the first album header at position 0.
         */
        @Override
        protected int getGlobalHeaderCount() {
            return 1;
        }

        @Override
        public int getSectionCount() {
            return mFilteredAlbums.size();
        }

        /**
         * Counts the photos the section shows: the search matches when present, or else all of the
         * album's photos.
         */
        @Override
        public int getItemCountForSection(int section) {
            Pair<Album, List<AnnotatedQuad>> record = mFilteredAlbums.get(section);
            if (record.second != null) {
                return record.second.size();
            } else {
                return record.first.getQuads().size();
            }
        }

        /**
         * Creates a photo cell whose height comes from getItemSize at creation time, so the
         * recycler must already have been measured. When the view clears a drawable, the cleanup
         * handler releases the BitmapRef stored as its tag.
         */
        @Override
        public PictureViewHolder onCreateItemViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.photo_item, viewGroup, false);
            // Width fills the grid cell and height is set explicitly to the computed item size.
            v.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getItemSize()));

            final DrawableView photo = v.findViewById(R.id.photo);
            photo.setScaleType(UIUtils.ScaleType.AspectFill);
            // Each loaded BitmapRef is counted, and this handler decrements it when the view drops
            // the drawable.
            photo.setCleanupHandler(new DrawableView.CleanupHandler() {
                @Override
                public void onDrawableCleared(Drawable drawable, Object tag) {
                    if (tag instanceof BitmapRef) {
                        BitmapRef ref = (BitmapRef) tag;
                        ref.decrement();
                    }
                }
            });
            photo.getAnimator().setInterpolator(new DecelerateInterpolator());

            // The selection checkmark fades and animates for 150ms with deceleration.
            DrawableView select_indicator = v.findViewById(R.id.select_indicator);
            select_indicator.setFadeOut(true);
            ObjectAnimator anim = select_indicator.getAnimator();
            anim.setDuration(150L);
            anim.setInterpolator(new DecelerateInterpolator());

            // A single listener is shared by every cell. It finds the tapped quad through the
            // KEY_QUAD tag.
            PictureViewHolder photoHolder = new PictureViewHolder(v);
            photoHolder.itemView.setOnClickListener(onClickListener);

            return photoHolder;
        }

        @Override
        public AlbumTitleViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.album_title, viewGroup, false);
            return new AlbumTitleViewHolder(v);
        }

        /**
         * Binds a photo cell. It stores the quad in the cell's tag, shows its selection state, and
         * starts the thumbnail load, showing whatever the loader returns right away.
         */
        @Override
        public void onBindItemViewHolder(final PictureViewHolder pictureHolder, int section, int position) {
            Pair<Album, List<AnnotatedQuad>> record = mFilteredAlbums.get(section);
            AnnotatedQuad quad;
            if (record.second != null) {
                quad = record.second.get(position);
            } else {
                quad = record.first.getQuads().get(position);
            }
            // The thumbnail path serves both as the load key and as the view's tag, so a late
            // callback can tell whether the cell still shows this photo.
            final String path = quad.getExtractedThumbFile();
            pictureHolder.itemView.setTag(KEY_QUAD, quad);
            boolean selected = mSelectedItems.contains(quad);
            pictureHolder.mOverlayView.setAlpha(selected ? 1f : 0f);
            pictureHolder.mSelectedIndicator.setDrawable(selected ? checkboxOn : checkboxOff);
            final DrawableView photo = pictureHolder.mPhotoView;
            photo.setTag(path);
            // If the cell is recycled for another photo before loading finishes, the tag no longer
            // matches and the late bitmap is ignored.
            BitmapRef ref = mBitmapLoader.load(path, new LocalBitmapLoader.OnBitmapLoaded() {
                @Override
                public void onBitmapLoaded(String identifier, BitmapRef bitmapRef) {
                    if (photo.getTag().equals(path)) {
                        photo.setBitmapRef(bitmapRef, true);
                    }
                }
            });
            photo.setBitmapRef(ref, false);
        }

        /**
         * Toggles the tapped photo in the selection and updates that cell's overlay and checkbox
         * directly instead of rebinding it. Only selecting is logged, not deselecting.
         */
        private final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnnotatedQuad quad = (AnnotatedQuad) v.getTag(KEY_QUAD);
                boolean select;
                if (mSelectedItems.contains(quad)) {
                    mSelectedItems.remove(quad);
                    select = false;
                } else {
                    mSelectedItems.add(quad);
                    select = true;
                    EventLogger.logEvent("ALLPHOTOS_SELECT_PHOTO");
                }

                v.findViewById(R.id.overlay).setAlpha(select ? 1f : 0f);
                DrawableView select_indicator = v.findViewById(R.id.select_indicator);
                select_indicator.setDrawable(select ? checkboxOn : checkboxOff);

                onSelectionChanged();
            }
        };

        /**
         * Binds an album header with its title, its audio indicator, and a subtitle formatted from
         * its metadata and the number of photos shown, which is the match count during a search.
         */
        @Override
        public void onBindHeaderViewHolder(AlbumTitleViewHolder headerHolder, int section) {
            Pair<Album, List<AnnotatedQuad>> record = mFilteredAlbums.get(section);
            Album album = record.first;
            int count;
            if (record.second != null) {
                count = record.second.size();
            } else {
                count = album.getQuads().size();
            }
            String albumTitle = album.getTitle();
            String subtitle = Formatter.formatMetadataForAlbum(album.metadata(), count, true, false).toString();

            headerHolder.setTexts(albumTitle, subtitle, album.hasAudio());

            // The first section gets the normal top padding and later sections get double, which
            // separates each album from the one above it.
            headerHolder.itemView.setPadding(
                    headerHolder.itemView.getPaddingLeft(),
                    section == 0 ? mAlbumTitlePadding : mAlbumTitlePadding * 2,
                    headerHolder.itemView.getPaddingRight(),
                    headerHolder.itemView.getPaddingBottom());
        }

        /**
         * Returns the key for a photo position: the extracted file of the photo shown at that
         * place in the section.
         */
        @Override
        public String keyForPosition(int section, int position) {
            Pair<Album, List<AnnotatedQuad>> record = mFilteredAlbums.get(section);
            List<AnnotatedQuad> shown = record.second != null ? record.second : record.first.getQuads();
            return shown.get(position).getExtractedFile();
        }

        /**
         * Assuming that a quad is about to be removed, populate the provided parameters with
         * information about positions to be sure that we remove the ones we intend to later on.
         *
         * @param quad             The quad to remove.
         * @param quadsToRemove    The map to populate with a key of the position and a value of
         *                         the model representing a quad.
         * @param albumPositions   The positions of the albums that will need to be updated.
         *                         If the album is empty, it's because it will be deleted.
         */
        public void calculatePositionsForRemovedQuad(AnnotatedQuad quad,
                                                     SparseArray<AnnotatedQuad> quadsToRemove,
                                                     Set<Integer> albumPositions) {
            // Photos are matched to their album by comparing the quad's album id with each album's
            // id.
            String albumId = quad.getAlbumId();

            // Starts at 1 because the search row occupies position 0.
            int position = 1;
            for (Pair<Album, List<AnnotatedQuad>> record : mFilteredAlbums) {
                // The photos shown for the album: the search's matches, or all of them.
                List<AnnotatedQuad> shown = record.second != null ? record.second : record.first.getQuads();
                if (record.first.getId().equals(albumId)) {
                    // The first photo sits one past its album header. For example, if album A's
                    // header is at 1 with 4 photos at 2 to 5, album B's header is at 6, and B's
                    // photo at index 2 maps to 6 + 2 + 1 = 9.
                    int quadPosition = position + shown.indexOf(quad) + 1;
                    quadsToRemove.put(quadPosition, quad);
                    albumPositions.add(position);
                    break;
                }
                if (shown.size() > 0) {
                    // If the album is empty, it will be removed,
                    //which means it won't take up a position in the list.
                    position += shown.size() + 1;
                }
            }
        }

        /**
         * Position 0 always holds the search row. Every other position is typed by the base
         * sectioned adapter.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_SEARCH;
            }

            return super.getItemViewType(position);
        }

        /**
         * Builds the search row the first time it is requested and keeps it in searchViewHolder,
         * which refreshFilter, clearHints and updateLoading read. Any other type goes to the base
         * adapter.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            if (type == TYPE_SEARCH) {
                View v = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.search_bar, viewGroup, false);
                searchViewHolder = new SearchViewHolder(v);

                final EditText searchBox = searchViewHolder.mSearchBox;

                Drawable searchIcon = IconFactory.getIconDrawable("item/field/search", StyleGuide.COLOR.PRIMARY);
                searchBox.setCompoundDrawablesRelativeWithIntrinsicBounds(searchIcon, null, null, null);

                searchBox.setHint(StringsLocalizer.localize("Search photos"));
                searchBox.setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD);
                searchBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f * StyleGuide.TEXT_SCALE);
                searchBox.setSingleLine();
                // No suggestions and the filter variation stop the keyboard from suggesting words
                // or autocorrecting the search text.
                int inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | InputType.TYPE_TEXT_VARIATION_FILTER;
                searchBox.setInputType(inputType);
                // Pressing the keyboard's action key hides the keyboard and moves focus to the
                // overlay, which also triggers the focus-loss handling below.
                searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        UIUtils.hideKeyboard(textView);
                        searchBox.clearFocus();

                        if (mOverlayView != null) {
                            mOverlayView.requestFocus();
                        }

                        return true;
                    }
                });
                searchBox.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Logged on the first text change only. isSearchEventSent is never reset.
                        if (!isSearchEventSent) {
                            EventLogger.logEvent("ALLPHOTOS_SEARCH_BEGIN");
                            isSearchEventSent = true;
                        }

                        // Filters on every edit. Clearing the text through the delete button
                        // refilters with an empty string, which shows all albums again.
                        mFilter.filter(s.toString().toLowerCase());
                    }
                });

                // Clearing the text fires the text watcher, so the full list returns with no
                // separate refresh needed.
                View delete = v.findViewById(R.id.delete);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchBox.setText("");
                    }
                });

                // While the search box has focus the action buttons are hidden. Hints appear in
                // the popup once it has been built, and in the inline container with the static
                // hint until then.
                searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(final View searchBox, boolean hasFocus) {
                        showButtons(!hasFocus);

                        if (hasHints) {
                            searchViewHolder.mHintsContainer.setVisibility(View.GONE);
                            if (hasFocus) {
                                mHintsPopup.showAsDropDown(searchViewHolder.itemView, 0, (int) -searchBox.getContext().getResources().getDimension(R.dimen.corner_radius_search));
                            } else {
                                // Hiding waits 100ms and checks focus again. If the box has
                                // regained focus by then, the keyboard and hints stay up.
                                searchViewHolder.itemView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!searchBox.hasFocus()) {
                                            UIUtils.hideKeyboard(searchBox);
                                            mHintsPopup.dismiss();
                                        }
                                    }
                                }, 100L);
                            }
                        } else {
                            if (hasFocus) {
                                searchViewHolder.mHintsContainer.setVisibility(View.VISIBLE);
                                searchViewHolder.itemView.requestLayout();
                            } else {
                                searchViewHolder.itemView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!searchBox.hasFocus()) {
                                            UIUtils.hideKeyboard(searchBox);
                                            searchViewHolder.mHintsContainer.setVisibility(View.GONE);
                                        }
                                    }
                                }, 100L);
                            }
                        }
                    }
                });

                // Static hint, shown while no dynamic hints are available
                Label hint = createHintLabel(viewGroup.getContext(), StringsLocalizer.localize("Search by names, locations or years"));
                hint.setEnabled(false);
                hint.setGravity(Gravity.CENTER);
                searchViewHolder.mHintsContainer.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                return searchViewHolder;
            } else {
                return super.onCreateViewHolder(viewGroup, type);
            }
        }

        /**
         * Creates a clickable hint label. Tapping it puts the hint in the search box, which runs
         * the filter through the text watcher, and then moves focus from the box to the overlay.
         */
        private Label createHintLabel(Context ctx, final String hint) {
            Label label = new Label(ctx);
            label.setText(hint);
            label.setGravity(Gravity.START);
            int padding = (int) ctx.getResources().getDimension(R.dimen.drawable_padding);
            label.setPadding(padding, padding, padding, padding);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchViewHolder.mSearchBox.setText(hint);
                    searchViewHolder.mSearchBox.clearFocus();

                    if (mOverlayView != null) {
                        mOverlayView.requestFocus();
                    }
                }
            });

            return label;
        }

        /**
         * Position 0 is the search row. It is configured once when created and is not passed to
         * the base binding.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            if (position != 0) {
                super.onBindViewHolder(holder, position);
            }
        }
    }

    /**
     * Holds the search row's text box and the inline container for its static hint.
     */
    private static class SearchViewHolder extends ViewHolder {

        private final EditText mSearchBox;
        private final LinearLayout mHintsContainer;

        private SearchViewHolder(View itemView) {
            super(itemView);
            mSearchBox = itemView.findViewById(R.id.search_box);
            mHintsContainer = itemView.findViewById(R.id.hintContainer);
        }
    }

    /**
     * Holds a photo cell's image, its selection overlay and its checkbox indicator.
     */
    private static class PictureViewHolder extends ViewHolder {

        private final DrawableView mPhotoView;
        private final View mOverlayView;
        private final DrawableView mSelectedIndicator;

        private PictureViewHolder(View itemView) {
            super(itemView);

            mPhotoView = itemView.findViewById(R.id.photo);
            mOverlayView = itemView.findViewById(R.id.overlay);
            mSelectedIndicator = itemView.findViewById(R.id.select_indicator);
        }
    }

    /**
     * Holds an album header's title and subtitle labels.
     */
    private static class AlbumTitleViewHolder extends ViewHolder {

        private Label mTitleLabel;
        private Label mSubtitleLabel;

        private AlbumTitleViewHolder(View itemView) {
            super(itemView);

            // Aligns the header's bar, title and subtitle to the right for right-to-left
            // languages, and to the left otherwise.
            int align = StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT;

            LinearLayout titleBar = itemView.findViewById(R.id.title_bar);
            titleBar.setGravity(align);

            mTitleLabel = itemView.findViewById(R.id.title);
            mTitleLabel.setGravity(align);
            mSubtitleLabel = itemView.findViewById(R.id.subtitle);
            mSubtitleLabel.setGravity(align);
        }

        /**
         * Shows the title on one line, with the audio icon added next to it when the album has
         * audio. The subtitle is set as plain text.
         */
        private void setTexts(String title, String subtitle, boolean hasAudio) {
            Drawable audioIndicator = hasAudio ? IconFactory.getIconDrawable("action/record_indication_album", StyleGuide.COLOR.TITLE) : null;
            // Each line separator in a multi-line title is replaced with a middle dot, so
            // "Trip\nSummer" becomes "Trip · Summer".
            title = title.replaceAll(System.lineSeparator(), " \u00B7 ");
            UIUtils.addDrawableToText(mTitleLabel, title, audioIndicator);
            mSubtitleLabel.setText(subtitle);
        }
    }
}
