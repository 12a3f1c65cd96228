/*
 * Slides one view horizontally with a ViewPropertyAnimator and reports start and end to the
 * TransitionListener stored by init. The optional config entries "background" and "inDuration"
 * tint the parent during the animation and set its length. Going forward, currentView slides in
 * from the right; if the sliding pane is open, it is first moved into the activity's
 * gwmain_sliding_parent container, and that container is animated instead. Going back, moveView
 * slides right by currentView's width. When the animation ends, the listener clears the tint,
 * returns a moved view to its original container and resets moveView's offset.
 */
package com.garlalix.defaultapp.animation.fragment.impl;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.widget.RelativeLayout;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.animation.fragment.Transition;
import com.garlalix.defaultapp.animation.fragment.TransitionListener;

import java.util.Map;

/**
 * Horizontal slide transition.
 * This animator is performed to the center of the screen.
 */
public class HorizontalSlideTransition implements Transition {

    private Map<String, Object> config;
    TransitionListener listener;
    /**
     * Pane container used by the current forward animation, or null when the frame animates in
     * place; reset on every animate call.
     */
    RelativeLayout fakeView;
    /**
     * Original parent of currentView, read again when the animation ends to put a moved view back.
     */
    RelativeLayout framesContainer;

    @Override
    public void init(Map<String, Object> config, TransitionListener listener) {
        this.config = config;
        this.listener = listener;
    }

    @Override
    public void animate(View currentView, View moveView, boolean isBack, final GarlalixCruzActivity activity, SlidingPaneLayout layout) {
        // Example: with a 1080-pixel-wide view, a forward animation moves animView from
        // translationX 1080 to 0, and a back animation moves moveView from 0 to 1080.
        float valueIn = currentView.getWidth();
        float valueOut = 0f;
        View animView = currentView;

        fakeView = null;
        framesContainer = (RelativeLayout) currentView.getParent();

        if (isBack) {
            valueIn = 0f;
            valueOut = currentView.getWidth();
            animView = moveView;
        } else {
            if (layout.isOpen()) {// Put the frame in the fakeview and launch it
                fakeView = activity.findViewById(R.id.gwmain_sliding_parent);

                currentView.setTranslationY(0.0f);

                // The view must leave its parent before addView, because adding a View that
                // already has a parent throws IllegalStateException.
                framesContainer.removeView(currentView);
                fakeView.addView(currentView);
                fakeView.setVisibility(View.VISIBLE);
                animView = fakeView;
                animView.setTranslationX(valueIn);
                fakeView.bringToFront();
            }
        }
        // Color.parseColor throws IllegalArgumentException for an unrecognised colour string;
        // onAnimationEnd clears this tint again.
        if (config != null && config.get("background") != null) {
            ((View)currentView.getParent()).setBackgroundColor(Color.parseColor(config.get("background").toString()));
        }

        // Defaults to 500 ms; a non-numeric inDuration throws NumberFormatException.
        int duration = 500;
        if (config != null && config.get("inDuration") != null) {
            duration = Integer.parseInt(config.get("inDuration").toString());
        }

        animView.setTranslationX(valueIn);
        animView.setTranslationY(0f);
        currentView.setVisibility(View.VISIBLE);

        animView.animate()
                .setListener(getAnimationListener(currentView, moveView, isBack, activity))
                .translationX(valueOut)
                .setDuration(duration)
                .setStartDelay(isBack ? 50 : 300)
                .start();

        // This is called once the animation is scheduled, so the listener hears of the start
        // during the 50 or 300 ms start delay.
        listener.onTransitionStart(currentView,moveView, isBack);
    }

    private Animator.AnimatorListener getAnimationListener(final View in, final View out, final boolean isBack, final GarlalixCruzActivity activity) {
        // Each animation keeps the fakeView of its own animate call.
        final RelativeLayout fakeView = this.fakeView;
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (config != null && config.get("background") != null) {
                    ((View)in.getParent()).setBackgroundColor(0);
                }
                if (fakeView != null) {
                    // Copies the finished frame into a bitmap and sets it as the fake view's
                    // background, so its image stays on screen while the real view moves back to
                    // framesContainer.
                    in.setDrawingCacheEnabled(true);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), Bitmap.
                            createBitmap(in.getDrawingCache()));
                    fakeView.setBackground(bitmapDrawable);
                    in.setDrawingCacheEnabled(false);

                    fakeView.removeAllViews();
                    activity.findViewById(R.id.gw_main_center_dummy).setVisibility(View.GONE);
                    framesContainer.addView(in);
                    framesContainer.bringToFront();
                    activity.closeSections(false, 50);

                    // The snapshot is hidden and released 100 ms later, after the view has been
                    // re-added to its container.
                    fakeView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fakeView.setVisibility(View.GONE);
                            fakeView.setBackgroundResource(0);
                        }
                    }, 100);
                }
                if (out != null) {
                    // Undoes the offset that a back animation leaves on moveView; onTransitionEnd
                    // below runs before this 10 ms delay elapses.
                    out.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            out.setTranslationX(0f);
                        }
                    }, 10);
                }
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
