/*
 * Slides currentView in horizontally while moveView fades and scales to configured values, with
 * both animations run together by an AnimatorSet after a 500 ms delay. init must supply a non-null
 * config holding alpha, scaleX, scaleY, inDuration and outDuration, since each is read without a
 * check; background is optional. Only moveView's animation carries the end listener, which clears
 * the parent tint, restores moveView to full alpha and scale, hides it and reports the end.
 */
package com.garlalix.defaultapp.animation.fragment.impl;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Color;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.animation.fragment.Transition;
import com.garlalix.defaultapp.animation.fragment.TransitionListener;

import java.util.Map;

/**
 * Horizontal slide transition.
 * This animator is performed to the background of the screen.
 */
public class SlideScaleTransition implements Transition {

    private Map<String, Object> config;
    TransitionListener listener;


    @Override
    public void init(Map<String, Object> config, TransitionListener listener) {
        this.config = config;
        this.listener = listener;
    }

    @Override
    public void animate(final View currentView, final View moveView, boolean isBack, GarlalixCruzActivity activity, SlidingPaneLayout layout) {
        // Example: with a 1080-pixel-wide view, going back starts currentView at -1080 (left) and
        // going forward starts it at 1080 (right); inAnimation then moves it to 0.
        if (isBack) {
            currentView.setTranslationX(-currentView.getWidth());
        } else {
            currentView.setTranslationX(currentView.getWidth());
        }
        currentView.setVisibility(View.VISIBLE);
        currentView.setTranslationY(0f);
        // Raises the incoming view above its siblings, including moveView when they share a
        // parent.
        currentView.bringToFront();
        listener.onTransitionStart(currentView,moveView, isBack);
        if (config.get("background") != null) {
            ((View)currentView.getParent()).setBackgroundColor(Color.parseColor(config.get("background").toString()));
        }

        // With a single value, each holder animates from the view's current value to the
        // configured one; unparsable numbers throw NumberFormatException.
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha",
                Float.parseFloat(config.get("alpha").toString()));
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX",
                Float.parseFloat(config.get("scaleX").toString()));
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY",
                Float.parseFloat(config.get("scaleY").toString()));


        ObjectAnimator inAnimation = ObjectAnimator.ofFloat(currentView, "translationX",
                0f).setDuration(Integer.parseInt(config.get("inDuration").toString()));
        ObjectAnimator outAnimation = ObjectAnimator
                .ofPropertyValuesHolder(moveView, alpha, scaleX, scaleY)
                .setDuration(Integer.parseInt(config.get("outDuration").toString()));

        // If inDuration exceeds outDuration, onTransitionEnd fires while currentView is still
        // sliding.
        outAnimation.addListener(getAnimationListener(currentView, moveView, isBack));

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.setStartDelay(500);
        animatorSet.playTogether(inAnimation, outAnimation);
        animatorSet.start();

    }

    private Animator.AnimatorListener getAnimationListener(final View in, final View out, final boolean isBack) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (config.get("background") != null) {
                    ((View)in.getParent()).setBackgroundColor(0);
                }
                // A zero-duration animation snaps moveView back, so the next time it is shown it
                // appears at full size and opacity.
                out.animate().alpha(1).scaleX(1).scaleY(1).setDuration(0).start();
                out.setVisibility(View.GONE);


                listener.onTransitionEnd(in, out, isBack);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }
}
