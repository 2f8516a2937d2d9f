/*
 * Keeps all behaviour of React Native's horizontal scroll view manager and changes only the
 * registered name and the class of each view created.
 */
package com.torlelor.android.plus.teldalio;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.scroll.FpsListener;
import com.facebook.react.views.scroll.ReactHorizontalScrollView;
import com.facebook.react.views.scroll.ReactHorizontalScrollViewManager;

/**
 * Registers React Native's horizontal scroll view under the name "BBAndroidHorizontalScrollView",
 * made as a BBReactHorizontalScrollView, so that RNTeldaLio can keep such views in step.
 */
public class BBReactHorizontalScrollViewManager extends ReactHorizontalScrollViewManager {

    protected static final String REACT_CLASS = "BBAndroidHorizontalScrollView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public ReactHorizontalScrollView createViewInstance(ThemedReactContext context) {
        // The cast selects the constructor taking an FpsListener, and passing null attaches no
        // frame-rate listener.
        return new BBReactHorizontalScrollView(context, (FpsListener) null);
    }
}
