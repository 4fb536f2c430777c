/*
 * Exercises the running MainActivity's ControllerStack, whose root is the My Albums screen after a
 * fresh install. Screens are pushed with a fade transition, and the main looper is idled after
 * each change so transitions finish before the stack is inspected. The tests cover the calls the
 * stack refuses, popTo, popping a screen that has no view, and the navigation observers told of
 * each pop.
 */
package com.dordanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.dordanor.TestApp.idle;

import android.view.View;

import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.Utilities.Promise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen stack of the running app (My Albums at its root): its checks and its navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerStackTest {

    private MainActivity mActivity;
    private ControllerStack mStack;

    @Before
    public void startAtMyAlbums() throws Exception {
        TestApp.freshInstall(false);
        mActivity = TestApp.start();
        // Holds only My Albums at this point.
        mStack = mActivity.getControllerStack();
    }

    private Controller screen() {
        return new Controller(mActivity) {
            @Override
            protected View createView() {
                // A bare View is enough for the stack to attach and transition.
                return new View(getActivity());
            }
        };
    }

    private Controller push() {
        Controller controller = screen();
        mStack.push(controller, ControllerStack.fadeTransition());
        // Lets the fade run, so the pushed screen is on top when this returns.
        idle();
        return controller;
    }

    @Test
    public void theStackNeverEmptiesNorHoldsAScreenTwice() {
        // Popping zero screens and popping to index -1 return failed promises rather than
        // throwing.
        assertTrue(mStack.popN(0).isFailure());
        assertTrue(mStack.popTo(-1).isFailure());
        try {
            // Inserting a screen that is already on the stack throws.
            mStack.insert(0, mStack.getTopController(), null);
            fail();
        } catch (RuntimeException expected) {
        }

        // Back at the root pops nothing: My Albums stays on top and the activity finishes instead.
        mActivity.onBackPressed();
        idle();
        assertTrue(mStack.getTopController() instanceof MyAlbumsController);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void popToAScreenLeavesItOnTop() {
        Controller first = push();
        Controller second = push();

        // Popping to the top screen changes nothing, so the root plus two pushed screens still
        // makes 3.
        mStack.popTo(second);
        idle();
        assertSame(second, mStack.getTopController());
        assertEquals(3, mStack.size());

        // Popping to first removes only second.
        mStack.popTo(first);
        idle();
        assertSame(first, mStack.getTopController());
        assertEquals(2, mStack.size());
    }

    @Test
    public void aScreenWithoutAViewPopsLikeAnyOther() {
        Controller root = mStack.getTopController();
        // The anonymous subclass has no createView override, and it is pushed with a null
        // transition.
        mStack.push(new Controller(mActivity) {}, null);
        idle();

        Promise popped = mStack.pop();
        idle();
        assertTrue(popped.isFinished());
        assertSame(root, mStack.getTopController());
        // The root's view is attached again after the viewless screen leaves.
        assertNotNull(root.getView().getParent());
    }

    @Test
    public void observersSeeTheScreensThatLeaveAndTakeTheirPlace() {
        final List<String> pops = new ArrayList<>();
        Controller root = mStack.getTopController();
        final Controller first = push();
        push();
        final Controller replacement = screen();
        mStack.addNavigationObserver(new ControllerStack.SimpleNavigationObserve() {
            @Override
            public void afterPop(Controller exiting, Controller entering, ControllerStack.Transition transition) {
                // Labels any controller not named here as ?, so an unexpected pop shows up in the
                // string.
                pops.add((exiting == first ? "first" : exiting == replacement ? "replacement" : "?")
                        + " -> " + (entering == replacement ? "replacement" : entering == root ? "root" : "?"));
            }
        });

        // Root, first and second are on the stack. The observer must hear first leave with
        // replacement entering, then replacement leave with root entering.
        mStack.replaceRange(1, 2, replacement, null);
        mStack.remove(1);

        // Checked with no idle(), so both calls must report their pops before returning.
        assertEquals("[first -> replacement, replacement -> root]", pops.toString());
    }
}
