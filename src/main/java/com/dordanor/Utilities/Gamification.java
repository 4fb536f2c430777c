/*
 * Plays a reward effect over a controller's view. A score label in a white circle flies from an
 * anchor view to a target point while shrinking, and the confetti methods build one tinted icon
 * drawable for each entry in a fixed list of asset names. animateScore adds a full-size
 * AbsoluteLayout overlay to the parent's view group, places the label in it at the anchor's
 * position, and moves the label along a curved path. The overlay is removed from the parent's view
 * when the animation ends. showAll runs the confetti step and then the score animation, using the
 * same anchor and parent.
 */
package com.dordanor.Utilities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.Controller;
import com.dordanor.Views.AbsoluteLayout;
import com.dordanor.Views.ColorCircleDrawable;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

public class Gamification {

    private static final int CONFETTI_COLOR_1 = -78748;
    private static final int CONFETTI_COLOR_2 = -1002957;
    private static final int CONFETTI_COLOR_3 = -244400;
    private static final int CONFETTI_COLOR_4 = -7546144;
    private static final int CONFETTI_COLOR_5 = -7776111;
    /**
     * Side of the score label's layout params, in dp; it is converted to pixels before use.
     */
    private static final int SCORE_LABEL_SIZE = 100;
    /**
     * Length of the flight to the target point, in milliseconds.
     */
    private static final int ANIMATION_DURATION = 2000;

    /**
     * Label scale when the flight starts; the update listener moves it toward destScale.
     */
    private static final int START_SCALE = 2;


    /**
     * Only static methods are offered, so no instances are made.
     */
    private Gamification() {
    }

    public static void showConfetti(View anchor) {
        // The parent is only passed on to showConfettiWithAsset, so null is accepted on this path.
        showConfetti(anchor, (ViewGroup)null);
    }

    public static void showConfetti(View anchor, Controller parent) {
        // The cast assumes the controller's view is a ViewGroup.
        ViewGroup view = (ViewGroup)parent.getView();
        showConfetti(anchor, view);
    }

    /**
     * One drawable is requested per asset and colour pair, and the full-circle asset is requested
     * twice with different colours.
     */
    public static void showConfetti(View anchor, ViewGroup parent) {

        showConfettiWithAsset(anchor, parent, "gamificationline_game",
                CONFETTI_COLOR_1);
        showConfettiWithAsset(anchor, parent, "gamificationfull_circle_game",
                CONFETTI_COLOR_2);
        showConfettiWithAsset(anchor, parent, "gamificationfull_circle_game",
                CONFETTI_COLOR_4);
        showConfettiWithAsset(anchor, parent, "gamificationhalf_circle_game",
                CONFETTI_COLOR_3);
        showConfettiWithAsset(anchor, parent, "gamificationline_circle_game",
                CONFETTI_COLOR_4);
        showConfettiWithAsset(anchor, parent, "gamificationpluse_game",
                CONFETTI_COLOR_5);
    }

    private static void showConfettiWithAsset(View anchor, ViewGroup parent,
                                              String assetName, int color) {
        // Uses the one-colour IconFactory overload, which loads the SVG icon and tints it with the
        // given colour.
        IconFactory.getIconDrawable(assetName, color);
    }

    public static void animateScore(View anchor, final Controller parent, int x, int y, int score) {
        animateScore(anchor, parent, x, y, score, 1);
    }

    /**
     * x and y are the destination in the parent view's coordinate space, the same space the anchor
     * position is converted into below. destSize is the label's width in pixels at the end, so the
     * default of 1 shrinks it to about one pixel wide.
     */
    public static void animateScore(View anchor, final Controller parent,
                                    final int x, final int y, int score, final int destSize) {

        Context context = anchor.getContext();
        ViewGroup view = (ViewGroup)parent.getView();
        final Label l = new Label(context);
        l.setSingleLine(true);
        l.setBackground(new ColorCircleDrawable(Color.WHITE));

        l.setGravity(Gravity.CENTER);
        int padding = (int) UIUtils.dpToPx(10, context);
        l.setPadding(padding, padding, padding, padding);

        // Positive scores get a plus sign, while zero shows as 0 and negatives keep their own
        // minus sign: 5 gives "+5" and -3 gives "-3".
        l.setText((score>0 ? "+" : "") + String.valueOf(score));
        l.setStyle(StyleGuide.Style.H);

        l.setScaleX(START_SCALE);
        l.setScaleY(START_SCALE);

        final int anchorLocation[] = new int[2];
        // These window coordinates are converted to positions inside the overlay frame.
        anchor.getLocationInWindow(anchorLocation);
        final int viewLocation[] = new int[2];
        view.getLocationInWindow(viewLocation);
        // Example: an anchor at window position (300, 900) and a parent at (0, 100) give the
        // overlay position (300, 800).
        anchorLocation[0] -= viewLocation[0];
        anchorLocation[1] -= viewLocation[1];
        final AbsoluteLayout frame = new AbsoluteLayout(context);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The overlay fills the parent so the label can travel anywhere over it, and it is the one
        // view removed at the end.
        view.addView(frame);

        frame.addView(l);
        int size = (int) UIUtils.dpToPx(SCORE_LABEL_SIZE, context);
        l.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        // Zero measure specs are UNSPECIFIED, so the label reports the size it wants, and that
        // size sets both its frame and the end scale.
        l.measure(0, 0);
        frame.setFrame(l, anchorLocation[0], anchorLocation[1],
                anchorLocation[0] + l.getMeasuredWidth(), anchorLocation[1] + l.getMeasuredHeight());

        // Float division: a label 200 px wide with destSize 40 ends at scale 0.2.
        final float destScale = (float) destSize / l.getMeasuredWidth();
        final int deltaY = Math.abs(anchorLocation[1] - y);
        Path path = new Path();
        path.moveTo(anchorLocation[0], anchorLocation[1]);
        // Both control points sit in the anchor's column on the target row, so the label first
        // heads toward row y and then bends sideways to x.
        path.cubicTo(anchorLocation[0], y, anchorLocation[0], y, x, y);

        // Drives the label's x and y properties together along the path.
        ValueAnimator animator = ObjectAnimator.ofFloat(l, "x", "y", path);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator(0.9f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // d is vertical progress, 0 at the anchor row and 1 at row y, or the elapsed
                // fraction when there is no vertical travel. The scale moves linearly with it
                // from START_SCALE to destScale.
                float d = deltaY == 0 ? animation.getAnimatedFraction()
                        : (float) - (l.getY() - anchorLocation[1]) / deltaY;
                // abs lets the same formula work when the target is below the anchor. Example:
                // anchor row 800 and y 200 give deltaY 600. With the label at y 500, d is 0.5, and
                // with destScale 0.5 the scale is 2 - 1.5 * 0.5 = 1.25.
                d = Math.abs(d);
                l.setScaleX(START_SCALE - (START_SCALE - destScale) * d);
                l.setScaleY(START_SCALE - (START_SCALE - destScale) * d);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup view = (ViewGroup) parent.getView();
                // Removing the overlay also removes the label it holds.
                view.removeView(frame);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    public static void showAll(View anchor, final Controller parent,
                               int x, int y, int score, final int destSize) {
        // Confetti runs first, then the score animation starts from the same anchor.
        showConfetti(anchor, parent);
        animateScore(anchor, parent, x, y, score, destSize);
    }
}
