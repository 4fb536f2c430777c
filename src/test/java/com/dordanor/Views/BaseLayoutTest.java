/*
 * Checks three behaviours of the app's custom views, each built on a bare Activity rather than
 * MainActivity. An AbsoluteLayout must report a child's transform animation only while it runs,
 * and leave the child at the animation's end value. A Toolbar item must take a tap a few dp past
 * its right edge but not one farther out. A long Toolbar title must be ellipsized. Where layout
 * matters, the views are set as the content and the main looper is drained before anything is
 * measured or asserted.
 */
package com.dordanor.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordanor.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseLayoutTest {

    @Before
    public void freshInstall() throws Exception {
        TestApp.freshInstall(false);
    }

    @Test
    public void anAnimationIsFoundOnlyWhileItRuns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AbsoluteLayout layout = new AbsoluteLayout(activity);
        View child = new View(activity);
        layout.addView(child);

        // An animation that is made but not yet started is not returned, so only start() makes
        // getTransformAnimation find it.
        ObjectAnimator animation = layout.transformAnimation(child, 0, -50, 1, 1, 1);
        assertNull(layout.getTransformAnimation(child));
        animation.start();
        assertSame(animation, layout.getTransformAnimation(child));

        // One second of the looper's clock runs the animation to its end. After that it is no
        // longer found, and the child keeps the translationY of -50 it ended on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(layout.getTransformAnimation(child));
        assertEquals(-50, child.getTranslationY(), 0);
    }

    @Test
    public void aTouchInAToolbarItemsMarginClicksItButOneFartherOutDoesNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Toolbar toolbar = new Toolbar(activity);
        View item = new View(activity);
        item.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        final List<View> clicks = new ArrayList<>();
        item.setOnClickListener(clicks::add);
        toolbar.setLeftView(item);
        activity.setContentView(toolbar);
        shadowOf(Looper.getMainLooper()).idle();

        // Both taps are made at the item's vertical middle, so only the distance past its right
        // edge changes. A tap 5 dp out must click the item and one 9 dp out must not, which puts
        // the edge of the touch margin between them.
        int y = (item.getTop() + item.getBottom()) / 2;
        tap(toolbar, item.getRight() + UIUtils.dpToPxi(5, activity), y);
        assertEquals(1, clicks.size());
        tap(toolbar, item.getRight() + UIUtils.dpToPxi(9, activity), y);
        assertEquals(1, clicks.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLongTitleIsEllipsizedInTheRoomTheToolbarsItemLeaves() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Toolbar toolbar = new Toolbar(activity);
        View item = new View(activity);
        item.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        toolbar.setLeftView(item);
        toolbar.setTitle("A summer by the lake with the whole family and the dogs, 1985", Color.BLACK);
        activity.setContentView(toolbar);
        shadowOf(Looper.getMainLooper()).idle();

        // A count above zero means the first line lost characters to the ellipsis. The cast relies
        // on the toolbar's center view being a TextView once a title is set.
        assertTrue(((TextView) toolbar.getCenterView()).getLayout().getEllipsisCount(0) > 0);
    }

    /**
     * The down and up events go through the given view's dispatchTouchEvent, so its own touch
     * handling decides which child gets the tap. The up comes 50 ms after the down, a plain tap.
     * Idling afterwards runs the click that View posts on the up event, so the listener has run
     * before the caller counts clicks.
     */
    private static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
