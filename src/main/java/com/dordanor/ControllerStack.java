/*
 * Keeps a stack of controller entries whose views share one container layout, and drives every
 * push, replace, pop and removal through the controllers' lifecycle hooks and the registered
 * navigation observers. Pushes and replaces go through addController, which attaches the new view,
 * pushes the entry at once, runs the transition's animateIn and then posts a completion step that
 * fires the after-hooks, removes the old view and finishes the returned promise. Pop takes the top
 * entry off immediately, runs animateOut with the given or stored transition and finishes in a
 * posted step that detaches the leaving view. The bulk operations change entries without any
 * animation. The backing ProtectedStack throws whenever a removal leaves it empty, so the removal
 * paths here check for more than one entry first.
 */
package com.dordanor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.Promise;
import com.dordanor.Views.AbsoluteLayout;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public class ControllerStack {
	/**
	 * Entries are ordered bottom to top, so index 0 is the root and peek() is the visible
	 * controller.
	 */
	private final Stack<Entry> mControllersStack = new ProtectedStack<>();
	/**
	 * A set, so an observer added twice is notified once; the order in which observers are called
	 * is not defined.
	 */
	private final Set<NavigationObserver> mNavigationObservers = new HashSet<NavigationObserver>();
	private final AbsoluteLayout mContainerView;
	/**
	 * Set by pop just after the top entry is taken off and reset before pop returns, so it is
	 * non-null only while code called synchronously from pop runs, such as beforePop observers,
	 * willDisappear and the start of animateOut.
	 */
	private Controller mPopingController;

	public ControllerStack ( AbsoluteLayout containerView )
	{
		mContainerView = containerView;
	}

	public Controller getPopingController() {
		return mPopingController;
	}

	/**
	 * Base transition that completes at once; Entry falls back to it for a null transition and pop
	 * uses it for a view-less controller. Any override must eventually call onComplete, since the
	 * completion step that re-enables interaction and finishes the promise runs only from there.
	 */
	public static class Transition {
		public void animateIn ( View prevView , View newView , TransitionCallbacks callbacks )
		{
			callbacks.onComplete();
		}

		public void animateOut ( View prevView , View newView , TransitionCallbacks callbacks )
		{
			callbacks.onComplete();
		}
	}

	/**
	 * No-op observer, so a subclass overrides only the hooks it needs.
	 */
	public static class SimpleNavigationObserve implements NavigationObserver {
		@Override
		public void afterPush(Controller exiting, Controller entering, Transition transision) {

		}
		@Override
		public void beforePush(Controller exiting, Controller entering, Transition transision) {

		}
		@Override
		public void afterPop(Controller exiting, Controller entering, Transition transision) {

		}
		@Override
		public void beforePop(Controller exiting, Controller entering, Transition transision) {

		}
	}

	/**
	 * One alpha animator from 0 to 1 over 300 ms, built with a null target; ValueTransition sets
	 * the target to the view being animated each time. Going out, the inherited animateOut
	 * reverses it, fading 1 to 0. This subclass is the only one shown that allows setStartDelay.
	 */
	public static ValueTransition fadeTransition (  )
	{
		ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(null, "alpha", 0.0f, 1.0f);
		alphaAnimator.setDuration(300);
		alphaAnimator.setInterpolator(new DecelerateInterpolator());

		return new ValueTransition(alphaAnimator ) {
			@Override
			public void animateIn(View prevView, View newView, TransitionCallbacks callbacks) {
				// Alpha is zeroed before starting so the view does not show at full opacity before
				// the animator's first frame or during a start delay.
				newView.setAlpha(0);
				super.animateIn(prevView, newView, callbacks);
			}

			@Override
			public void animateOut(View prevView, View newView, TransitionCallbacks callbacks) {
				super.animateOut(prevView, newView, callbacks);
			}

			@Override
			public boolean supportsStartDelay() {
				return true;
			}
		};
	}

	/**
	 * Horizontal slide using the width of prevView's parent, so prevView must be non-null and
	 * attached. With a width of 1080, animateIn moves the new view from 1080 to 0 while the old
	 * one moves from 0 to -1080; animateOut does the mirror, the revealed view from -1080 to 0 and
	 * the leaving one from 0 to 1080. No duration or interpolator is set, so the animators'
	 * defaults apply.
	 */
	public static Transition wizardScreenTransition (   )
	{
		return new Transition() {
			@Override
			public void animateIn(View prevView, View newView, final TransitionCallbacks callbacks) {
				float width = (( View ) prevView.getParent()).getWidth();
				ObjectAnimator newTranslate = ObjectAnimator.ofFloat (newView, "translationX", width, 0);
				ObjectAnimator oldTranslate = ObjectAnimator.ofFloat (prevView, "translationX", 0 , -width);
				
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(newTranslate, oldTranslate);
				animatorSet.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						callbacks.onComplete();
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						callbacks.onComplete();
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
				animatorSet.start();
			}

			@Override
			public void animateOut(View prevView, View newView, final TransitionCallbacks callbacks) {
				float width = (( View ) prevView.getParent()).getWidth();
				// When called from pop, prevView is the view being revealed and newView is the one
				// leaving.
				ObjectAnimator oldTranslate = ObjectAnimator.ofFloat (prevView, "translationX", -width, 0);
				ObjectAnimator newTranslate = ObjectAnimator.ofFloat (newView, "translationX", 0, width);
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(oldTranslate, newTranslate);
				animatorSet.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						callbacks.onComplete();
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						callbacks.onComplete();
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
				animatorSet.start();
			}
		};
	}

	/**
	 * Not static because the slide distance reads mContainerView's height. For a container 2000 px
	 * tall the offset is 2000 * 0.1 = 200 px: animateIn fades the new view in while it rises from
	 * 200 to 0, animateOut fades the leaving view out while it drops from 0 to 200.
	 */
	public Transition fadeSlideBottomTransition (   )
	{
		return new Transition() {
			private static final float SLIDE_FACTOR = 0.1f;
			private static final long DURATION = 250;
			@Override
			public void animateIn(View prevView, View newView, final TransitionCallbacks callbacks) {

				ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(newView, "alpha", 0.0f, 1.0f);
				alphaAnimator.setStartDelay(20);

				// The alpha animator waits 20 ms before applying its start value, so the view is
				// made transparent here to keep it from showing during that delay.
				newView.setAlpha(0.0f);
				ObjectAnimator translationAnimator = ObjectAnimator.ofFloat
						( newView, "translationY", mContainerView.getHeight() * SLIDE_FACTOR, 0);

				AnimatorSet animatorSet = new AnimatorSet();

				animatorSet.setInterpolator( new DecelerateInterpolator() );
				// Set on the AnimatorSet, so this duration and interpolator apply to both child
				// animators.
				animatorSet.setDuration( DURATION );
				animatorSet.playTogether( alphaAnimator, translationAnimator);

				animatorSet.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						callbacks.onComplete();
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						callbacks.onComplete();
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
				animatorSet.start();
			}

			@Override
			public void animateOut(final View prevView, final View newView, final TransitionCallbacks callbacks) {
				ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(newView,
						"alpha", newView.getAlpha(), 0.0f);
				alphaAnimator.setStartDelay(20);

				ObjectAnimator translationAnimator = ObjectAnimator.ofFloat
						( newView, "translationY", 0 , mContainerView.getHeight() * SLIDE_FACTOR );

				AnimatorSet animatorSet = new AnimatorSet();

				animatorSet.setInterpolator( new DecelerateInterpolator() );
				animatorSet.setDuration( DURATION );
				animatorSet.playTogether( alphaAnimator, translationAnimator);

				animatorSet.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						callbacks.onComplete();
						// After completion the view's alpha and translation are restored, so a
						// view that is shown again later starts visible and in place rather than
						// faded and shifted down.
						Promise.runLater(new Runnable() {
							@Override
							public void run() {
								newView.setAlpha(1f);
								newView.setTranslationY(0);
							}
						});
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						callbacks.onComplete();
						Promise.runLater(new Runnable() {
							@Override
							public void run() {
								newView.setAlpha(1f);
								newView.setTranslationY(0);
							}
						});
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
				animatorSet.start();
			}
		};
	}

	/**
	 * Runs caller-built animators that are never retargeted, so they must already point at the
	 * right views. A null animator for a direction falls back to completing at once.
	 */
	public static class AnimatorTransition extends Transition {
		private Animator mInAnimator , mOutAnimator;

		public AnimatorTransition ( Animator inAnimator , Animator outAnimator )
		{
			mInAnimator = inAnimator;
			mOutAnimator = outAnimator;
		}

		/**
		 * Each listener removes itself on end or cancel, so an animator reused by later
		 * navigations does not call the callbacks of earlier ones.
		 */
		protected Animator.AnimatorListener listenerForCallbacks ( final TransitionCallbacks callbacks )
		{
			return new Animator.AnimatorListener()
			{

				@Override
				public void onAnimationEnd(Animator animation)
				{
					animation.removeListener(this);
					callbacks.onComplete();
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
					animation.removeListener(this);
					callbacks.onComplete();
				}

				@Override
				public void onAnimationStart(Animator animation)
				{

				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{

				}
			};
		}

		@Override
		public void animateIn(View prevView, View newView, TransitionCallbacks callbacks)
		{
			if ( mInAnimator != null )
			{
				mInAnimator.addListener( listenerForCallbacks( callbacks ) );
				mInAnimator.start();
			}
			else
			{
				super.animateIn( prevView , newView , callbacks );
			}

		}

		@Override
		public void animateOut(View prevView, View newView, TransitionCallbacks callbacks)
		{
			if ( mOutAnimator != null )
			{
				mOutAnimator.addListener( listenerForCallbacks( callbacks ) );
				mOutAnimator.start();
			}
			else
			{
				super.animateOut( prevView , newView , callbacks );
			}

		}
	}

	/**
	 * Wraps a single animator used in both directions: animateIn targets the new view and plays it
	 * forward, animateOut targets the leaving view and plays it in reverse.
	 */
	public static class ValueTransition extends Transition {
		private ValueAnimator mAnimator;

		public ValueTransition(ValueAnimator anim )
		{
			mAnimator = anim;
		}

		public ValueAnimator getAnimator ()
		{
			return mAnimator;
		}

		public void setAnimator ( ValueAnimator animator )
		{
			mAnimator = animator;
		}

		protected Animator.AnimatorListener listenerForCallbacks ( final TransitionCallbacks callbacks )
		{
			return new Animator.AnimatorListener()
			{

				@Override
				public void onAnimationEnd(Animator animation)
				{
					// Removes itself from the animator held in the field, so repeated use of one
					// ValueTransition keeps one live listener per run.
					mAnimator.removeListener( this );
					callbacks.onComplete();
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
					mAnimator.removeListener( this );
					callbacks.onComplete();
				}

				@Override
				public void onAnimationStart(Animator animation)
				{

				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{

				}
			};
		}

		@Override
		public void animateIn(View prevView, final View newView, final TransitionCallbacks callbacks)
		{
			mAnimator.addListener( listenerForCallbacks( callbacks ) );
			mAnimator.setTarget( newView );
			mAnimator.start();
		}

		@Override
		public void animateOut(View prevView, View newView, TransitionCallbacks callbacks)
		{
			mAnimator.addListener( listenerForCallbacks( callbacks ) );
			mAnimator.setTarget( newView );
			mAnimator.reverse();
		}

		public ValueTransition setDuration ( long durationMs )
		{
			mAnimator.setDuration( durationMs );
			return this;
		}

		/**
		 * Throws unless a subclass overrides supportsStartDelay to return true, as fadeTransition
		 * does. Returns this for chaining, for example
		 * fadeTransition().setDuration(200).setStartDelay(50).
		 */
		public ValueTransition setStartDelay ( long ms )
		{
			if ( !supportsStartDelay() )
			{
				throw new RuntimeException(String.format("This %s instance doesn't support start delay" , getClass().getSimpleName() ));
			}

			mAnimator.setStartDelay( ms );
			return this;
		}

		public boolean supportsStartDelay ()
		{
			return false;
		}
	}

	public ViewGroup getContainerView ()
	{
		return mContainerView;
	}

	/**
	 * Null when the stack is empty.
	 */
	public Controller getTopController() {
		if (mControllersStack.size() > 0) {
			return mControllersStack.peek().controller;
		}
		return null;
	}

	/**
	 * Animated push that keeps the previous entry beneath the new one.
	 */
	public Promise<Controller> push (final Controller controller, Transition transition) {
		return addController ( controller , transition , false , true );
	}

	public Promise<Controller> push ( final Controller controller, Transition transition , boolean animate ) {
		return addController ( controller , transition , false , animate);
	}

	/**
	 * Pushes the new controller and, once its transition has finished, removes the entry that was
	 * on top before.
	 */
	public Promise<Controller> replace (final Controller controller, Transition transition)
	{
		return addController ( controller , transition , true , true );
	}

	public Promise<Controller> replace (final Controller controller, Transition transition , boolean animate)
	{
		return addController ( controller , transition , true , animate );
	}

	/**
	 * Lifecycle order: for a replace, the old top gets beforePop and observers beforePop; then the
	 * new controller gets beforePush and observers beforePush; the entry is pushed, willAppear and
	 * the old top's willDisappear run and interaction is disabled. The completion step then runs
	 * didDisappear, didAppear, re-enables interaction, removes the old view, finishes the replace
	 * with afterPop, and calls afterPush before finishing the promise.
	 */
	private Promise<Controller> addController ( final Controller controller , final Transition transition
											  , final boolean replace , boolean animate) {
		View newView = controller.getView();
		if ( newView != null ) {
			// Only a view not already in the container is added, with match-parent params; one
			// already there is just raised.
			if (newView.getParent() != mContainerView) {
				newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				mContainerView.addView(newView);
			}
			// bring all other views behind
			mContainerView.bringChildToFront(newView);
		}

		controller.setControllerStack(this);
		// Read before the new entry is pushed, so this is the old top.
		final Controller prevController = getTopController();
		final Entry entry = new Entry ( controller , transition );

		Entry prevEntry = mControllersStack.size() > 0 ? mControllersStack.peek() : null;
		final Entry finalPrevEntry = prevEntry;

		if (replace && prevEntry != null) {
			prevEntry.controller.beforePop();
			for (NavigationObserver navigationObserver : mNavigationObservers) {
				navigationObserver.beforePop (finalPrevEntry.controller, controller, transition );
			}
		}
		controller.beforePush();
		for ( NavigationObserver navigationObserver : mNavigationObservers )
		{
			navigationObserver.beforePush ( finalPrevEntry != null ? finalPrevEntry.controller : null , controller , transition );
		}

		mControllersStack.push ( entry );
		controller.willAppear();

		if ( prevController != null ) prevController.willDisappear();

		final View prevView = prevController != null ? prevController.getView() : null;

		// Interaction stays off until the completion step runs, whether or not the transition was
		// animated.
		controller.setInteractionDisabled(true);

		// Its execute result is not used here; the completion step finishes it explicitly with the
		// pushed controller.
		final Promise promise = new Promise<Controller>() {
			@Override
			protected Controller execute() {
				return null;
			}
		};

		Runnable completionRunnable = new Runnable () {
			@Override
			public void run() {
				if ( prevController != null ) prevController.didDisappear();
				controller.didAppear();

				controller.setInteractionDisabled(false);

				// hide the old view only after animations have been completed
				if (prevView != null && !controller.isScreenOverlay()) {
					// A screen overlay keeps the old view attached beneath it; pop later re-adds a
					// detached view before revealing it.
					mContainerView.removeView(prevView);
				}

				if (replace && finalPrevEntry != null) {
					// The new entry now sits above the old one, so it is found by identity from
					// the top rather than popped. With [A, B], replacing with C gives [A, B, C]
					// and then [A, C].
					removeLastEntry(finalPrevEntry);

					finalPrevEntry.controller
						.afterPop();

					for ( NavigationObserver navigationObserver : mNavigationObservers )
					{
						navigationObserver.afterPop( finalPrevEntry.controller , controller , transition );
					}
				}

				controller.afterPush();

				for ( NavigationObserver navigationObserver : mNavigationObservers )
				{
					navigationObserver.afterPush(finalPrevEntry != null ? finalPrevEntry.controller : null , controller , transition);
				}

				promise.finish(controller);
			}
		};

		// Without animation the completion step is still posted rather than run, so the promise
		// never finishes inside the push call itself. The no-argument Handler binds to the current
		// thread's Looper, so this must run on a thread that has one.
		if (animate) {
			entry.transition.animateIn(prevView, newView, new TransitionCallbacks() {
				@Override
				public void onComplete() {
					final Handler handler = new Handler();
					handler.post(completionRunnable);
				}
			});
		} else {
			final Handler handler = new Handler();
			handler.post(completionRunnable);
		}
		return promise;
	}

	/**
	 * Unlike push and replace, this overload defaults to no animation.
	 */
	public Promise<Controller> replaceN ( int N , final Controller controller, Transition transition  ) {
		return replaceN ( N , controller , transition , false );
	}

	/**
	 * N is clamped to the range 0 to size, N - 1 top entries are removed without animation, and
	 * the new top is replaced. With [A, B, C, D] and N = 2, D is removed, then C is replaced by E,
	 * giving [A, B, E]; N = 0 still replaces the top, like N = 1.
	 */
	public Promise<Controller> replaceN ( int N , final Controller controller, Transition transition , boolean animate  ) {
		N = Math.min ( N , mControllersStack.size() );
		N = Math.max ( 0 , N );

		removeNControllers ( N > 0 ? N - 1 : 0 );
		return addController ( controller , transition , true , animate );
	}

	/**
	 * Pushes with animation, and only after that push completes removes entries from the bottom
	 * until the new one is alone, without animation. Observers get the previously removed
	 * controller as the entering one, null for the first. With [A, B] and C: [A, B, C], then A
	 * with null and B with A are removed, leaving [C].
	 */
	public Promise<Controller> replaceAll ( final Controller controller, Transition transition ) {
		final Promise<Controller> promise = push(controller, transition);
		final Promise<Controller> dummyPromise = Promise.dummyPromise();
		final ControllerStack self = this;
		promise.onCompletion(new Promise.Callback<Controller>() {
			@Override
			public void run() {
				Controller prevController = null;
				while (mControllersStack.size() > 1) {
					Entry entry = mControllersStack.remove(0);
					entry.controller.beforePop();
					for (NavigationObserver observer : mNavigationObservers) {
						observer.beforePop(entry.controller, prevController, null);
					}
					entry.controller.willDisappear();
					// The link to this stack is kept only if the same controller still appears in
					// another entry.
					entry.controller.setControllerStack(contains(entry.controller) ? self : null);
					entry.controller.didDisappear();
					mContainerView.removeView(entry.controller.getView());
					for (NavigationObserver observer : mNavigationObservers) {
						observer.afterPop(entry.controller, prevController, null);
					}
					entry.controller.afterPop();
					prevController = entry.controller;
				}
				dummyPromise.finish(controller);
			}
		});
		// A separate promise, finished only after the old entries are gone, not when the push
		// ends.
		return dummyPromise;

	}
	
	/**
	 * Needs at least two entries, since the last one can never leave the ProtectedStack; otherwise
	 * returns a failure promise and changes nothing. A non-null transition overrides the one
	 * stored with the entry. The entry leaves the stack immediately, so getTopController returns
	 * the revealed controller while the animation still runs.
	 */
	public Promise pop (Transition transition) {
		final Controller controller = getTopController();
		if ( mControllersStack.size() > 1 ) {
			final Promise promise = Promise.dummyPromise();
			controller.beforePop();

			final Entry currentEntry = mControllersStack.pop();
			mPopingController = currentEntry.controller;
			final View currentView = currentEntry.controller.getView();
			final Entry prevEntry = !mControllersStack.empty() ? mControllersStack.peek() : null;
			final Transition finalTransistion = transition != null ? transition : currentEntry.transition;

			// Without a view there is nothing to animate, so the base transition completes at once.
			final Transition viewTransition = currentView != null ? finalTransistion : new Transition();

			for (NavigationObserver navigationObserver : mNavigationObservers) {
				navigationObserver.beforePop ( currentEntry.controller, prevEntry != null ? prevEntry.controller : null, finalTransistion);
			}

			final View prevView;
			// The revealed view is re-added if it had been detached, for example after a
			// non-overlay push, and the leaving view is raised so the revealed one sits behind it
			// during the animation.
			if(prevEntry != null) {
				View thisView = prevEntry.controller.getView();
				if (thisView.getParent() == null) {
					mContainerView.addView(thisView);
					mContainerView.bringChildToFront(currentView);
				}
				prevView = thisView;
				prevEntry.controller.willAppear();
			} else  {
				prevView = null;
			}

			final ControllerStack controllerStack = this;
			currentEntry.controller.willDisappear();
			controller.setInteractionDisabled(true);

			viewTransition.animateOut(prevView, currentView, new TransitionCallbacks() {
				@Override
				public void onComplete() {
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							controller.setInteractionDisabled(false);
							// Keeps the controller linked to this stack only if it still appears
							// in another entry.
							currentEntry.controller.setControllerStack(contains(currentEntry.controller) ? controllerStack : null);
							currentEntry.controller.didDisappear();
							// The top is now the entry this pop revealed, unless the stack was
							// changed while the animation ran.
							getTopController().didAppear();

							// A leaving view that has lost its parent during the animation is
							// logged instead of removed.
							if (currentView != null && ((ViewGroup) currentView.getParent()) == null) {
								EventLogger.debugLog("Null parent after animateOut: " + currentEntry.controller.getName());
							} else if (currentView != null) {
								((ViewGroup) currentView.getParent()).removeView(currentView);
							}
							currentEntry.controller.afterPop();

							for (NavigationObserver observer : mNavigationObservers) {
								observer.afterPop(currentEntry.controller, prevEntry != null ? prevEntry.controller : null, finalTransistion);
							}

							promise.finish(null);
						}
					});
				}
			});
			// Runs right after animateOut starts and before the posted completion step.
			mPopingController = null;
			return promise;
		}
		else {
			mPopingController = null;
			return Promise.failurePromise(null);
		}
	}

	public Promise pop () {
		return pop ( null );
	}

	/**
	 * N of zero or less fails; otherwise N - 1 entries are removed without animation and the last
	 * is popped with the transition. With [A, B, C, D] and N = 2, D is dropped and C animates out,
	 * leaving [A, B].
	 */
	public Promise popN ( int N , Transition transition)
	{
		if ( N <= 0 ) return Promise.failurePromise ( null );
		removeNControllers( N - 1 );
		return pop( transition );
	}

	public Promise popN ( int N ) {
		return popN( N , null );
	}

	/**
	 * Leaves index i on top. With [A, B, C, D, E] and i = 1, skip = 5 - 1 - 2 = 2: D is removed,
	 * then C, giving [A, B, E], and E is popped with the transition, leaving [A, B].
	 */
	public Promise popTo ( int i , Transition transition )
	{
		if ( i < 0 ) return Promise.failurePromise( null );
		// The target is already on top: nothing to pop
		if ( i == size() - 1 ) return Promise.successPromise( null );

		// Remove the controllers between the target and the top without animation,
		// then pop the top one with its transition
		int skip = size() - i - 2;
		while (skip > 0) {
			remove(size() - 2);
			skip--;
		}

		return pop ( transition );
	}

	public Promise popTo ( int i )
	{
		return popTo ( i , null );
	}

	/**
	 * Looks the controller up by identity and fails when it is not in the stack.
	 */
	public Promise popTo ( Controller controller , Transition transition )
	{
		int index = indexOf(controller);
		if ( index > -1 ) return popTo ( index , transition );
		else return Promise.failurePromise( null );
	}

	public Promise popTo ( Controller controller )
	{
		return popTo( controller , null );
	}

	/**
	 * Searches from the top, so it returns the topmost index of the controller; when there is no
	 * match the loop ends at -1.
	 */
	public int indexOf(Controller controller) {
		int i = mControllersStack.size() - 1;
		for (; i >= 0; i--) {
			if (mControllersStack.get(i).controller == controller) {
				break;
			}
		}
		return i;
	}
	
	/**
	 * Takes up to N top entries away without animation; once only one entry is left the remaining
	 * iterations do nothing. Observers see the entry now on top as the entering controller and a
	 * null transition.
	 */
	public void removeNControllers ( int N )
	{
		for ( int i = 0 ; i < N ; i++ )
		{
			if ( mControllersStack.size() > 1 )
			{
				Entry prevTop = mControllersStack.pop();
				Controller prevController = !mControllersStack.empty() ? mControllersStack.peek().controller : null;

				prevTop.controller.beforePop();

				for ( NavigationObserver navigationObserver : mNavigationObservers )
				{
					navigationObserver.beforePop( prevTop.controller , prevController , null );
				}

				prevTop.controller.willDisappear();
				prevTop.controller.setControllerStack( contains ( prevTop.controller ) ? this : null );
				prevTop.controller.didDisappear();

				mContainerView.removeView( prevTop.controller.getView() );

				for ( NavigationObserver navigationObserver : mNavigationObservers )
				{
					navigationObserver.afterPop( prevTop.controller , prevController , null );
				}

				prevTop.controller.afterPop();
			}
		}
	}

	/**
	 * Removes the topmost entry for the controller; an absent controller is ignored.
	 */
	public void remove(Controller controller) {
		if (!contains(controller)) {
			return;
		}
		remove(indexOf(controller));
	}

	/**
	 * The top index goes through an animated pop with the entry's stored transition; any other
	 * index is taken out at once without animation, and observers see the entry beneath it as the
	 * entering controller.
	 */
	public void remove ( int i ) {
		if ( i == size() - 1 ) {
			pop(null);
			return;
		}
		Entry entry = mControllersStack.remove(i);
		Controller prevController = entry.controller;
		// As with pop, the controller beneath is the one observers see entering
		Controller entering = i > 0 ? mControllersStack.get(i - 1).controller : null;

		/*
		Same as pop, it is definitely not ideal
		 */
		prevController.beforePop();
		for (NavigationObserver observer : mNavigationObservers) {
			observer.beforePop(entry.controller, entering, null);
		}
		// Unlike pop, the link is cleared without checking for other entries of the same
		// controller.
		prevController.setControllerStack(null);
		mContainerView.removeView(prevController.getView());
		for (NavigationObserver observer : mNavigationObservers) {
			observer.afterPop(entry.controller, entering, null);
		}
		prevController.afterPop();
	}

	/**
	 * Places the entry at index i with only beforePush hooks, no view attach, animation or appear
	 * hooks; a controller already in the stack is rejected. An entry put beneath the top gets its
	 * view attached when a later pop reveals it.
	 */
	public void insert ( int i , Controller controller , Transition transition ) {
		if (contains(controller)) {
			throw new RuntimeException("Attempting to insert an existing controller");
		}
		Entry entry = new Entry(controller, transition);
		Entry prevEntry = i != 0 ? mControllersStack.get(i - 1) : null;
		controller.setControllerStack(this);
		controller.beforePush();
		for (NavigationObserver observer : mNavigationObservers) {
			observer.beforePush(prevEntry != null ? prevEntry.controller : null, controller, transition);
		}
		mControllersStack.insertElementAt(entry, i);
	}

	/**
	 * Replaces a sequence of controllers within a range with a new controller and transition
	 * @param start - The index of the controller where the range to replace starts
	 * @param end - The index of the controller where the range to replace ends
	 * @param replacement - The replacement controller
	 * @param transition - The transition of the replacement controller
	 * @return - The promise of the replacement controller's push
	 */
	public Promise<Controller> replaceRange(int start, int end, Controller replacement, Transition transition) {
		// Each pass takes the entry at start, so later entries shift down; the loop removes up to
		// end - start entries, capped by the size read beforehand. With [A, B, C, D], start 1 and
		// end 3, B and C go and X is inserted, giving [A, X, D].
		int size = mControllersStack.size();
		for (int i = start; i < end && i < size; ++ i) {
			Entry entry = mControllersStack.remove(start);
			Controller prevController = entry.controller;

			/*
			Same as pop, it is definitely not ideal
			 */
			prevController.beforePop();
			for (NavigationObserver observer : mNavigationObservers) {
				observer.beforePop(entry.controller, replacement, null);
			}
			prevController.setControllerStack(null);
			mContainerView.removeView(prevController.getView());
			for (NavigationObserver observer : mNavigationObservers) {
				observer.afterPop(entry.controller, replacement, null);
			}
			prevController.afterPop();
		}
		// If the range reached the top, the replacement is pushed with animation; [A, B, C] with
		// start 1 and end 3 becomes [A] and then [A, X].
		if (start == mControllersStack.size()) {
			return push(replacement, transition);
		}
		insert(start, replacement, transition);
		return Promise.successPromise(replacement);
	}

	public int size() {
		return mControllersStack.size();
	}

	/**
	 * A negative position counts from the top, so -1 is the top and -2 the entry beneath it. The
	 * cast to T is unchecked.
	 */
	public <T extends Controller> T getController(int position) {
		int index = position < 0 ? position + mControllersStack.size() : position;
		return (T) mControllersStack.get(index).controller;
	}

	/**
	 * For a push, exiting is the previous top or null and entering is the pushed controller; for a
	 * removal, exiting is the removed controller and entering the one beneath or the replacement.
	 * The transition is null for removals made without animation.
	 */
	public static interface NavigationObserver {
		void beforePush ( Controller exiting , Controller entering , Transition transision );
		void afterPush ( Controller exiting , Controller entering , Transition transision );

		void beforePop ( Controller exiting , Controller entering , Transition transision );
		void afterPop ( Controller exiting , Controller entering , Transition transision );
	}

	/**
	 * Each caller here answers onComplete by posting its completion step to a Handler, so the
	 * after-hooks run on a later message.
	 */
	public static interface TransitionCallbacks {
		void onComplete ();
	}

	public void addNavigationObserver ( NavigationObserver observer )
	{
		// A null observer is ignored.
		if ( observer == null ) return;

		mNavigationObservers.add(observer);
	}

	public void removeNavigationObserver ( NavigationObserver observer )
	{
		if ( observer == null ) return;
		mNavigationObservers.remove( observer );
	}

	/**
	 * Compares by identity, not equals.
	 */
	public boolean contains(Controller controller){
		for (Entry entry : mControllersStack) {
			if (entry.controller == controller) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes only the topmost entry identical to e, leaving the stack unchanged when none
	 * matches.
	 */
	private void removeLastEntry ( Entry e ) {
		for ( int i = mControllersStack.size() - 1 ; i >= 0 ; i-- ) {
			if ( mControllersStack.get(i) == e ) {
				mControllersStack.remove ( i );
				break;
			}
		}
	}

	private static final class Entry {
		public Controller controller;
		public Transition transition;

		public Entry ( Controller c , Transition t )
		{
			controller = c;
			// A null transition is replaced by the base one, so pop can always call animateOut on
			// the stored transition.
			transition = t != null ? t : new Transition();
		}
	}

	/**
	 * A stack that throws whenever a removal leaves it empty
	 */
	private static final class ProtectedStack<T> extends Stack<T> {
		/**
		 * The element is removed before the size check, so when the exception is thrown it is
		 * already gone; clear and removeAllElements therefore always throw.
		 */
		@Override
		public synchronized T pop() {
			T res = super.pop();
			if ( size() <= 0 ) {
				throw new RuntimeException("Empty controller stack");
			}
			return res;
		}

		@Override
		public synchronized void removeElementAt(int index) {
			super.removeElementAt(index);
			if ( size() <= 0 ) {
				throw new RuntimeException("Empty controller stack");
			}
		}

		@Override
		public synchronized boolean removeElement(Object obj) {
			boolean res = super.removeElement(obj);
			if ( size() <= 0 ) {
				throw new RuntimeException("Empty controller stack");
			}
			return res;
		}

		@Override
		public boolean remove(Object o) {
			boolean res = super.remove(o);
			if ( size() <= 0 ) {
				throw new RuntimeException("Empty controller stack");
			}
			return res;
		}

		@Override
		public synchronized T remove(int index) {
			T res = super.remove(index);
			if ( size() <= 0 ) {
				throw new RuntimeException("Empty controller stack");
			}
			return res;
		}

		@Override
		public synchronized boolean removeAll(Collection<?> c) {
			boolean res = super.removeAll(c);
			if ( size() <= 0 ) {
				throw new RuntimeException("Empty controller stack");
			}
			return res;
		}

		@Override
		public synchronized boolean removeIf(Predicate<? super T> filter) {
			boolean res = super.removeIf(filter);
			if ( size() <= 0 ) {
				throw new RuntimeException("Empty controller stack");
			}
			return res;
		}

		@Override
		public synchronized void replaceAll(UnaryOperator<T> operator) {
			super.replaceAll(operator);
			if ( size() <= 0 ) {
				throw new RuntimeException("Empty controller stack");
			}
		}

		@Override
		public synchronized void removeAllElements() {
			super.removeAllElements();
			if ( size() <= 0 ) {
				throw new RuntimeException("Empty controller stack");
			}
		}

		@Override
		public void clear() {
			super.clear();
			if ( size() <= 0 ) {
				throw new RuntimeException("Empty controller stack");
			}
		}

		@Override
		protected synchronized void removeRange(int fromIndex, int toIndex) {
			super.removeRange(fromIndex, toIndex);
			if ( size() <= 0 ) {
				throw new RuntimeException("Empty controller stack");
			}
		}
	}
}
