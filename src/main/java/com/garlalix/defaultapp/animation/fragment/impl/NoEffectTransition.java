/*
 * Swaps views at once without animation: it shows currentView, brings it to the front, hides
 * moveView, and reports both start and end to the listener within the same call. The config map is
 * ignored, init must run first so that listener is set, and moveView must be non-null.
 */
package com.garlalix.defaultapp.animation.fragment.impl;

import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.animation.fragment.Transition;
import com.garlalix.defaultapp.animation.fragment.TransitionListener;

import java.util.Map;

public class NoEffectTransition implements Transition {

    private TransitionListener listener;

    @Override
    public void init(Map<String, Object> config, TransitionListener listener) {
        this.listener = listener;
    }

    @Override
    public void animate(View currentView, View moveView, boolean isBack, GarlalixCruzActivity activity, SlidingPaneLayout layout) {
        listener.onTransitionStart(currentView,moveView, isBack);
        currentView.setVisibility(View.VISIBLE);
        currentView.bringToFront();
        moveView.setVisibility(View.GONE);
        listener.onTransitionEnd(currentView, moveView, isBack);
    }
}
