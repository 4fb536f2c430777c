/*
 * Abstract base for side-menu pages. A subclass supplies the title view, the memo JSON and the
 * action listener. onCreateView builds a FrameLayout holding a NataliTaliMemo from the JSON and
 * listener. onStart reports the title and back/close state to the host callbacks and scrolls the
 * memo to the top. openFragment pushes another page onto the back stack with slide animations.
 */
package com.dordanor.SideMenu;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

public abstract class SideMenuBaseFragment extends Fragment {

    /**
     * Set once in the constructor. onStart checks it for null, but the scroll listener and
     * subclasses call it without a check.
     */
    protected final SideMenuCallbacks mCallback;
    /**
     * Created in onCreateView, so onStart and subclasses may use it only after the view exists.
     */
    protected NataliTaliMemo mMemo;

    public interface SideMenuCallbacks {
        void updateToolbar(final View titleLabel, boolean overrideCloseButton);
        void onVerticalScroll(int scrollY);
        void dismiss();

    }

    protected abstract View getTitleView();
    protected abstract String getMemoJson();
    protected abstract NataliTaliMemo.OnActionListener getMemoActionListener();

    /**
     * The default of false makes every page ask for a back icon. A page at the root overrides this
     * to get the close icon.
     */
    protected boolean isTopFragment() {
        return false;
    }

    protected Label getDefaultTitleLabel(String title) {
        Label titleLabel = new Label(getActivity());
        titleLabel.setStyle(StyleGuide.Style.ITEM);
        titleLabel.setColor(StyleGuide.COLOR.PRIMARY);
        titleLabel.setText(StringsLocalizer.localize(title));

        return titleLabel;
    }

    //****************************************************************************************
    // Fragment Lifecycle
    //****************************************************************************************

    public SideMenuBaseFragment(SideMenuCallbacks callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Activity activity = getActivity();

        FrameLayout relativeLayout = new FrameLayout(activity);
        relativeLayout.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        // getMemoJson and getMemoActionListener are called here, during view creation, so
        // subclasses must be able to build them while attached to an activity.
        mMemo = new NataliTaliMemo(activity, getMemoJson(), getMemoActionListener());

        int memoPadding = (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin);
        mMemo.setScrollViewHorzPadding(memoPadding);
        relativeLayout.addView(mMemo);

        // The scroll listener exists only on API 23 and later. On older devices the toolbar
        // elevation never changes with scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMemo.setOnScrollListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    mCallback.onVerticalScroll(scrollY);
                }
            });
        }

        return relativeLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mCallback != null) {
            // The negated isTopFragment value is passed as the second argument, which the host
            // treats as "show back icon".
            mCallback.updateToolbar(getTitleView(), !isTopFragment());
        }

        // Runs on every start, so a page revealed by popping the back stack is scrolled back to
        // the top.
        mMemo.scrollToTop();
    }

    //****************************************************************************************
    // Misc
    //****************************************************************************************

    protected void openFragment(Fragment fragment) {
        // Uses the manager that holds this page, so the new page replaces it in the same
        // fragment_container.
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        // The new page enters from the right while the old one leaves to the left. Popping
        // reverses both.
        ft.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
        ft.replace(R.id.fragment_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }
}
