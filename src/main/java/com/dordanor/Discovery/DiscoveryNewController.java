/*
 * Runs a photo search screen: a search box with a fixed suggestion list sends remote queries whose
 * results fill a two-column staggered grid, a full-screen pager, and a no-matches panel that
 * offers email updates. Each query runs on a new worker thread through Grease.executeCommand, then
 * hands its parsed items to mMainThreadHandler, where mItemList (the list that both the grid
 * adapter and the pager read) is replaced or extended and the adapters are notified. Paging is
 * driven by the grid's scroll listener, which passes the server's cursor back into search.
 * mIsLoading both blocks overlapping page requests from that listener and adds a spinner footer
 * row. mPrevSearch and the current search box text decide whether a finished request is still
 * wanted, and createView must assign the views before the first search, since search and
 * createNoMatchesView use them directly.
 */
package com.dordanor.Discovery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.dordanor.Account.AccountView;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.OpenCV;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.LoadingButterfly;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Discover screen
 */
public class DiscoveryNewController extends Controller implements ViewPager.OnPageChangeListener {

    /**
     * Wraps one JSON search result; the display fields are read once in the constructor, and the
     * raw object is kept for the rotation lookup and toString.
     */
    public static class DiscoverItem {
        /**
         * 0.0 marks the ratio as not yet computed, so a result that really computes to 0.0 is
         * recomputed on every call.
         */
        private double mRatio = 0.0;
        private JSONObject mData;
        private String mThumbUrl;
        private String mThumbUrl2;
        private String mUrl;
        private String mDescription;
        private String mOwner;
        private String mExtractedId;

        private DiscoverItem(JSONObject json) {
            mData = json;
            mThumbUrl = json.optString("UrlThumb");
            // Only this field defaults to null, which lets loadHiRes skip items with no second
            // thumbnail; the other optString calls give an empty string when the key is missing.
            mThumbUrl2 = json.optString("UrlThumb2", null);
            mUrl = json.optString("Url");
            mDescription = json.optString("Title");
            mOwner = json.optString("OwnerName");
            mExtractedId = json.optString("ExtractedPhotoId");
        }

        /**
         * Computes the picture's height-to-width ratio lazily and caches it; for an id like
         * "x_10-20-30-40" the part after the first underscore is split on dashes into 10, 20, 30,
         * 40 and handed to OpenCV.perspectiveCorrectedRatio. An id with no underscore throws
         * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException,
         * both of which reach the bind call.
         */
        private double getRatio() {
            if (mRatio != 0.0) {
                return mRatio;
            }

            String[] parts = mExtractedId.split("_")[1].split("-");
            double[] doubles = new double[parts.length];

            for (int i = 0; i < parts.length; i++)
                doubles[i] = Double.parseDouble(parts[i].trim());

            mRatio = OpenCV.perspectiveCorrectedRatio(doubles, 0, 1000, 1000);

            // A quarter turn swaps width and height, so the ratio is inverted; for example 1.5
            // becomes about 0.667.
            int rotation = mData.optInt("Rotation", 0);
            if (rotation == 90 || rotation == 270)
                mRatio = 1 / mRatio;

            return mRatio;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getThumbUrl() {
            return mThumbUrl;
        }

        public String getThumbUrl2() {
            return mThumbUrl2;
        }

        public String getOwner() {
            return mOwner;
        }

        /**
         * Pretty-prints the raw JSON with an indent of 3 and falls back to the default Object text
         * if that fails.
         */
        @Override
        public String toString() {
            try {
                return mData.toString(3);
            } catch (JSONException e) {
                e.printStackTrace();
                return super.toString();
            }
        }
    }

    /**
     * Holds the grid cell views; a footer holder is built on a bare FrameLayout, so all of its
     * view fields stay null. The url field records which item the holder was last bound to, and
     * the async image callbacks check it before drawing.
     */
    private static class DiscoverPictureViewHolder extends RecyclerView.ViewHolder {
        public String url;
        public DrawableView picture;
        public Label description;
        public Label owner;
        private ConstraintLayout constraintLayout;

