/*
 * Shows one card at a time from a JSON array of card descriptions and animates to the next card on
 * request. The constructor builds a Card per array element through setCards, adds a Skip label
 * that calls nextCard when there are at least two cards, then shows the first card through
 * updateView. Each later switch animates the old card out, the new one in and the background color
 * between their colors, and removes the old view when the animation ends. The height is fixed to
 * the tallest card at the measured width, so switching cards never changes the layout height.
 */
package com.dordanor.Views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class CardsPagerView extends FrameLayout {
    /**
     * Stays null when the view is constructed without cards; nothing is shown then and measuring
     * yields height 0.
     */
    private List<Card> mCards;
    private int mCurrentCardIndex;
    private final Card.OnCardActionListener mOnCardActionListener;
    /**
     * Card whose view is on screen; null until the first updateView, which uses that null to skip
     * the animation.
     */
    private Card mCurCard;

    private Label nextBtn;

    public CardsPagerView(Context context) {
        this(context, null, null);
    }

    public CardsPagerView(Context context, final JSONArray cards, Card.OnCardActionListener listener) {
        super(context);

        // Assigned before setCards runs, because setCards hands this listener to every Card it
        // creates.
        mOnCardActionListener = listener;

        setCards(cards);

        // A single card has nothing to skip to, so the label is only added for two or more cards
        // and stays null otherwise.
        if (cards != null && cards.length() > 1) {
            nextBtn = new Label(context);
            nextBtn.setColor(Color.WHITE);
            nextBtn.setStyle(StyleGuide.Style.REGULAR);
            nextBtn.setText(StringsLocalizer.localize("Skip"));
            int padding = (int) UIUtils.dpToPx(10, getContext());
            nextBtn.setPadding(padding, padding, padding, padding);
            nextBtn.setBackground(UIUtils.createRippleBackground(context.getDrawable(R.drawable.light_ripple), false));

            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // Right-to-left languages pin the label to the bottom-left corner with a left margin;
            // otherwise it sits in the bottom end corner with an end margin.
            if (StyleGuide.isRTLLanguage()) {
                layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                layoutParams.leftMargin = padding;
            } else {
                layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
                ((MarginLayoutParams)layoutParams).setMarginEnd(padding);
            }

            layoutParams.bottomMargin = padding;

            nextBtn.setLayoutParams(layoutParams);
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextCard();
                }
            });

            addView(nextBtn);
        }

        mCurrentCardIndex = 0;
        updateView();
    }

    public void setEditorText(String cardTag, String text)
    {
        if (this.mCards == null)
            return;
        for (Card tmpCard: this.mCards)
        {
            if (tmpCard.getTag().equalsIgnoreCase(cardTag))
            {
                tmpCard.setEditorText(text);
            }
        }

    }

    public String getEditorText(String cardTag)
    {
        if (this.mCards == null)
            return null;
        for (Card tmpCard: this.mCards)
        {
            if (tmpCard.getTag().equalsIgnoreCase(cardTag))
            {
                return tmpCard.getEditorText();
            }
        }

        return null;
    }

    /**
     * Wraps around: with three cards, index 2 becomes 3, and 3 % 3 gives 0, the first card.
     */
    public void nextCard() {
        mCurrentCardIndex++;
        if (mCurrentCardIndex >= mCards.size())
            mCurrentCardIndex %= mCards.size();
        updateView();
    }

    /**
     * Replaces the list with one Card per element; a null array keeps the current list, and the
     * shown card is not refreshed here.
     */
    public void setCards(final JSONArray newCards) {
        if (newCards == null)
            return;
        int n = newCards.length();
        mCards = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            mCards.add(new Card(getContext(), newCards.optJSONObject(i), mOnCardActionListener));
        }
    }

    /**
     * Height of the tallest card laid out at the given width.
     */
    private int calculateHeight(int width) {
        int h = 0;
        if (mCards == null)
            return h;
        for (Card card : mCards)
            h = Math.max(h, card.calculateHeight(width));
        return h;
    }

    private void updateView() {
        if (mCards == null || mCards.size() == 0)
            return;
        final Card card = mCards.get(mCurrentCardIndex);
        // Inserted at child index 0 so it draws beneath the Skip label, which stays on top.
        addView(card.getView(), 0);
        if (mCurCard == null) {
            mCurCard = card;
            setBackgroundColor(card.getBackgroundColor());
            invalidate();
            requestLayout();
        } else {
            // The label is disabled for the whole transition and re-enabled when it ends.
            if (nextBtn != null)
                nextBtn.setEnabled(false);
            card.setAnimationPhase(1);
            card.getView().setVisibility(INVISIBLE);
            AnimatorSet set = new AnimatorSet();
            List<Animator> anims = new LinkedList<>();
            anims.add(mCurCard.animateOut());
            anims.add(card.animateIn());
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The outgoing view is removed only after it has animated out, and the
                    // incoming card becomes current.
                    if (mCurCard != null)
                        removeView(mCurCard.getView());
                    mCurCard = card;
                    if (nextBtn != null)
                        nextBtn.setEnabled(true);
                    invalidate();
                    requestLayout();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Drives setBackgroundColor through the backgroundColor property, with ArgbEvaluator
            // blending each color channel from the old card's color to the new one.
            anims.add(ObjectAnimator.ofObject(this, "backgroundColor",
                    new ArgbEvaluator(), mCurCard.getBackgroundColor(), card.getBackgroundColor()));
            // All three animators run together for 300 ms.
            set.setDuration(300);
            set.playTogether(anims);
            set.start();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = calculateHeight(width);
        // The parent's height spec is replaced by an exact height, so every card gets the same
        // height whatever the parent offers.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
