/*
 * Shows the album's photos in a multi-select grid with a bar of share actions docked at the bottom
 * of the frame. createView builds the inherited grid layout, adds the bar and sets its
 * selected-item count, and each later selection change refreshes that count. The first willAppear
 * bounces the bar in from below and pads the grid by the bar's height. The getShareProvider hook
 * feeds the bar's mode, its count and the action items it builds, and it returns null here.
 */
package com.dordanor.MultiSelect;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.UIUtils;

import java.util.List;

public class ShareSelectionController extends BaseMultiSelectController implements ActionGridView.PhotoSelector {

    private final Album mAlbum;
    protected ActionGridView mButtonsView;
    private boolean mAlreadyAppeared;

    public ShareSelectionController(BaseActivity activity, Album album) {
        super(activity);

        mAlbum = album;

        setTitle(StringsLocalizer.Localize("Share photos"));
    }

    @Override
    protected View createView() {

        BaseMainActivity activity = (BaseMainActivity) getActivity();

        final FrameLayout layout = (FrameLayout) super.createView();

        // A null base layout is returned as is, so no action bar is created in that case.
        if (layout == null) {
            return null;
        }

        mButtonsView = ActionGridView.createActionGridView(activity, this);
        mButtonsView.setShareMode(activity, getShareProvider(), false ,false);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        mButtonsView.setLayoutParams(params);
        // Called here so the bar shows the count of any selection that already exists before the
        // bar is attached.
        onSelectionChanged();
        layout.addView(mButtonsView);
        layout.requestLayout();
        getGridView().requestLayout();

        return layout;
    }

    @Override
    public void willAppear() {
        super.willAppear();

        // The flag limits the bounce and the extra padding to the first appearance, so returning
        // to this screen does not replay the animation or reapply the padding.
        if (mAlreadyAppeared) {
            return;
        }

        mAlreadyAppeared = true;
        // Start animation
        UIUtils.bounceAnimationFromBottom(mButtonsView, mButtonsView.getMeasuredHeight(),
                getShareGridAnimationDelay());
        // The bar overlays the grid's bottom edge, so the grid gets extra padding equal to the
        // bar's measured height to let its last row scroll clear of it.
        getGridView().setExtraPadding(mButtonsView.getMeasuredHeight());
    }

    protected long getShareGridAnimationDelay() {
        return 750;
    }

    protected ShareUtils.ShareProvider getShareProvider() {
        return null;
    }

    @Override
    public List<AnnotatedQuad> getSelectedPhotos() {
        return getSelectedQuads();
    }

    @Override
    public void onSelectionChanged() {
        mButtonsView.setNumberOfSelectedItems(getShareProvider(),
                getSelectedIndexes().size());
    }

    @Override
    public void onDelete(List<AnnotatedQuad> quads) {
        // Nothing to do
    }

    @Override
    public void reload() {
        // Nothing to do
    }

    @Override
    public List<ActionGridView.ActionItem> buildActionButtons() {
        return ShareUtils.createShareActionItems((BaseMainActivity) getActivity(), null,
                getShareProvider(), false , false);
    }

    @Override
    public void onGridSizeChanged() {
        // Nothing to do
    }
}
