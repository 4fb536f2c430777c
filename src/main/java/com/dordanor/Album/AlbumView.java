/*
 * Lays out an album screen with a collapsible header on top, a photo grid beneath it, a loading
 * frame covering the whole view, and one bottom bar. That bar is the selection action grid, the
 * confirm bar, or the default footer with Add, Share and Manage buttons. init wires the inflated
 * children and must run before use; it connects footer taps to the callbacks given through
 * setActionCallbacks. scrollHeader records how far the header is collapsed in mHeaderYScroll, and
 * onLayout reads that value to size the header and place the grid below it. Bottom bars move by
 * translationY, and each animator here calls requestLayout on every frame so onLayout repositions
 * the bars from their current translation.
 */
package com.dordanor.Album;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.GridView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

/**
 * Album content view: header, photo grid and bottom action bars
 */
public class AlbumView extends BaseLayout implements GridView.OnScrollListener {

    /**
     * Spacing between grid items in dp, converted to pixels on each layout pass.
     */
    private static final float GRID_PADDING = 3f;

    /**
     * Duration in ms of the selection bars sliding in or out, and also the delay before the footer
     * slides back up.
     */
    private static final int ACTION_ITEMS_ANIMATION_DURATION = 1200;

    /**
     * Footer slide duration in ms, also used as the start delay of the selection bars so they
     * begin moving once the footer has finished leaving.
     */
    private static final int SHORT_ANIMATION_DURATION = 500;


    /**
     * Header, grid, footer and loading frame are looked up by id in init; mButtonsView and
     * mConfirmBar are created on demand and stay null outside their selection modes.
     */
    private HeaderView mHeaderView;
    private GridView mGridView;
    private LinearLayout mFooterView;
    private ActionGridView mButtonsView;
    private ConfirmBar mConfirmBar;

    private FrameLayout mLoadingFrame;

    /**
     * Called from the footer click listeners without a null check, so it must be set before any
     * footer button can be tapped.
     */
    private HeaderView.ActionCallbacks mActionCallbacks;

    /**
     * Kept so onLayout can switch the footer back to this layered background after giving it a
     * flat color for a short album.
     */
    private LayerDrawable mFooterBg;

    /**
     * Pixels the header is collapsed by, kept by scrollHeader between 0 and the header's measured
     * height minus its minimum height.
     */
    private int mHeaderYScroll = 0;
    /**
     * Last state requested from showHideBottom, so a repeated request starts no new animation;
     * starts true because the bottom bar begins in place.
     */
    private boolean isBottomViewShown = true;


    public AlbumView(Context context) {
        this(context, null);
    }

