/*
 * Runs a stack of ViewControllers inside a ViewAnimator, with each controller's main view as one
 * child. push adds the view and moves forward with showNext; pop moves back with showPrevious and
 * removes the view. The will-appear and will-disappear callbacks fire at once. The did-callbacks,
 * and destroying a popped controller, wait for the push-in or pop-out animation to end, or run
 * directly when unanimated. pendingRemoval carries the popped controller to that end callback.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import de.tortador.pnpdigital.R;

import java.util.Stack;

public class NavigationViewContainer extends ViewAnimator {

    /**
     * The top of the stack is the displayed controller; Stack.peek throws EmptyStackException once
     * everything has been popped.
     */
    private Stack<ViewController> controllerStack;

    private Animation popInAnim;
    private Animation popOutAnim;
    private Animation pushInAnim;
    private Animation pushOutAnim;
    private ViewController pendingRemoval = null;

    public NavigationViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        controllerStack = new Stack<>();

        popInAnim = AnimationUtils.loadAnimation( context, R.anim.pop_in );
        popOutAnim = AnimationUtils.loadAnimation( context, R.anim.pop_out );
        pushInAnim = AnimationUtils.loadAnimation( context, R.anim.push_in );
        pushOutAnim = AnimationUtils.loadAnimation( context, R.anim.push_out );

        // Only these two animations carry listeners, so applyAnimations must install push-in or
        // pop-out for the did-callbacks to fire.
        pushInAnim.setAnimationListener( pushListener );
        popOutAnim.setAnimationListener( popListener );
        // With measureAllChildren off, children set GONE by viewDidDisappear are not measured, so
        // hidden screens do not affect the container's size.
        setMeasureAllChildren(false);
    }

    public ViewController getTopController() { return controllerStack.peek(); }

    Animation.AnimationListener pushListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if( controllerStack.size() > 0 )
                controllerStack.peek().viewDidAppear();
            if( controllerStack.size() > 1 )
                controllerStack.get( controllerStack.size() - 2 ).viewDidDisappear();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    Animation.AnimationListener popListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if( controllerStack.size() > 0 )
                controllerStack.peek().viewDidAppear();
            if( pendingRemoval != null )
                pendingRemoval.viewDidDisappear();
            if( pendingRemoval != null )
                pendingRemoval.onDestroy();
            pendingRemoval = null;
            System.gc();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };


    private void applyAnimations(boolean animate, boolean pushOrPop, boolean applyIn, boolean applyOut) {
        final int
                UNANIM = 1,
                PUSH = 2,
                POP = 3;
        // For example, animate=true, pushOrPop=false, applyIn=false, applyOut=true installs no
        // in-animation and popOutAnim as the out-animation; unanimated clears both.
        int anim = !animate ? UNANIM : ( pushOrPop ? PUSH : POP );
        if( anim == UNANIM )
            setInAnimation( null );
        else if( anim ==  PUSH) {
            if( applyIn )
                setInAnimation( pushInAnim );
            else
                setInAnimation( null );
            if( applyOut ) {
                setOutAnimation( pushOutAnim );
                return;
            }
        }
        else {
            if( applyIn )
                setInAnimation( popInAnim );
            else
                setInAnimation( null );
            if( applyOut ) {
                setOutAnimation( popOutAnim );
                return;
            }
        }
        setOutAnimation( null );
    }

    public void popToRoot(boolean animated) {
        int origSize = controllerStack.size();
        if( controllerStack.size() > 1 ) {
            ViewController c = controllerStack.peek();
            c.viewWillDisappear();
            // Only the original top controller is deferred to the pop-out end; controllers popped
            // beneath it get onDestroy inside the loop without disappear callbacks.
            pendingRemoval = controllerStack.peek();
            while (controllerStack.size() > 1) {
                ViewController p = controllerStack.pop();
                p.setNavigationController(null);

                // With origSize 4, the first pop (size 3) gets only the out-animation, the second
                // (size 2) gets none and is destroyed at once, and the last (size 1) gets only the
                // in-animation; with origSize 2 the single pop gets both.
                if( controllerStack.size() == 1 && controllerStack.size() == origSize - 1)
                    applyAnimations(animated, false, true, true);
                else if( controllerStack.size() == 1 ) {
                    applyAnimations(animated, false, true, false);
                    p.onDestroy();
                }
                else if( controllerStack.size() == origSize - 1)
                    applyAnimations(animated, false, false, true);
                else {
                    applyAnimations(animated, false, false, false);
                    p.onDestroy();
                }

                showPrevious();
                removeView(p.getMainView());
            }
            if( controllerStack.size() > 0 )
                controllerStack.peek().viewWillAppear();

            if( !animated )
                popListener.onAnimationEnd(null);
        }
        System.gc();
    }

    public void pop(boolean animated) {
        applyAnimations(animated, false, true, true);
        if( controllerStack.size() > 0 ) {
            ViewController p = controllerStack.pop();
            p.viewWillDisappear();

            pendingRemoval = p;

            // Cleared before the did-callbacks run, so viewDidDisappear on the removed controller
            // leaves its view's visibility alone.
            p.setNavigationController(null);

            showPrevious();

            removeView(p.getMainView());
            if( controllerStack.size() > 0 )
                controllerStack.peek().viewWillAppear();

            if( !animated )
                popListener.onAnimationEnd(null);
        }
        System.gc();
    }

    public void push(ViewController controller, boolean animated) {
        // Lets the controller adapt to the current configuration before its view is fetched; the
        // return value is ignored here.
        controller.onConfigurationChanged( getContext().getResources().getConfiguration() );

        applyAnimations( animated, true, true, true );
        // This must come before viewWillAppear, which makes the view visible only while a
        // navigation controller is set.
        controller.setNavigationController(this);

        if( controllerStack.size() > 0 )
            controllerStack.peek().viewWillDisappear();

        controllerStack.push( controller );
        addView( controller.getMainView() );
        showNext();
        controllerStack.peek().viewWillAppear();
        // A push drops any pending pop-out cleanup, so the pop listener will no longer call
        // viewDidDisappear or onDestroy on a controller popped just before.
        pendingRemoval = null;
        if( !animated ) // if not animated
            pushListener.onAnimationEnd( null );
        System.gc();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        // Animations are turned off so the view swaps and setDisplayedChild below take effect
        // instantly.
        applyAnimations( false, true, true, true );
        for( int i=0; i < controllerStack.size(); i++ ) {
            final View orig = controllerStack.get(i).getMainView();
            // A true return means the controller built a new main view, so its old child is
            // replaced at the same index and the child order is kept.
            if( controllerStack.get(i).onConfigurationChanged(newConfig) ) {

                for( int j=0; j < getChildCount(); j++ ) {
                    if( getChildAt(j) == orig ) {
                        removeViewAt(j);
                        addView( controllerStack.get(i).getMainView(), j);
                        break;
                    }
                }
            }
        }
        setDisplayedChild( getChildCount() - 1 );
    }
}
