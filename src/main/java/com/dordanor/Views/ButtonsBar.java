/*
 * Builds a bottom toolbar as a horizontal LinearLayout 56dp tall. Its background is a single white
 * top line inset 14dp at each end. Each button is a white icon wrapped in its own equally weighted
 * FrameLayout cell. addButtonToToolbar returns the icon view so the caller can attach its own
 * handlers.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dordanor.Utilities.IconFactory;

public class ButtonsBar extends LinearLayout {
    public void removeAllToolbarButtons() {
        // Walks backwards so that removing a child does not shift the indexes still to be visited.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            removeView(getChildAt(i));
        }
    }

    public ButtonsBar(Context context, int bottomMargin) {
        super(context);

        LayoutParams layoutParams = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                     UIUtils.dpToPxi(56.0f, context));
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.setMargins(0, 0, 0, bottomMargin);

        setLayoutParams(layoutParams);

        BorderDrawable borderDrawable = BorderDrawable.create(context,
                Color.TRANSPARENT,
                Color.WHITE,
                BorderDrawable.BORDER_TOP);

        // The line is 1 px, not scaled by density; the 14dp insets keep it off both ends.
        borderDrawable.setBorderWidth(1);
        int inset = UIUtils.dpToPxi(14.0f, context);

        borderDrawable.inset(inset, 0, inset, 0);

        setBackground(borderDrawable);
    }

    public View addButtonToToolbar(String icon) {
        return addButtonToToolbar(icon, false);
    }

    public View addButtonToToolbar(String icon, boolean locked) {
        DrawableView iconView = DrawableView.createWithIcon(getContext(), icon, Color.WHITE);

        // The cast requires createWithIcon to yield an IconFactory.IconDrawable, or it throws
        // ClassCastException. The main icon is centred and the lock is pinned top-left with
        // negative 17dp and 7dp margins. Both are combined in a CompositeDrawable that replaces
        // the view's drawable.
        if (locked) {
            ((IconFactory.IconDrawable)iconView.getDrawable()).setScaleType(UIUtils.ScaleType.Center);
            IconFactory.IconDrawable lock = IconFactory.getIconDrawable("action/lock_album_small", StyleGuide.COLOR.PRIMARY);
            lock.setScaleType(UIUtils.ScaleType.TopLeft);
            CompositeDrawable compositeDrawable = new CompositeDrawable(iconView.getDrawable(), lock);
            compositeDrawable.marginsForDrawable(lock).set(-UIUtils.dpToPxi(17.0f, getContext()),
                                                           -UIUtils.dpToPxi(7.0f, getContext()));
            iconView.setDrawable(compositeDrawable);
        }

        int barHeight = UIUtils.dpToPxi(56.0f, getContext());

        FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(
                                                           FrameLayout.LayoutParams.MATCH_PARENT,
                                                           barHeight, Gravity.CENTER);
        iconView.setLayoutParams(iconLayoutParams);

        iconView.setBackground(StyleGuide.createTouchIndicator(false));

        FrameLayout layout = new FrameLayout(getContext());
        // Weight 1 on every cell splits the leftover width evenly between the buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layout.setLayoutParams(params);
        layout.addView(iconView);
        addView(layout);

        return iconView;
    }
}
