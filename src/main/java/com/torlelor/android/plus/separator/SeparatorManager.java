/*
 * Registers Separator as the React Native component "Separator". It creates each view and forwards
 * the lineStyle and stroke props to the view's setters.
 */
package com.torlelor.android.plus.separator;

import android.graphics.Color;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SeparatorManager extends SimpleViewManager<Separator> {

    public static final String REACT_CLASS = "Separator";
    public static final String PROP_LINE_STYLE = "lineStyle";
    public static final String PROP_STROKE = "stroke";

    @Override
    @Nonnull
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    @Nonnull
    public Separator createViewInstance(@Nonnull ThemedReactContext reactContext) {
        return new Separator(reactContext);
    }

    @ReactProp(name = PROP_LINE_STYLE)
    public void setLineStyle(Separator view, @Nullable String lineStyle) {
        view.setLineStyle(lineStyle);
    }

    /**
     * customType "Color" has React Native convert JavaScript colours to an ARGB int; if the prop
     * is removed, defaultInt resets the colour to black.
     */
    @ReactProp(name = PROP_STROKE, customType = "Color", defaultInt = Color.BLACK)
    public void setStroke(Separator view, int stroke) {
        view.setStroke(stroke);
    }
}
