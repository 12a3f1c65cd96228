/*
 * Contract for view transitions: init receives an option map and a TransitionListener, and must
 * run before animate moves between currentView and moveView.
 */
package com.garlalix.defaultapp.animation.fragment;

import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;

import com.garlalix.defaultapp.GarlalixCruzActivity;

import java.util.Map;

public interface Transition {

    void init(Map<String, Object> config, TransitionListener listener);
    void animate(View currentView, View moveView, boolean isBack, GarlalixCruzActivity activity, SlidingPaneLayout layout);

}
