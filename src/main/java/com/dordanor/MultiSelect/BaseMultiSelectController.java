/*
 * Builds a screen that shows a list of AnnotatedQuad thumbnails in a grid under a toolbar and lets
 * the user select several of them. setQuads must run before createView, which builds the frame,
 * the grid, an optional bottom view and the toolbar, and hands the quad list to the adapter
 * returned by createAdapter. Selection state lives in the grid's selected-index set. Thumb clicks,
 * toggleSelectAll and the initial selection applied in willAppear all edit that set, refresh the
 * select-all icon and call onSelectionChanged so subclasses can react. ThumbView draws each cell's
 * checkbox, dimming overlay and optional counter label.
 */
package com.dordanor.MultiSelect;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.SimpleGridViewAdapter;
import com.dordanor.Controller;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 *          Semi abstract controller that exposes the grid view and provide a mech for MULTI selecting thumbs
 *          Basic functionality includes a toolbar and a thumbnail grid view
 *
 */
public class BaseMultiSelectController extends Controller {

    /**
     * Adapter built by createView through createAdapter and returned by getAdapter; null until the
     * view exists.
     */
    private SimpleGridViewAdapter mAdapter;
    /**
     * Title for the toolbar; setTitle before createView only stores it here, and createView
     * applies it.
     */
    private String mTitle = StringsLocalizer.Localize("SAVE PHOTOS"); // default
    private LinearLayout mContentLayout;
    private GridView mGridView;
    private Toolbar mToolbar;
    private DrawableView mSelectAllButton;
    /**
     * Set by setQuads and needed before createView, because the adapter is built from it and
     * select-all compares the selection count with its size.
     */
    private List<AnnotatedQuad> mQuads;
    private static final int TITLE_COLOR = Color.WHITE;
    /**
     * Positions to select when the screen next appears; willAppear copies them into the grid
     * selection, and the posted runnable nulls this field so they are applied once.
     */
    private Collection<Integer> mInitialSelection;

    public BaseMultiSelectController(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected View createView() {
        BaseActivity activity = getActivity();
        FrameLayout layout = new FrameLayout(activity);

        // add bottom padding for nav bar:
        layout.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));

        // center container:
        mContentLayout = new LinearLayout(activity);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The top margin is the toolbar height including the status bar, so content starts below
        // the toolbar, which is added later to the same frame and overlays the top.
        params.topMargin = Toolbar.heightForOrientation(Configuration.ORIENTATION_UNDEFINED, true, activity);
        mContentLayout.setLayoutParams(params);
        mContentLayout.setBackgroundColor(Color.WHITE);

        layout.addView(mContentLayout);

        // grid:
        mGridView = new GridView(activity);
        // Zero height with weight 1 makes the grid fill whatever vertical space the optional
        // bottom view leaves.
        mGridView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Built from mQuads, so setQuads must already have been called; subclasses swap in their
        // own adapter through createAdapter.
        SimpleGridViewAdapter adapter = mAdapter = createAdapter(mQuads);
        mGridView.setAdapter(adapter);
        mGridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mGridView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        mContentLayout.addView(mGridView);

        // Null in this class; a subclass returns a view to place under the grid inside the content
        // column.
        View bottomView = createBottomView();
        if (bottomView != null) {
            mContentLayout.addView(bottomView);
        }

        // toolbar:
        mToolbar = new Toolbar(activity);
        FrameLayout.LayoutParams toolbarLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toolbarLayoutParams.gravity = Gravity.TOP;
        mToolbar.setLayoutParams(toolbarLayoutParams);
        mToolbar.setDefaultPadding();
        mToolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
        setStatusBarColor(StyleGuide.COLOR.PRIMARY);
        mToolbar.setIncludeStatusBar(true);
        mToolbar.setTitle(mTitle, TITLE_COLOR);

