/*
 * Dialog fragment that hosts the side menu. It holds a toolbar with a close/back button and a
 * child fragment container that starts with SideMenuMainFragment. It implements the page
 * callbacks, so child pages can set the toolbar title, the left icon and the elevation. Back pops
 * the child back stack one page at a time and dismisses the dialog only when that stack is empty.
 */
package com.dordanor.SideMenu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.base.R;

public class SideMenuActivity extends DordanorDialogFragment
        implements SideMenuBaseFragment.SideMenuCallbacks {

    public static final String TAG_SIDEMENU = "SideMenu";

    private Toolbar mToolbar;

    //****************************************************************************************
    // Dialog Lifecycle
    //****************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.side_menu, container, false);

        // The left button starts as a close button. Its click always goes through onBack, so it
        // acts as back whenever a page has been pushed.
        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
        DrawableView drawable = DrawableView.createCloseButton(inflater.getContext(), StyleGuide.COLOR.TITLE);
        drawable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBack();
            }
        });
        drawable.setFadeOut(true);
        mToolbar.setElevation(0);
        mToolbar.setLeftView(drawable);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // The main page is added without a back stack entry, so it is the bottom page. Pages
        // opened with openFragment are pushed above it and popped by onBack.
        ft.add(R.id.fragment_container, new SideMenuMainFragment(this));
        ft.commit();

        return v;
    }

    @Override
    protected boolean onBack() {
        if (this.getChildFragmentManager().getBackStackEntryCount() > 0)
            this.getChildFragmentManager().popBackStack();
        else
            dismiss();
        // Always reports the back press as handled, whether it popped a page or dismissed the
        // dialog.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    //****************************************************************************************
    // SideMenuBaseFragment.SideMenuCallbacks implementation
    //****************************************************************************************

    @Override
    public void updateToolbar(final View titleLabel, boolean isBack) {
        // Fades the title and icon change inside the toolbar instead of swapping them instantly.
        TransitionManager.beginDelayedTransition(mToolbar, new Fade());

        mToolbar.setCenterView(titleLabel);

        // isBack picks the back arrow for a nested page and the close icon for the top page. The
        // cast relies on the left view being the DrawableView set in onCreateView.
        IconFactory.IconDrawable icon = IconFactory.getIconDrawable(isBack ? "navigation/back" : "item/controllers/close", StyleGuide.COLOR.TITLE);
        ((DrawableView)mToolbar.getLeftView()).setDrawable(icon, true);
    }

    @Override
    public void onVerticalScroll(int scrollY) {
        // The toolbar is flat only at scroll position 0. Any scroll gives it elevation 20 to
        // separate it from the content.
        mToolbar.setElevation(scrollY == 0 ? 0 : 20);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