    public AlbumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Children may draw outside their own bounds instead of being clipped to them.
        setClipChildren(false);
    }

    public void setActionCallbacks(HeaderView.ActionCallbacks actionCallbacks) {
        mActionCallbacks = actionCallbacks;
    }

    public void init() {
        // Needs the children with ids grid, loadingFrame, header and footer to exist already,
        // since each is cast and configured right away.
        Context context = getContext();

        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        mGridView = (GridView) findViewById(R.id.grid);
        mGridView.addOnScrollListener(this);
        mGridView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mGridView.setOverScrollMode(OVER_SCROLL_NEVER);

        mLoadingFrame = (FrameLayout) findViewById(R.id.loadingFrame);
        mLoadingFrame.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        mHeaderView = (HeaderView) findViewById(R.id.header);
        mFooterView = (LinearLayout) findViewById(R.id.footer);
        // In read-only mode the footer is hidden, so its Add, Share and Manage actions cannot be
        // tapped.
        if (Application.get().isReadOnly())
        {
            mFooterView.setVisibility(View.GONE);
        }

        // Footer background and Add, Share & Manage buttons
        mFooterBg = (LayerDrawable) context.getDrawable(R.drawable.action_grid_bg);
        if (mFooterBg != null) {
            // mutate gives this drawable its own state, so recoloring the rect layer does not
            // change other drawables loaded from the same resource.
            mFooterBg.mutate();
            GradientDrawable rect = (GradientDrawable) mFooterBg.findDrawableByLayerId(R.id.rect);
            rect.setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            mFooterView.setBackground(mFooterBg);
        }

        // Only Add passes a lock key, so only it can show a lock badge; Share and Manage pass null
        // and log an event before calling back.
        initFooterAction((ViewGroup) mFooterView.findViewById(R.id.add), "menu/add_scan", StringsLocalizer.localize("Add"), new OnClickListener() {
            @Override
            public void onClick(View view) {
                mActionCallbacks.onTakePhoto();
            }
        }, AccountView.LockType.ADD_ALBUM);

        initFooterAction((ViewGroup) mFooterView.findViewById(R.id.share), "menu/share", StringsLocalizer.localize("Share"), new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("ALBUM_SHARE_TAP");
                mActionCallbacks.onSharePhotos();
            }
        }, null);

        initFooterAction((ViewGroup) mFooterView.findViewById(R.id.manage), "menu/manage", StringsLocalizer.localize("Manage"), new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("ALBUM_MANAGE_TAP");
                mActionCallbacks.onSelectPhotos(true);
            }
        }, null);

        UIUtils.applyRectOutlineProvider(this);
    }

    /**
     * Shows the button's badge as a white circle with a lock icon when AccountView.checkLocks
     * reports a lock for the key, and hides it otherwise; called on setup and again from
     * refreshLocks.
     */
    private void refreshActionLocks(ViewGroup actionButton, AccountView.LockType lockKeyToCheck) {
        ImageView badge = (ImageView) actionButton.findViewById(R.id.badge);
        if (AccountView.checkLocks(lockKeyToCheck, actionButton.getContext())) {
            // Construct a ShapeDrawable
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.getPaint().setColor(0xFFFFFFFF);
            badge.setBackground(circle);

            // Set lock
            Drawable iconDrawable = IconFactory.getIconDrawable("action/lock_circle_menu");
            badge.setImageDrawable(iconDrawable);

            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * Styles one footer button: a ripple background built from album_footer_btn_bg, a white icon
     * with 15 dp padding, a square size from album_action_btn_height, the title and click
     * listener, and finally its lock badge.
     */
    private void initFooterAction(ViewGroup actionButton, String iconName, String title, OnClickListener onClickListener, AccountView.LockType lockKeyToCheck) {
        ImageView icon = (ImageView) actionButton.findViewById(R.id.icon);
        Drawable btnBg = getContext().getDrawable(R.drawable.album_footer_btn_bg);
        icon.setBackground(UIUtils.createRippleBackground((GradientDrawable) btnBg));

        Drawable iconDrawable = IconFactory.getIconDrawable(iconName, 0xFFFFFFFF);
        icon.setImageDrawable(iconDrawable);

        int iconPadding = UIUtils.dpToPxi(15, getContext());
        icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

        // getDimension returns pixels as a float, truncated here; the size is written into the
        // icon's existing layout params.
        int buttonSize = (int) getResources().getDimension(R.dimen.album_action_btn_height);
        icon.getLayoutParams().height = buttonSize;
        icon.getLayoutParams().width = buttonSize;

        Label titleLabel = (Label) actionButton.findViewById(R.id.text);
        titleLabel.setText(title);

        actionButton.setOnClickListener(onClickListener);

        refreshActionLocks(actionButton, lockKeyToCheck);
    }

    /**
     * Re-checks lock state after it may have changed: the Add badge, the selection bar if one is
     * shown, and then the grid contents through reload.
     */
    public void refreshLocks() {
        // Refresh the 'add' button
        refreshActionLocks((ViewGroup) mFooterView.findViewById(R.id.add), AccountView.LockType.ADD_ALBUM);

        // Refresh the selection menu if we have one
        if (mButtonsView != null) {
            mButtonsView.refresh();
        }

        // Refresh the grid
        getGridView().reload();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The base measure fixes this view's size first; each child is then measured against that
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Grid and loading frame fill the whole view, while header, footer and action grid take
        // the full width and whatever height they need.
        mGridView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        mHeaderView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        mFooterView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        mLoadingFrame.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        if (mButtonsView != null) {
            mButtonsView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if (mConfirmBar != null) {
            // The confirm bar always gets exactly bottom_bar_height, the same height
            // setConfirmModeSelection measured it with.
            int height_ = (int) getContext().getResources().getDimension(R.dimen.bottom_bar_height);

            mConfirmBar.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height_, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Stacks the header at the top, the grid under it down to the active bottom bar, and every
     * bottom bar above the navigation bar, each shifted by its own translationY.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;
        int height = b - t;

        // Navigation bar offset
        BaseActivity activity = (BaseActivity) getContext();
        int navBarHeight = UIUtils.getNavBarHeight(activity);

        // Header height shrinks by mHeaderYScroll but never below its minimum. Example: max 300,
        // min 100, scroll 250 gives 50, raised to 100.
        int maxHeight = mHeaderView.getMaxHeight() - mHeaderYScroll;
        int hMin = mHeaderView.getMinHeight();
        mHeaderView.layout(0, 0, width, Math.max(maxHeight, hMin));

        // Chooses the active bar with the same priority as showHideBottom: action grid, then
        // confirm bar, then footer. Its measured height is used, so the grid's bottom does not
        // follow the bar while it slides.
        int actionBarHeight = 0;
        if (mButtonsView != null) {
            actionBarHeight = mButtonsView.getMeasuredHeight();
        } else if (mConfirmBar != null) {
            actionBarHeight = mConfirmBar.getMeasuredHeight();
        } else {
            actionBarHeight  = mFooterView.getMeasuredHeight();
        }
        // Example: height 1920, bar 200, nav bar 100 gives a grid ending at 1720 - 100 = 1620.
        mGridView.layout(0, mHeaderView.getBottom(), width, height - actionBarHeight - navBarHeight);

        Context c = getContext();
        // 14 dp padding on the left, right and bottom of the grid, reapplied on every layout pass.
        int gridLeftPadding = UIUtils.dpToPxi(14, c);
        mGridView.setItemPadding(UIUtils.dpToPxi(GRID_PADDING, c));
        mGridView.setPadding(gridLeftPadding, 0, gridLeftPadding, gridLeftPadding);

        mLoadingFrame.layout(0, 0, width, height);
        mLoadingFrame.requestLayout();

        if (mFooterView != null) {
            int footerViewTop = height - mFooterView.getMeasuredHeight() - navBarHeight;

            // Remove the footer gradient for a short album
            if (mGridView.getContentHeight() <= mGridView.getBottom()-mGridView.getTop() && !mGridView.canScrollVertically(1)) {
                mFooterView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            } else {
                mFooterView.setBackground(mFooterBg);
            }

            // Translation moves both edges. Example: height 1920, nav bar 100, footer 150 tall
            // with translationY 150 gives top 1670 + 150 = 1820 and bottom 1970.
            mFooterView.layout(0, (int)(footerViewTop + mFooterView.getTranslationY()), width, (int)(height - navBarHeight + mFooterView.getTranslationY()));
        }

        if (mButtonsView != null) {
            int top = (height - mButtonsView.getMeasuredHeight() - navBarHeight);
            mButtonsView.layout(0, (int)(top + mButtonsView.getTranslationY()), width, (int)(height - navBarHeight + mButtonsView.getTranslationY()));
        }

        if (mConfirmBar != null) {
            int top = (height - mConfirmBar.getMeasuredHeight() - navBarHeight);
            mConfirmBar.layout(0, (int)(top + mConfirmBar.getTranslationY()), width, (int)(height - navBarHeight + mConfirmBar.getTranslationY()));
        }
    }

    /**
     * The grid scrolls to the same position before this view does.
     */
    @Override
    public void scrollTo(int scrollX, int scrollY) {
        if (mGridView != null) {
            mGridView.scrollTo(scrollX, scrollY);
        }

        super.scrollTo(scrollX, scrollY);
    }

    public HeaderView getHeaderView() {
        return mHeaderView;
    }

    public GridView getGridView() {
        return mGridView;
    }

    public ActionGridView getActionGridView() {
        return mButtonsView;
    }

    /**
     * Switches between grid and loading frame; the grid becomes INVISIBLE rather than GONE while
     * the loading frame is shown.
     */
    public void showLoadingView(boolean show) {
        if (show) {
            mGridView.setVisibility(INVISIBLE);
            mLoadingFrame.setVisibility(VISIBLE);
        } else {
            mGridView.setVisibility(VISIBLE);
            mLoadingFrame.setVisibility(GONE);
        }
    }

    // GridView.OnScrollListener

    @Override
    public void onScroll(GridView gridView, int x, int y, int oldx, int oldy) {
        // Every grid scroll triggers a new layout, because the footer background depends on the
        // grid's scroll state, and slides the bottom bar away until endScroll.
        requestLayout();
        showHideBottom(false);
    }

    /**
     * Collapses or expands the header by the given scroll delta.
     *
     * @param dy scroll delta
     * @return the part of dy the header did not consume
     */
    @Override
    public int scrollHeader(int dy) {
        // Example: maxDy 200, mHeaderYScroll 180, dy 50 gives 230, clamped to 200, returning 30;
        // from 20 with dy -40 the scroll becomes 0 and -20 is returned.
        int remain = 0;

        if (dy == 0) {
            return 0;
        }

        // A hidden header consumes none of the delta, so all of dy is handed back.
        if (mHeaderView.getVisibility() == GONE) {
            return dy;
        }

        // Any header movement also slides the bottom bar out of the way.
        showHideBottom(false);

        int hMax = mHeaderView.getMeasuredHeight();
        int hMin = mHeaderView.getMinHeight();

        int maxDy = hMax - hMin;

        mHeaderYScroll += dy;

        if (mHeaderYScroll < 0) {
            remain = mHeaderYScroll;
            mHeaderYScroll = 0;
        }

        if (mHeaderYScroll > maxDy) {
            remain = mHeaderYScroll - maxDy;
            mHeaderYScroll = maxDy;
        }

        requestLayout();

        return remain;
    }

    /**
     * Brings the bottom bar back once scrolling has finished.
     */
    @Override
    public void endScroll() {
        showHideBottom(true);
    }

    /**
     * Slides the active bar down by its current height or back to 0 over 400 ms, with a relayout
     * on every frame and at the end. setListener replaces any listener set earlier on the view's
     * property animator.
     */
    private void showHideBottom(final boolean show) {
        if (isBottomViewShown == show) {
            return;
        }

        isBottomViewShown = show;

        // Same priority as in onLayout, so the bar that is hidden is the one the grid is laid out
        // against.
        final View bottomView = mButtonsView != null ? mButtonsView : (mConfirmBar != null ? mConfirmBar : mFooterView);
        if (bottomView != null) {
            if (show) {
                bottomView.animate().
                        setDuration(400).
                        translationY(0).
                        setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                requestLayout();
                            }
                        }).
                        setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                requestLayout();
                            }
                        }).
                        start();
            } else {
                bottomView.animate().
                        setDuration(400).
                        translationY(bottomView.getHeight()).
                        setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                requestLayout();
                            }
                        }).
                        setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                requestLayout();
                            }
                        }).
                        start();
            }
        }
    }

    /**
     * Returns whatever the header answers, or false when there is no header.
     */
    public boolean onBackPressed() {
        return mHeaderView != null ?  mHeaderView.onBackPressed() : false;
    }

    /*
     * Selection Mode
     */
    public void setConfirmModeSelection(ConfirmBar.ConfirmActionProvider provider) {
        // The footer slides down over 500 ms. A new confirm bar replaces any earlier one, starts
        // one bar height below its slot, and bounces up over 1200 ms after a 500 ms delay.
        animateFooter(false);

        if (mConfirmBar != null) {
            removeView(mConfirmBar);
        }

        mConfirmBar = new ConfirmBar(getContext());
        // Measured here with the current width so its height is known before the first layout and
        // can serve as the starting translation.
        mConfirmBar.measure(
                MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) getContext().getResources().getDimension(R.dimen.bottom_bar_height), MeasureSpec.EXACTLY));
        mConfirmBar.setTranslationY(mConfirmBar.getMeasuredHeight());
        mConfirmBar.setProvider(provider);
        addView(mConfirmBar);

        // Starts the bar with a count of zero selected items.
        mConfirmBar.update(0);

        ObjectAnimator animator = ObjectAnimator.ofFloat(mConfirmBar, "translationY", mConfirmBar.getMeasuredHeight(), 0);
        animator.setDuration(ACTION_ITEMS_ANIMATION_DURATION);
        animator.setInterpolator(new UIUtils.DordanorBounceInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                requestLayout();
            }
        });
        animator.setStartDelay(SHORT_ANIMATION_DURATION);
        animator.start();
    }

    /**
     * Entering selection mode works like setConfirmModeSelection, but with an action grid built
     * from the provider's buttons and measured at its own height.
     */
    public void onSelectPhotos(boolean selectMode, ActionGridView.PhotoSelector provider) {
        if (selectMode) {
            animateFooter(false);

            if (mButtonsView != null) {
                removeView(mButtonsView);
            }

            mButtonsView = ActionGridView.createActionGridView(getContext(), provider);
            mButtonsView.setActionItems(provider.buildActionButtons());
            mButtonsView.measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mButtonsView.setTranslationY(mButtonsView.getMeasuredHeight());
            addView(mButtonsView);

            ObjectAnimator animator = ObjectAnimator.ofFloat(mButtonsView, "translationY", mButtonsView.getMeasuredHeight(), 0);
            animator.setDuration(ACTION_ITEMS_ANIMATION_DURATION);
            animator.setInterpolator(new UIUtils.DordanorBounceInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    requestLayout();
                }
            });
            animator.setStartDelay(SHORT_ANIMATION_DURATION);
            animator.start();
        } else {
            // Footer return waits 1200 ms and takes 500 ms; the bars start after 500 ms and take
            // 1200 ms, so all of them finish at 1700 ms.
            animateFooter(true);

            // Captured in a local so the end listener removes this bar even if mButtonsView has
            // been replaced by then.
            final ActionGridView buttonsView = mButtonsView;
            if (buttonsView != null) {
                ObjectAnimator animator1 = ObjectAnimator.ofFloat(buttonsView, "translationY", 0, buttonsView.getMeasuredHeight());
                animator1.setDuration(ACTION_ITEMS_ANIMATION_DURATION);
                animator1.setInterpolator(new LinearInterpolator());
                animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        requestLayout();
                    }
                });
                animator1.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeView(buttonsView);
                        // Cleared only when the field still holds this bar, so a bar created by a
                        // later selectMode call survives the earlier exit animation.
                        if (buttonsView.equals(mButtonsView)) {
                            mButtonsView = null;
                        }
                    }
                });
                animator1.setStartDelay(SHORT_ANIMATION_DURATION);
                animator1.start();
            }

            final ConfirmBar confirmBar = mConfirmBar;
            if (confirmBar != null) {
                ObjectAnimator animator2 = ObjectAnimator.ofFloat(confirmBar, "translationY", 0, confirmBar.getMeasuredHeight());
                animator2.setDuration(ACTION_ITEMS_ANIMATION_DURATION);
                animator2.setInterpolator(new LinearInterpolator());
                animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        requestLayout();
                    }
                });
                animator2.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeView(confirmBar);
                        // Same check as for the action grid, so a newer confirm bar stays
                        // referenced.
                        if (confirmBar.equals(mConfirmBar)) {
                            mConfirmBar = null;
                        }
                    }
                });
                animator2.setStartDelay(SHORT_ANIMATION_DURATION);
                animator2.start();
            }
        }
    }

    /**
     * Moves the footer from its current translation to 0 or to its measured height over 500 ms;
     * showing it waits 1200 ms so the selection bars can leave first.
     */
    private void animateFooter(boolean showFooter) {
        final LinearLayout footer = mFooterView;

        if (footer == null) {
            return;
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(footer, "translationY", showFooter ? 0 : footer.getMeasuredHeight());
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(SHORT_ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                requestLayout();
            }
        });

        if (showFooter) {
            animator.setStartDelay(ACTION_ITEMS_ANIMATION_DURATION);
        }

        animator.start();
    }

    /**
     * Forwards the count to whichever selection bars currently exist; with neither present nothing
     * happens.
     */
    public void setNumberOfSelectedItems(int numSelectedItems) {
        if (mButtonsView != null) {
            mButtonsView.setNumberOfSelectedItems(numSelectedItems);
        }

        if (mConfirmBar != null) {
            mConfirmBar.update(numSelectedItems);
        }
    }
}
