/*
 * Adds a confirm bar to the base multi-select grid that shows how many photos are selected and,
 * when tapped, reports the selected quads to a ConfirmationHandler. The bar's texts come from
 * three configurable strings that the provider reads on each request, and onSelectionChanged keeps
 * the bar's count in step with the grid's selection.
 */
package com.dordanor.MultiSelect;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.UIUtils;

import java.util.List;
import java.util.Set;

public class MultiSelectController extends BaseMultiSelectController {

    private ConfirmBar mConfirmBar;
    private ConfirmationHandler mConfirmationHandler;
    /**
     * Text for the confirm button when getConfirmText gets a count of 1 or less.
     */
    private String mConfirmationTitleSingular = StringsLocalizer.Localize("Save 1 photo"); // default
    /**
     * Format string filled with the count through String.format, so it must accept one integer
     * argument.
     */
    private String mConfirmationTitle = StringsLocalizer.Localize("Save %d photos"); // default
    private String mEmptySelectionTitle = StringsLocalizer.Localize("0 photos selected"); // default

    public MultiSelectController(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected View createView() {
        FrameLayout v = (FrameLayout) super.createView();
        if (v == null) {
            return null;
        }

        BaseActivity activity = getActivity();
        // An 80 dp bar height, reused below as the grid's extra padding.
        int bottomBarHeight = UIUtils.dpToPxi(80, activity);

        // confirmation bar:
        mConfirmBar = new ConfirmBar(activity);
        FrameLayout.LayoutParams confirmBarLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomBarHeight);
        confirmBarLayoutParams.gravity = Gravity.BOTTOM;
        mConfirmBar.setLayoutParams(confirmBarLayoutParams);
        v.addView(mConfirmBar);

        View.OnClickListener saveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notify completion
                if (mConfirmationHandler != null) {
                    // Reports the selection in position order; the screen stays open, unlike the
                    // drag-and-drop variant.
                    mConfirmationHandler.onSelectionConfirmed(getSelectedQuads());
                }
            }
        };
        ConfirmBar.MinMaxConfirmActionProvider provider = new ConfirmBar.MinMaxConfirmActionProvider(saveListener, 0)
        {

            @Override
            public String getEmptyText(int selected) {
                return mEmptySelectionTitle;
            }

            @Override
            public String getConfirmText(int selected) {
                // Example: 3 selected gives "Save 3 photos" from the default format; 1 selected
                // returns the singular text.
                if (selected > 1) {
                    return String.format(mConfirmationTitle, selected);
                }

                return mConfirmationTitleSingular;
            }
        };
        mConfirmBar.setProvider(provider);

        // The bar overlays the frame's bottom, so the grid gets matching extra padding.
        getGridView().setExtraPadding(bottomBarHeight);
        UIUtils.bounceAnimationFromBottom(mConfirmBar, bottomBarHeight, 750);

        return v;
    }

    @Override
    protected void onSelectionChanged() {

        Set<Integer> selectedIndexes = getSelectedIndexes();

        // Needs mConfirmBar from createView; it replaces the base class's empty hook.
        mConfirmBar.update(selectedIndexes.size());
    }

    public String getConfirmationTitle() {
        return mConfirmationTitle;
    }

    /**
     * Takes effect the next time the bar asks the provider for text, since the provider reads this
     * field on each call.
     */
    public void setConfirmationTitle(String confirmationTitle) {
        mConfirmationTitle = confirmationTitle;
    }

    public String getEmptySelectionTitle() {
        return mEmptySelectionTitle;
    }

    public void setEmptySelectionTitle(String emptySelectionTitle) {
        mEmptySelectionTitle = emptySelectionTitle;
    }

    public String getConfirmationTitleSingular() {
        return mConfirmationTitleSingular;
    }

    public void setConfirmationTitleSingular(String confirmationTitleSingular) {
        mConfirmationTitleSingular = confirmationTitleSingular;
    }

    public ConfirmationHandler getConfirmationHandler() {
        return mConfirmationHandler;
    }

    public void setConfirmationHandler(ConfirmationHandler confirmationHandler) {
        mConfirmationHandler = confirmationHandler;
    }

    public interface ConfirmationHandler {

        void onSelectionConfirmed(List<AnnotatedQuad> quads);
    }
}
