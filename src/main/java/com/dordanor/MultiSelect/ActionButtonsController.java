package com.dordanor.MultiSelect;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.UIUtils;

/**
 * A selection screen with the photo action grid anchored at the bottom. Subclasses build the
 * scrolling selection view and the actions; the grid acts on what getSelectedPhotos returns.
 */
public abstract class ActionButtonsController extends Controller implements ActionGridView.PhotoSelector {

    private static final int BUTTONS_ANIMATION_DURATION = 400;

    protected ActionGridView mButtonsView;
    private ViewGroup mSelectionView;
    private boolean mButtonsShown = true;

    public ActionButtonsController(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected View createView() {
        BaseActivity activity = getActivity();
        FrameLayout backdrop = new FrameLayout(activity);
        // The grid stays above the navigation bar, as in the other multi-select screens.
        backdrop.setPadding(0, 0, 0, UIUtils.getNavBarHeight(activity));

        // The selection view comes first: the grid reads the selection when it is created, and the
        // actions may need the grid itself (Share turns it into the share list).
        mSelectionView = createSelectionView(backdrop);
        mButtonsView = ActionGridView.createActionGridView(activity, this);
        mButtonsView.setActionItems(buildActionButtons());
        // The grid reports its size changes before it is laid out the first time, so its layout
        // changes are followed as well, once the layout pass is over (a padding set during it
        // would leave the selection view waiting for a layout that never comes).
        mButtonsView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom - top != oldBottom - oldTop) {
                    v.post(() -> onGridSizeChanged());
                }
            }
        });
        backdrop.addView(mButtonsView);

        onSelectionChanged();
        return backdrop;
    }

    /**
     * Adds the selection screen to backdrop and returns the view that scrolls under the action
     * grid, whose bottom padding then follows the grid's height.
     */
    protected abstract ViewGroup createSelectionView(ViewGroup backdrop);

    /**
     * Slides the action grid in or out below the bottom edge. Repeated calls with the same value
     * start no new animation.
     */
    protected void showButtons(boolean show) {
        if (mButtonsView == null || mButtonsShown == show) {
            return;
        }
        mButtonsShown = show;
        mButtonsView.animate()
                .setDuration(BUTTONS_ANIMATION_DURATION)
                .translationY(show ? 0 : mButtonsView.getHeight())
                .start();
    }

    /**
     * The grid changes height when the actions change (More, share mode), so the selection view
     * keeps that much room below its last row.
     */
    @Override
    public void onGridSizeChanged() {
        if (mSelectionView == null || mButtonsView == null) {
            return;
        }
        mSelectionView.setClipToPadding(false);
        mSelectionView.setPadding(mSelectionView.getPaddingLeft(), mSelectionView.getPaddingTop(),
                mSelectionView.getPaddingRight(), mButtonsView.getHeight());
    }
}
