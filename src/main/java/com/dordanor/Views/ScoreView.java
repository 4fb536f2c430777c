/*
 * Shows a formatted score followed by an icon in a horizontal row. The row sits on a mutated copy
 * of a rounded-rectangle drawable tinted with translucent black. init builds the label and icon
 * view once, and setScore and setDrawalbe later update them in place.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.base.R;

import java.text.NumberFormat;
import java.util.Objects;

public class ScoreView extends LinearLayout {

    private Label mLabel;
    private DrawableView mDrawable;

    public ScoreView(Context context) {
        this(context, null);
    }

    public ScoreView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScoreView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        GradientDrawable drawable = (GradientDrawable) getContext().getDrawable(R.drawable.rounded_rectangle);
        // mutate() keeps the color change from reaching other users of the shared resource.
        // requireNonNull fails immediately if the resource resolves to null.
        drawable = (GradientDrawable) Objects.requireNonNull(drawable).mutate();
        drawable.setColor(0x32000000);
        setBackground(drawable);

        int padding = UIUtils.dpToPxi(6, getContext());
        // Left padding is 7dp and the other three sides are 6dp.
        setPadding(UIUtils.dpToPxi(7, getContext()), padding, padding, padding);

        mLabel = new Label(getContext());
        mLabel.setStyle(StyleGuide.Style.BS);
        mLabel.setColor(0xffffffff);
        // The right padding leaves a 5dp gap between the text and the icon.
        mLabel.setPadding(0, 0, UIUtils.dpToPxi(5,getContext()), 0);
        // The label starts with getScore's fixed value of 15000.
        setScore(getScore());
        addView(mLabel);

        mDrawable = new DrawableView(getContext());
        setDrawalbe("Gamification/star_game");
        addView(mDrawable);
    }

    public void setDrawalbe(String name) {
        IconFactory.IconDrawable drawable = IconFactory.getIconDrawable(name);
        mDrawable.setDrawable(drawable);
        invalidate();
    }

    public void setScore(int score) {
        // Uses the default locale's grouping, so 15000 shows as "15,000" in English locales.
        String score_s = NumberFormat.getIntegerInstance().format(score);
        mLabel.setText(score_s);
    }

    private int getScore() {
        return 15000;
    }
}
