/*
 * Registers a React Native view manager under the JavaScript name
 * BBAndroidHorizontalScrollContentView. It creates the library's
 * ReactHorizontalScrollContainerView for each instance of that component.
 */
package com.torlelor.android.plus.teldalio;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.views.scroll.ReactHorizontalScrollContainerView;

@ReactModule(name = BBReactHorizontalScrollContainerViewManager.REACT_CLASS)
public class BBReactHorizontalScrollContainerViewManager
extends ViewGroupManager<ReactHorizontalScrollContainerView> {
    public BBReactHorizontalScrollContainerViewManager() {}

    protected static final String REACT_CLASS = "BBAndroidHorizontalScrollContentView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Each call returns a new view bound to the given themed context, and the manager keeps no
     * reference to it.
     */
    @Override
    public ReactHorizontalScrollContainerView createViewInstance(
        ThemedReactContext context) {
        return new ReactHorizontalScrollContainerView(context);
    }
}
