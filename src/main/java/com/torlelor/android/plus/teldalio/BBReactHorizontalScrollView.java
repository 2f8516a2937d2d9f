/*
 * Extends React Native's horizontal scroll view so that other code can subscribe to its scroll
 * offset changes. Listeners added with addScrollListener are called in the order they were added,
 * after the base class has handled each scroll change.
 */
package com.torlelor.android.plus.teldalio;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.react.views.scroll.FpsListener;
import com.facebook.react.views.scroll.ReactHorizontalScrollView;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

public class BBReactHorizontalScrollView extends ReactHorizontalScrollView {
    /**
     * The attrs value is ignored and only the context reaches the base class, as in the
     * three-argument constructor.
     */
    public BBReactHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context);
    }

    /**
     * The LinkedHashSet keeps call order equal to add order and ignores a second add of the same
     * listener.
     */
    private Set<BBOnScrollChangeListener> mScrollChangeListeners = new LinkedHashSet<>();

    public BBReactHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context);
    }

    public BBReactHorizontalScrollView(Context context, @Nullable FpsListener fpsListener) {
        super(context, fpsListener);
    }

    public void addScrollListener(BBOnScrollChangeListener listener) {
        mScrollChangeListeners.add(listener);
    }

    public void removeScrollListener(BBOnScrollChangeListener listener) {
        mScrollChangeListeners.remove(listener);
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Base handling runs first, then each listener receives this view with the new and old
        // offsets.
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        for (BBOnScrollChangeListener listener : mScrollChangeListeners) {
            listener.onScrollChange(this, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }
}