        private DiscoverPictureViewHolder(View view) {
            super(view);

            picture = view.findViewById(R.id.picture);
            if (picture != null) {
                picture.setScaleType(UIUtils.ScaleType.AspectFill);
                // newDrawable gives each cell its own gradient instance built from the shared
                // static one.
                picture.setBackground(PHOTO_BACKGROUND.getConstantState().newDrawable());
            }
            description = view.findViewById(R.id.description);
            owner = view.findViewById(R.id.owner);
            constraintLayout = view.findViewById(R.id.parentConstraint);
        }
    }

    /**
     * new Handler() binds to the Looper of the thread that constructs the controller, and every
     * result and failure handler below is posted to it.
     */
    public DiscoveryNewController(@NonNull BaseActivity context) {
        super(context);
        setScreenOverlay(false);
        setStatusBarColor(-48309);
        mMainThreadHandler = new Handler();
    }

    /**
     * Besides the loading view, mIsLoading changes the adapter's item count through the footer
     * row. Callers pass cursor != null as the second argument, so the loading view shows for a
     * first-page search and stays hidden while a further page loads, when the footer shows
     * progress instead.
     */
    private void setLoading(boolean loading, boolean isInitial) {
        mIsLoading = loading;
        if (mLoadingView != null) {
            mLoadingView.setVisibility(loading && !isInitial ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts a first-page search; a null cursor means the results replace the list.
     */
    private void search(String searchTerm) {
        search(searchTerm, null);
    }

    // Ends a search that produced no usable results, unless a newer search has started since.
    private void onSearchFailed(final String text, final String cursor, final boolean clearResults) {
        // Posting keeps the changes to mItemList and the adapter notifications on the handler's
        // thread.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A newer search has replaced mPrevSearch, so this failure no longer applies and
                // the newer search's state is left alone.
                if (!text.equals(mPrevSearch)) {
                    return;
                }
                // After a first-page failure, mPrevSearch is cleared so that the same term can be
                // submitted again; search would otherwise drop it as a duplicate. clearResults is
                // true only on the null-response path.
                if (cursor == null) {
                    mPrevSearch = null;
                    if (clearResults) {
                        mItemList.clear();
                    }
                }
                // Dropping the loading flag removes the footer row from the count, so the adapters
                // are notified afterwards.
                setLoading(false, cursor != null);
                if (mRecyclerView != null) {
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    if (mPagerController != null) {
                        mPagerController.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Runs one search request, for the first page when cursor is null or for a later page when it
     * holds the server's cursor. It returns at once for a null or empty term, and it needs the
     * views from createView.
     */
    private void search(final String text, final String cursor) {
        if (text == null || text.isEmpty()) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(getActivity().getWindowLayout().getWindowToken(), 0);

        // Refreshes the no-matches panel so that it reflects the currently stored email.
        createNoMatchesView();
        if (mRecyclerView != null) {
            mSuggestionsListView.setVisibility(View.INVISIBLE);
            mRecyclerView.requestFocus();
        }

        // A first-page search for the term already in mPrevSearch is ignored; for example,
        // submitting "Paris" twice fetches only once unless the first attempt failed and cleared
        // mPrevSearch.
        if (cursor == null) {
            if (text.equals(mPrevSearch)) {
                return;
            }
        }

        setLoading(true, cursor != null);

        if (mNoMatchesMemo != null) {
            mNoMatchesMemo.setVisibility(View.GONE);
        }

        // Set before the worker starts so that onSearchFailed can tell this request from any newer
        // one.
        mPrevSearch = text;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking call on the worker thread; the cursor argument is null for a first
                    // page.
                    JSONObject json = Grease.executeCommand("api/search", "DiscoverSearch", "Query", text, "Cursor", cursor);

                    // The user changed the search box text while the request ran, so the results
                    // are discarded through the failure path without clearing the list.
                    if (!text.equals(mSearchBox.getText().toString())) {
                        onSearchFailed(text, cursor, false);
                        return;
                    }

                    if (json != null) {

                        // getJSONArray throws when "Results" is missing, which lands in the
                        // generic catch and ends the search without clearing results.
                        final JSONArray array = json.getJSONArray("Results");

                        EventLogger.logEvent("DISCOVER_DID_SEARCH", "ResultsCount", (Integer)array.length());
                        final List<DiscoverItem> items = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            items.add(new DiscoverItem(item));
                        }

                        // A response without "Cursor" leaves mCursor null, which stops the scroll
                        // listener from requesting more pages.
                        mCursor = json.optString("Cursor", null);

                        // The list the adapters show changes only on the main thread, where they
                        // are notified.
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the text can change between the worker's
                                // check and this posted run.
                                if (!text.equals(mSearchBox.getText().toString())) {
                                    onSearchFailed(text, cursor, false);
                                    return;
                                }
                                // A first page replaces the list; later pages append to it.
                                if (cursor == null) {
                                    mItemList.clear();
                                }
                                mItemList.addAll(items);
                                if (mRecyclerView != null) {
                                    createNoMatchesView();
                                    // The panel shows only when the whole list is empty after this
                                    // page.
                                    mNoMatchesMemo.setVisibility(mItemList.isEmpty() ? View.VISIBLE : View.GONE);
                                    mRecyclerView.getAdapter().notifyDataSetChanged();
                                    if (mPagerController != null) {
                                        mPagerController.notifyDataSetChanged();
                                    }
                                    // For a new search the grid is hidden, then a zero-delay post
                                    // scrolls it back to the top and fades it in, so the new
                                    // results appear from the first row.
                                    if (cursor == null) {
                                        mRecyclerView.setVisibility(View.INVISIBLE);
                                        mMainThreadHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((StaggeredGridLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                                                TransitionManager.beginDelayedTransition(mRecyclerView);
                                                mRecyclerView.setVisibility(View.VISIBLE);
                                            }
                                        }, 0);
                                    }
                                }
                                setLoading(false, cursor != null);
                            }
                        });
                    } else {
                        // A null response counts as zero results: paging stops and the failure
                        // path clears the list.
                        EventLogger.logEvent("DISCOVER_DID_SEARCH", "ResultsCount", (Integer)0);
                        Log.e("DEVNOTE", "No results, cursor set to null");
                        mCursor = null;
                        onSearchFailed(text, cursor, true);
                    }
                } catch (Grease.GreaseException e) {
                    Log.w("Discover", "Exception while discovering ", e);
                    EventLogger.logEvent("DISCOVER_SEARCH_ERROR");
                    onSearchFailed(text, cursor, false);
                } catch (Exception e) {
                    Log.w("Discover", "Exception while discovering", e);
                    EventLogger.logEvent("DISCOVER_SEARCH_ERROR");
                    onSearchFailed(text, cursor, false);
                }
            }
        }).start();

    }

    /**
     * Inflates the screen, wires the search box, suggestions, delete button and grid, then starts
     * the default search. The views must be assigned before that last call, because search uses
     * them.
     */
    @Override
    @Nullable
    protected View createView() {
        BaseActivity activity = getActivity();

        mContentView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.discover_layout,
                activity.getControllerStack().getContainerView(),
                false);

        mContentView.setBackgroundColor(-263692);

        initializeToolbar(mContentView.findViewById(R.id.toolbar));

        mSearchBox = mContentView.findViewById(R.id.search_box);
        // Prefilling with the default term makes the text check in search match when the default
        // search returns.
        mSearchBox.setText(DEFAULT_SEARCH);
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; other editor actions fall
                // through to default handling.
                if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                    search(mSearchBox.getText().toString());
                    return true;
                }
                return false;
            }
        });
        // The suggestion list is visible exactly while the search box has focus.
        mSearchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                mSuggestionsListView.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
            }
        });
        mSearchBox.setCompoundDrawablesWithIntrinsicBounds(IconFactory.getIconDrawable("Item/search_item", -5131855), null, null, null);
        mSearchBox.setTypeface(StyleGuide.TYPEFACE.DEFAULT);

        mSuggestionsListView = mContentView.findViewById(R.id.list);
        mSuggestionsListView.setDivider(new ColorDrawable(-2500135));
        mSuggestionsListView.setDividerHeight(1);
        mSuggestionsListView.setHeaderDividersEnabled(true);
        mSuggestionsListView.setAdapter(new ArrayAdapter<String>(activity, R.layout.picker_line, SEARCH_SUGGESTIONS));
        mSuggestionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Once a header is added, the ListView wraps the adapter, so getItem on
                // parent.getAdapter() already accounts for the header's position.
                String suggestion = (String)parent.getAdapter().getItem(position);
                mSearchBox.setText(suggestion);
                search(mSearchBox.getText().toString());
            }
        });
        Label suggestionHeader = (Label)LayoutInflater.from(activity).inflate(R.layout.picker_line, mSuggestionsListView, false);
        suggestionHeader.setText(StringsLocalizer.localize("Search by location, topic, etc."));
        suggestionHeader.setColor(-5131855);
        // Disabled so that the hint line can't be clicked as a suggestion.
        suggestionHeader.setEnabled(false);
        mSuggestionsListView.addHeaderView(suggestionHeader);

        ImageView deleteView = mContentView.findViewById(R.id.delete);
        deleteView.setImageDrawable(IconFactory.getIconDrawable("Item/cancel_item", -5131855));
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the box starts no search; the focus change brings the suggestion list
                // back.
                mSearchBox.setText("");
                mSearchBox.requestFocus();
            }
        });

        mContentView.findViewById(R.id.divider).setBackgroundColor(-2500135);

        mRecyclerView = mContentView.findViewById(R.id.recycler_view);
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        // Requests the next page when the last visible position in the first column comes within 5
        // of the item count; for example, with 40 items and position 35 visible, 40 <= 40
        // triggers. It does nothing while mIsLoading is set or when mCursor is null.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getItemCount();

                // last visible item of each span of the staggered grid layout
                int[] firstVisiblePositions = null;
                firstVisiblePositions = layoutManager.findLastVisibleItemPositions(firstVisiblePositions);


                if (!mIsLoading && totalItemCount <= firstVisiblePositions[0] + 5) {
                    if (mCursor != null) {
                        search(mSearchBox.getText().toString(), mCursor);
                        // The adapter is notified after search sets mIsLoading, so that the footer
                        // row appears.
                        mMainThreadHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                mRecyclerView.getAdapter().notifyDataSetChanged();

                            }
                        });
                    }
                }

            }
        });

        // Both views are pushed above the navigation bar; the grid's bottom margin is replaced,
        // while the loading view's margin is added to its existing value.
        int navBarHeight = UIUtils.getNavBarHeight(activity);
        ((RelativeLayout.LayoutParams)mRecyclerView.getLayoutParams()).bottomMargin = navBarHeight;
        mLoadingView = mContentView.findViewById(R.id.loading);
        ((RelativeLayout.LayoutParams)mLoadingView.getLayoutParams()).bottomMargin += navBarHeight;

        // The adapter keeps the same mItemList reference, so changes appear after each notify.
        mRecyclerView.setAdapter(new DiscoverViewAdapter(mItemList));

        mRecyclerView.requestFocus();
        // Brings the loading view in line with the current flag.
        setLoading(mIsLoading, false);
        // Creates the panel up front; later calls from search only refresh its content.
        createNoMatchesView();

        search(DEFAULT_SEARCH);


        return mContentView;
    }

    /**
     * Sets up the toolbar title, a white close icon that calls performBack, the toolbar background
     * color, and a top margin equal to the status bar height.
     */
    private void initializeToolbar(Toolbar toolbar) {
        MainActivity.initializeDefaultToolbar(getActivity(), toolbar, StringsLocalizer.Localize("Discover"));

        DrawableView backDrawable = DrawableView.createWithIcon(getActivity(), "Item/close_item", Color.WHITE);
        int padding = UIUtils.dpToPxi(4, getActivity());
        backDrawable.setPadding(padding, padding, padding, padding);
        backDrawable.setClickable(true);
        backDrawable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performBack();
            }
        });

        toolbar.setTitle(StringsLocalizer.localize("Discover"), Color.WHITE);
        toolbar.setLeftViews(backDrawable);
        toolbar.setBackgroundColor(-48309);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)toolbar.getLayoutParams();
        params.topMargin = getWindowLayout().getStatusBarHeight();
        toolbar.setLayoutParams(params);
    }

    /**
     * Opened from the header tile; pushes the publishing form with a slide-from-bottom transition.
     */
    private void submitPhotos() {
        Log.d("Discover", "Submit photos clicked");

        PublishAllController newController = new PublishAllController(getActivity());
        getControllerStack().push(newController, getControllerStack().fadeSlideBottomTransition());
    }

    /**
     * Scrolls the grid to the tapped cell and pushes a pager over the same mItemList, starting at
     * that position and reusing the thumbnail loader. The reference is kept so that search results
     * also notify the pager, and it is cleared once the pager is popped.
     */
    private void switchToFullScreen(DrawableView view, int position, LocalBitmapLoader bitmapLoader) {
        EventLogger.logEvent("DISCOVER_VIEW_PHOTO");

        mRecyclerView.smoothScrollToPosition(position);

        mPagerController = new DiscoverPagerController(getActivity(), mItemList, position, bitmapLoader, this);
        mPagerController.addLifecycleListener(new SimpleLifecycleListener() {
            @Override
            public void onAfterPop(@NonNull Controller controller) {
                mPagerController = null;
            }
        });
        getControllerStack().push(mPagerController, ControllerStack.fadeTransition());
    }

    /**
     * Logs the current term and posts a confirmation popup; this method sends no network request
     * itself.
     */
    private void registerToSearch() {

        final String term = mSearchBox.getText().toString();
        if (term != null) {
            EventLogger.logEvent("DISCOVER_REGISER_SEARCH", "Term", term);
        }

        mMainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                PopupMessageController.show(getActivity(), "Main/done_main", "Done!", "Your email was submitted successfully.<br>We’ll email you once more photos matching your search are added to Discover.", "Close", null,null);

            }
        });

    }

    /**
     * Builds the JSON description of the no-matches panel. A non-empty stored email shows a button
     * tagged REGISTER; otherwise an email field tagged MAIL is shown, prefilled through the %s in
     * signupForm with the stored email passed through safeString.
     */
    private void createNoMatchesView() {
        CloudUploader cloudUploader = ((MainActivity)getActivity()).getCloudUploader();
        boolean isRegistered = cloudUploader.getUserMail().length() > 0;
        String signupForm = "{ \"Type\" : \"Text\", \"Text\" : \"Looks like there aren’t any photos matching your search. Enter your email and we’ll notify you once a relevant photo is added.\"},{ \"Type\" : \"HugeSpace\" }, { \"Type\" : \"EmailField\",  \"Text\" : \"%s\", \"Placeholder\" : \"Enter your email\", \"Icon\" : \"Navigation/continue\", \"Tag\" : \"MAIL\" },";
        signupForm = String.format(signupForm, NataliTaliMemo.safeString(cloudUploader.getUserMail()));

        // Each entry ends with a comma, including both branch strings, so the entries that follow
        // join into a valid array.
        String directionJson = "{ \"Scroll\" : [" +
                                    "{ \"Type\" : \"BigSpace\" }, " +
                                    "{ \"Type\" : \"Icon\", \"Icon\" : \"Item/match_alert_main\"}," +
                                    "{ \"Type\" : \"SmallSpace\" }, " +
                                    "{ \"Type\" : \"Text\", \"Text\" : \"No matches. Yet.\", \"Style\" : \"h\"}," +
                                    "{ \"Type\" : \"SmallSpace\" }, " +
                                         (!isRegistered ?
                                                 signupForm :
                                                 "{ \"Type\" : \"Text\", \"Text\" : \"Want us to update you once a relevant photo is added?\"}, " +
                                                 "{ \"Type\" : \"HugeSpace\" }, " +
                                                 "{ \"Type\" : \"ActionButton\", \"Text\" : \"Yes, email me about it\", \"Tag\" : \"REGISTER\" }," ) +
                                        "{ \"Type\" : \"BigSpace\" }, " +
                                        "{ \"Type\" : \"SmallSpace\" }" +
                                "] }";


        directionJson = String.format(directionJson, NataliTaliMemo.safeString(cloudUploader.getUserMail()));
        // An existing panel gets the new content in place, so it is added to the layout only once.
        if (mNoMatchesMemo != null) {
            mNoMatchesMemo.refreshContent(directionJson);
            return;
        }

        mNoMatchesMemo = new NataliTaliMemo(getActivity(), directionJson, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                // MAIL passes the typed address to AccountView.changeUserMail, together with a
                // Runnable that calls registerToSearch.
                if (tag.equalsIgnoreCase("MAIL")) {
                    String textFromTextField = mNoMatchesMemo.getTextFromTextField("MAIL");


                    AccountView.changeUserMail(getActivity(), ((MainActivity)getActivity()).getCloudUploader(), textFromTextField,new Runnable() {

                        @Override
                        public void run() {
                            registerToSearch();
                        }
                    }, null);

                }

                if (tag.equalsIgnoreCase("REGISTER")) {
                    registerToSearch();
                }
            }
        });

        // The panel sits below the divider and the grid is laid out below the panel, so the panel
        // appears between the search bar and the results.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.divider);

        mNoMatchesMemo.setLayoutParams(params);
        mNoMatchesMemo.setId(android.R.id.empty);

        ((RelativeLayout.LayoutParams)mRecyclerView.getLayoutParams()).addRule(RelativeLayout.BELOW, mNoMatchesMemo.getId());

        // Inserted as the first child and hidden until a search ends with an empty list.
        mContentView.addView(mNoMatchesMemo, 0);
        mNoMatchesMemo.setVisibility(View.GONE);




    }

    /**
     * When the suggestions are showing, the first back press hides them and refocuses the grid
     * instead of leaving the screen.
     */
    @Override
    public boolean onBack() {
        if (mSuggestionsListView != null && mSuggestionsListView.getVisibility() == View.VISIBLE) {
            mSuggestionsListView.setVisibility(View.GONE);
            mRecyclerView.requestFocus();
            return true;
        }

        return super.onBack();
    }

    /**
     * Overrides the status bar color set in the constructor each time the screen appears, and
     * switches to light status bar icons.
     */
    @Override
    public void willAppear() {
        super.willAppear();
        setStatusBarColor(-263692);
        setLightStatusBar(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Not used
    }

    /**
     * Pager positions equal item indexes, so swiping in the pager keeps the grid scrolled to the
     * photo being viewed.
     */
    @Override
    public void onPageSelected(int position) {
        EventLogger.logEvent("DISCOVER_VIEW_PHOTO");

        ((StaggeredGridLayoutManager)mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position,0 );
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Not used
    }

    /**
     * A toolbar-less screen that shows a PublishAllForm, creating it on the first createView call
     * and reusing it afterwards.
     */
    private class PublishAllController extends Controller {

        public PublishAllController(@NonNull BaseActivity context) {
            super(context);
            setToolbarVisible(false);
        }

        PublishAllForm mForm;

        @Override
        @Nullable
        protected View createView() {
            final CloudUploader cloudUploader = ((MainActivity)getActivity()).getCloudUploader();
            if (mForm == null)
                mForm = new PublishAllForm(getActivity(), cloudUploader, this);

            return mForm;
        }

        @Override
        public void willAppear() {
            super.willAppear();
            setStatusBarColor(-48309);
            setLightStatusBar(false);
        }

    }

    /**
     * View types returned by getItemViewType and checked in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    /**
     * Shows the items of mItemList in order, plus one trailing footer row while a search is
     * loading.
     */
    public class DiscoverViewAdapter extends RecyclerView.Adapter<DiscoverPictureViewHolder> {

        /**
         * Two loaders: a thumbnail loader with a 200dp short axis and a 20 * 1024 * 1024 =
         * 20,971,520 cache size, and a second-thumbnail loader with a 240dp short axis and double
         * that cache size.
         */
        private final LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(getClass().getName());
        private final LocalBitmapLoader mHiResBitmapLoader = new LocalBitmapLoader(getClass().getName());
        private List<DiscoverItem> itemList;
        /**
         * A single ConstraintSet is reused by every bind; it is cloned from the cell's layout
         * before each use.
         */
        private ConstraintSet set = new ConstraintSet();


        private DiscoverViewAdapter(List<DiscoverItem> itemList) {
            this.itemList = itemList;
            mBitmapLoader.setShortAxisSize(UIUtils.dpToPxi(200, BaseActivity.getCurrentActivity()));
            mBitmapLoader.setCacheSize(20 * 1024 * 1024);

            mHiResBitmapLoader.setShortAxisSize(UIUtils.dpToPxi(240, BaseActivity.getCurrentActivity()));
            mHiResBitmapLoader.setCacheSize(40 * 1024 * 1024);
        }

        @NonNull
        @Override
        public DiscoverPictureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every view type first inflates the normal cell; the footer branch builds its own
            // view and ignores this one.
            View host = LayoutInflater.from(parent.getContext()).inflate(R.layout.discover_item, parent, false);
            host.setBackgroundColor(-2500135);
            DiscoverPictureViewHolder viewHolder = new DiscoverPictureViewHolder(host);

            // The header tile replaces the photo with a centered add icon sized to the icon's
            // height, hides the owner line, and opens the publishing form when tapped.
            if (viewType == TYPE_HEADER) {
                Drawable indicatorDrawable = IconFactory.getIconDrawable("Main/add_own_photo_main.svg", -48309);

                viewHolder.picture.setDrawable(indicatorDrawable);
                viewHolder.picture.setScaleType(UIUtils.ScaleType.Center);
                viewHolder.picture.getLayoutParams().height = indicatorDrawable.getIntrinsicHeight();
                viewHolder.picture.setBackground(null);

                ((ConstraintLayout.LayoutParams)viewHolder.picture.getLayoutParams()).topMargin =
                        (int)UIUtils.dpToPx(15.0f, parent.getContext());

                viewHolder.description.setText(StringsLocalizer.Localize("Submit your photos"));
                viewHolder.description.setStyle(StyleGuide.Style.B);
                viewHolder.description.setGravity(Gravity.CENTER);
                viewHolder.owner.setVisibility(View.INVISIBLE);

                View fillerView = viewHolder.constraintLayout.findViewById(R.id.filler);
                fillerView.setBackgroundColor(-263692);
                fillerView.setVisibility(View.VISIBLE);

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitPhotos();
                    }
                });
            } else {
                if (viewType == TYPE_FOOTER) {
                    FrameLayout framelayout = new FrameLayout(parent.getContext());
                    // Reuses the inflated cell's layout params with full span, so the spinner row
                    // covers both grid columns.
                    StaggeredGridLayoutManager.LayoutParams layoutParams =
                            (StaggeredGridLayoutManager.LayoutParams)viewHolder.itemView.getLayoutParams();
                    layoutParams.setFullSpan(true);

                    framelayout.setLayoutParams(layoutParams);

                    LoadingButterfly loadingButterfly = new LoadingButterfly(parent.getContext());
                    FrameLayout.LayoutParams frameLayoutParams =
                                            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,(int)(UIUtils.dpToPx(50f, parent.getContext())));

                    frameLayoutParams.gravity = Gravity.CENTER;
                    frameLayoutParams.bottomMargin = frameLayoutParams.topMargin = (int)(UIUtils.dpToPx(10f, parent.getContext()));
                    loadingButterfly.setLayoutParams(frameLayoutParams);
                    framelayout.addView(loadingButterfly);
                    return new DiscoverPictureViewHolder(framelayout);
                } else {
                    viewHolder.picture.setBrokenPhotoIndicator(IconFactory.getIconDrawable("Main/photo_main", -5131855));
                }
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull DiscoverPictureViewHolder holder, int position) {
            // The footer position has no item to bind, so it is skipped while loading.
            if (mIsLoading && (position == getItemCount() - 1)) {
                return;
            }
            onBindDiscoverPhotoViewHolder(holder, position);
        }


        private void onBindDiscoverPhotoViewHolder(final DiscoverPictureViewHolder holder, final int position) {

            final DiscoverItem item = itemList.get(position);
            holder.description.setText(item.getDescription());
            holder.owner.setText(item.getOwner());
            holder.url = item.getUrl();


            // "1:" + ratio is a width:height ratio, so a ratio of 1.5 gives "1:1.5" and a cell 1.5
            // times as tall as it is wide.
            set.clone(holder.constraintLayout);
            set.setDimensionRatio(holder.picture.getId(), "1:" + item.getRatio());
            set.applyTo(holder.constraintLayout);

            // A cached second thumbnail is used directly. Otherwise the small thumbnail is loaded,
            // and the callback draws it only if the holder is still bound to this item's url,
            // since holders are recycled.
            BitmapRef bitmapRef = mHiResBitmapLoader.get(item.getThumbUrl2());
            if (bitmapRef != null && bitmapRef.isValid()) {
                holder.picture.setBitmapRef(bitmapRef, false);
            } else {

                bitmapRef = mBitmapLoader.load(item.getThumbUrl(), new LocalBitmapLoader.OnBitmapLoaded() {
                    @Override
                    public void onBitmapLoaded(@NonNull String url, @NonNull BitmapRef bitmapRef) {
                        if (holder.url.equals(item.getUrl())) {
                            holder.picture.setBitmapRef(bitmapRef, false);
                        }

                        loadHiRes(item, holder);
                    }
                });
                // load can return a valid ref straight away, in which case the second thumbnail is
                // requested without waiting for the callback.
                if (bitmapRef != null && bitmapRef.isValid()) {
                    loadHiRes(item, holder);
                }
                holder.picture.setBitmapRef(bitmapRef, false);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the position captured at bind time to open the full-screen pager.
                    switchToFullScreen(holder.picture, position, mBitmapLoader);
                }
            });

        }

        /**
         * Requests the second thumbnail; it does nothing when the item has none, and it draws the
         * result only if the holder still shows this item and the bitmap is non-null.
         */
        private void loadHiRes(final DiscoverItem item, final DiscoverPictureViewHolder holder) {
            if (item.getThumbUrl2() == null) {
                return;
            }

            mHiResBitmapLoader.load(item.getThumbUrl2(), new LocalBitmapLoader.OnBitmapLoaded() {
                @Override
                public void onBitmapLoaded(@NonNull String url, @NonNull BitmapRef bitmapRef) {
                    if (holder.url.equals(item.getUrl())) {
                        if (!(bitmapRef.get() == null)) {
                            holder.picture.setBitmapRef(bitmapRef, false);
                        }
                    }
                }
            });
        }

        /**
         * While loading, the last position is the footer; for example, with 10 items the count is
         * 11 and position 10 is the footer.
         */
        @Override
        public int getItemViewType(int position) {
            if (mIsLoading && (position == getItemCount() - 1)) {
                return TYPE_FOOTER;
            }

            return TYPE_ITEM;
        }

        /**
         * An empty list yields 0 even while loading, so a first search into an empty list shows no
         * footer.
         */
        @Override
        public int getItemCount() {

            int footerCount = mIsLoading ? 1 : 0;

            return itemList != null && itemList.size() > 0 ? itemList.size() + footerCount : 0;
        }

    }


    private ViewGroup mContentView;
    private EditText mSearchBox;
    private RecyclerView mRecyclerView;
    private NataliTaliMemo mNoMatchesMemo;
    private ListView mSuggestionsListView;
    private View mLoadingView;

    /**
     * Shared with the grid adapter and the pager; it is changed only inside posted main-thread
     * runnables.
     */
    private List<DiscoverItem> mItemList = new ArrayList<>();
    private final Handler mMainThreadHandler;
    /**
     * True from the start of a search until it succeeds or fails; it also controls the footer row.
     */
    private boolean mIsLoading = false;
    /**
     * Token for the next page from the last response; null stops paging.
     */
    private String mCursor = null;
    /**
     * Term of the most recent request; it is used to drop duplicate first-page searches and stale
     * failures.
     */
    private String mPrevSearch = null;
    /**
     * Non-null only while the pager is on the stack.
     */
    private DiscoverPagerController mPagerController = null;

    /**
     * Searched automatically when the view is created.
     */
    private static final String DEFAULT_SEARCH = "Berlin";
    private static final String[] SEARCH_SUGGESTIONS = {"Family", "London", "Mother", "Army", "WWII", "1920", "1960", "School", "Mexico", "Paris"};
    /**
     * Template gradient for photo cells; each holder takes its own copy through the constant
     * state.
     */
    private static final GradientDrawable PHOTO_BACKGROUND = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0xFFD9D9D9, 0xFFB1B1B1});
}
