/*
 * A Transition calls this pair around its animation; the main screen only acts in onTransitionEnd,
 * where it removes the view that went back.
 */
package com.garlalix.defaultapp.animation.fragment;

import android.view.View;

/**
 * Told by a Transition when it starts and when it has ended. currentView is the view that comes
 * in, moveView the one it replaces; isBack is true when moveView is leaving for good.
 */
public interface TransitionListener {

    void onTransitionStart(View currentView, View moveView, boolean isBack);
    void onTransitionEnd(View currentView, View moveView, boolean isBack);

}