        DrawableView closeButton = DrawableView.createCloseButton(activity, TITLE_COLOR);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });
        mToolbar.setLeftView(closeButton);
        // Added after the content layout, so the frame draws the toolbar on top of it.
        layout.addView(mToolbar);

        // select all icon button:
        if (isSelectAllEnabled()) {
            mSelectAllButton = new DrawableView(activity);
            // Runs only after mSelectAllButton is assigned, because updateSelectAllIcon writes the
            // icon into it; it also reads mGridView and mQuads, both set by now.
            updateSelectAllIcon();
            mSelectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelectAll();
                }
            });
            ObjectAnimator animator = mSelectAllButton.getAnimator();
            animator.setDuration(100);
            animator.setInterpolator(new DecelerateInterpolator());

            mToolbar.setRightView(mSelectAllButton);
            mToolbar.setTouchMargin(mSelectAllButton, new BaseLayout.TouchMargin(activity, 5));
        }
        return layout;
    }

    /**
     * Stores the title for a later createView and, once the toolbar exists, updates it directly.
     */
    public void setTitle(String title) {
        mTitle = title;
        if (mToolbar != null) {
            mToolbar.setTitle(title, TITLE_COLOR);
        }
    }

    @Override
    public void willAppear() {
        super.willAppear();
        mGridView.reload();

        // Runs only when a non-empty initial selection is pending; otherwise the grid keeps its
        // current selection.
        if (mInitialSelection != null && !mInitialSelection.isEmpty()) {
            Set<Integer> selectedIndexes = mGridView.getSelectedIndexes();
            // Clearing first makes the grid selection exactly the initial set, dropping any
            // earlier selection.
            selectedIndexes.clear();
            selectedIndexes.addAll(mInitialSelection);

            // Scroll to first selected item
            final int minSelected = Collections.min(mInitialSelection);
            Handler handler = new Handler();
            // Defers the scroll and the animated checkbox update to a later message on this
            // thread's looper instead of running them inside willAppear.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mGridView.scrollToPosition(minSelected, GridView.ScrollPosition.Center, false);
                    // Only thumbs on screen are animated here; others take their state from the
                    // selection set when the adapter binds them.
                    for (GridView.ItemView itemView : mGridView.getVisibleItemViews())
                    {
                        if (mInitialSelection.contains(itemView.getPosition()))
                        {
                            ((ThumbView)itemView).setSelected(true, true);
                        }
                    }

                    // Only set initial selection once
                    mInitialSelection = null;
                }
            });

            // Called synchronously, so subclasses and the select-all icon see the new selection
            // before the deferred scroll runs.
            onSelectionChanged();
            updateSelectAllIcon();
        }
    }

    /**
     * Selects every position unless all are already selected, in which case it clears the
     * selection; visible thumbs animate to the new state.
     */
    public void toggleSelectAll() {
        // make sure view is created:
        if (mGridView == null) {
            // The returned view is discarded; the call only fills mGridView and the other fields
            // so the selection set exists.
            createView();
        }
        Set<Integer> indexes = mGridView.getSelectedIndexes();
        // Example: with 4 quads and 1 selected, 1 != 4 so all of 0..3 are added; with 4 of 4
        // selected the set is cleared.
        boolean selected = indexes.size() != mQuads.size();

        if (selected) {
            for (int i = 0; i < mQuads.size(); i++)
                indexes.add(i);
        } else {
            indexes.clear();
        }
        updateSelectAllIcon();
        // Off-screen thumbs are not touched here; the adapter reads the selection set when it
        // binds them.
        for (GridView.ItemView itemView: mGridView.getVisibleItemViews()) {
            ((ThumbView)itemView).setSelected(selected, true);
        }
        onSelectionChanged();
    }

    /**
     * Returns early when select-all is disabled, because createView never creates mSelectAllButton
     * then.
     */
    private void updateSelectAllIcon() {
        if (!isSelectAllEnabled()) {
            return;
        }

        // The checked icon shows only when the counts match, e.g. 4 of 4 selected; with 3 of 4 the
        // plain icon shows.
        String selectAllSuffix = mGridView.getSelectedIndexes().size() == mQuads.size() ? "_selected" : "";
        IconFactory.IconDrawable icon = IconFactory.getIconDrawable("item/controllers/checkbox_select_all" + selectAllSuffix, Color.WHITE);
        mSelectAllButton.setDrawable(icon, true);
    }

    /**
     * Hook called from createView with the quad list; subclasses override it to supply an adapter
     * subclass.
     */
    protected SimpleGridViewAdapter<ThumbView> createAdapter(List<AnnotatedQuad> quads) {
        return new Adapter(quads);
    }

    protected View createBottomView() {
        return null;
    }

    /**
     * When false, createView adds no select-all button and updateSelectAllIcon does nothing.
     */
    protected boolean isSelectAllEnabled() { return true; }

    public GridView getGridView() {
        return mGridView;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public LinearLayout getContentLayout() {
        return mContentLayout;
    }

    /**
     * Returns the grid's live set, so editing it changes the selection without refreshing the icon
     * or calling onSelectionChanged; requires createView to have run.
     */
    public Set<Integer> getSelectedIndexes() {
        return mGridView.getSelectedIndexes();
    }

    public List<AnnotatedQuad> getQuads() {
        return mQuads;
    }

    /**
     * initialSelection holds positions in quads and may be null; call before createView so the
     * adapter gets this list.
     */
    public void setQuads(List<AnnotatedQuad> quads, @Nullable Collection<Integer> initialSelection) {
        mQuads = quads;
        mInitialSelection = initialSelection;
    }

    /**
     * Walks the quads in list order, so the result follows position, not selection order. Example:
     * indexes {3, 0} over five quads gives quad 0, then quad 3.
     */
    public List<AnnotatedQuad> getSelectedQuads() {
        Set<Integer> indexes = mGridView.getSelectedIndexes();
        List<AnnotatedQuad> quads = new ArrayList<>(indexes.size());
        for (int i = 0; i < mQuads.size(); i++)
        {
            if (indexes.contains(i))
                quads.add(mQuads.get(i));
        }
        return quads;
    }

    /**
     * Empty hook called after each selection change made by this class.
     */
    protected void onSelectionChanged() {}

    protected SimpleGridViewAdapter<ThumbView> getAdapter()
    {
        return mAdapter;
    }

    /**
     * Binds ThumbViews, copying each bound view's selection from the grid's set and attaching the
     * shared click listener, so recycled views show the right state.
     */
    protected class Adapter extends SimpleGridViewAdapter<ThumbView> {

        public Adapter(List<AnnotatedQuad> quads) {
            super(quads);
        }

        @Override
        public GridView.ItemView getItemView(GridView gridView, final int position, GridView.ItemView convertView, ViewGroup parent) {
            ThumbView view = (ThumbView) super.getItemView(gridView, position, convertView, parent);
            // The one-argument setSelected never animates, which fits rebinding a recycled view.
            view.setSelected(gridView.getSelectedIndexes().contains(position));
            view.setOnClickListener(mThumbClickListener);
            view.setClickable(true);
            return view;
        }

        @Override
        protected ThumbView newThumbView(ViewGroup parent) {
            return new ThumbView(parent.getContext());
        }
    }

    /**
     * Shared by all thumbs: flips the tapped thumb's state with animation and mirrors it into the
     * grid's selection set by the view's position.
     */
    private final View.OnClickListener mThumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ThumbView view = (ThumbView) v;
            boolean selected = !view.isSelected();
            view.setSelected(selected, true);
            int position = view.getPosition();
            if (selected) {
                mGridView.getSelectedIndexes().add(position);
            } else {
                // Set has no remove(int), so the position is boxed and removed as a value.
                mGridView.getSelectedIndexes().remove(position);
            }
            updateSelectAllIcon();
            onSelectionChanged();
        }
    };

    /**
     * Grid cell that adds a dimming overlay, a checkbox icon at the top right and an optional
     * number label at the top left.
     */
    public static class ThumbView extends GridView.ThumbView {

        private final DrawableView mSelectedView;
        private final View mOverlayView;
        /**
         * Own selection flag returned by isSelected; the setSelected overrides here never call the
         * View superclass method.
         */
        private boolean mSelected;
        /**
         * Null whenever no counter is shown.
         */
        private Label mCounterView;

        public ThumbView(Context context) {
            this(context, null);
        }

        public ThumbView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ThumbView(Context context, AttributeSet attrs, int defStyle) {
            this(context, attrs, defStyle, 0);
        }

        public ThumbView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);

            mOverlayView = new View(context);
            mOverlayView.setBackgroundColor(context.getResources().getColor(R.color.black_transparent));
            // Starts fully transparent; setSelected raises alpha to 1 for selected cells.
            mOverlayView.setAlpha(0.0f);
            addView(mOverlayView);

            mSelectedView = new DrawableView(context);
            mSelectedView.setDrawable(IconFactory.getIconDrawable("item/controllers/checkbox_off", Color.WHITE));
            mSelectedView.setFadeOut(true);
            ObjectAnimator animator = mSelectedView.getAnimator();
            animator.setDuration(150);
            animator.setInterpolator(new DecelerateInterpolator());
            addView(mSelectedView);

            setTouchIndicator(0);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            int width = getWidth();
            int height = getHeight();
            // All corner elements sit this 8 dp margin, converted to pixels, from the cell edges.
            int margin = UIUtils.dpToPxi(8,getContext());

            mSelectedView.layout(width - margin - mSelectedView.getMeasuredWidth(), margin,
                    width - margin, margin + mSelectedView.getMeasuredHeight());

            if (mCounterView != null) {
                mCounterView.layout(margin, margin,
                        margin + mCounterView.getMeasuredWidth(), margin + mCounterView.getMeasuredHeight());
            }

            // The overlay covers the whole cell; it was added before the checkbox and counter, so
            // it draws beneath them.
            mOverlayView.layout(0, 0, width, height);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            mSelectedView.measureToFit();

            // Measured exactly to the cell's own measured size so the dimming fills it.
            mOverlayView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        @Override
        public boolean isSelected() {
            return mSelected;
        }

        /**
         * Only hides or shows the checkbox; mSelected and the overlay are left unchanged.
         */
        public void setSelectionMode(boolean isOn) {
            if (isOn)
                mSelectedView.setVisibility(VISIBLE);
            else
                mSelectedView.setVisibility(GONE);
        }

        public void setSelected(boolean selected, boolean animate) {
            // Skipped when the state is unchanged, so repeated calls neither swap the icon nor
            // restart the fade.
            if (mSelected != selected) {
                mSelected = selected;
                String prefix = selected ? "checkbox_on" : "checkbox_off";
                String identifier = "item/controllers/" + prefix;

                mSelectedView.setDrawable(IconFactory.getIconDrawable(identifier, Color.WHITE), animate);
                if (animate) {
                    // The overlay fade reuses the checkbox animator's duration, 150 ms from the
                    // constructor, so both finish together.
                    mOverlayView.animate().alpha(selected ? 1.0f : 0.0f).setDuration(mSelectedView.getAnimator().getDuration()).setInterpolator(new DecelerateInterpolator());
                }
                else {
                    mOverlayView.setAlpha(selected ? 1.0f : 0.0f);
                }
            }
        }

        @Override
        public void setSelected(boolean selected) {
            setSelected(selected, false);
        }

        @Override
        public void showCounter(int num) {
            // A negative number, e.g. -1, removes any counter and brings the checkbox back.
            if (num < 0) {
                mSelectedView.setVisibility(VISIBLE);
                if(mCounterView != null) {
                    removeView(mCounterView);
                    mCounterView = null;
                }
                return;
            }

            IconFactory.IconDrawable d = IconFactory.getIconDrawable("item/counter_circle", false);
            mSelectedView.setVisibility(GONE);

            // Any old label is removed and replaced with a new one rather than reused.
            if (mCounterView != null) {
                removeView(mCounterView);
            }
            mCounterView = new Label(getContext());
            mCounterView.setLayoutParams(new ViewGroup.LayoutParams(200,200));
            mCounterView.setColor(Color.WHITE);
            mCounterView.setText(String.valueOf(num));
            mCounterView.setGravity(Gravity.CENTER);
            mCounterView.setBackground(d);

            addView(mCounterView);
            // Measured here with unspecified specs because onMeasure never measures the counter,
            // while onLayout positions it from its measured size.
            int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mCounterView.measure(widthSpec,heightSpec);
        }
    }
}
