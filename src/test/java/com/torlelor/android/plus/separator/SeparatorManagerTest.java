/*
 * Renders a Separator view made through the app's view manager into a 100 × 3 bitmap. It counts
 * the stroke-coloured pixels along the middle row. A solid style must fill all 100 pixels, and any
 * other style must break the line into dashes. Native graphics mode is needed so Robolectric
 * actually draws pixels to the bitmap.
 */
package com.torlelor.android.plus.separator;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.torlelor.android.plus.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeparatorManagerTest {

    private static int strokedPixels(String lineStyle) {
        ReactApplicationContext context = (ReactApplicationContext) AppStart.context();
        ViewManager manager = AppStart.host().getViewManager("Separator");
        Separator view = (Separator) manager.createView(2, new ThemedReactContext(context, context), null, null, null);
        // Props go through updateProperties as React Native sets them, with the stroke given as a
        // colour int.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("lineStyle", lineStyle, "stroke", Color.RED)));
        // Laying out at 100 × 3 makes row 1 the vertical centre, where the line is drawn.
        view.layout(0, 0, 100, 3);
        Bitmap bitmap = Bitmap.createBitmap(100, 3, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int red = 0;
        for (int x = 0; x < 100; x++) {
            // Only exact matches count, so anti-aliased edge pixels in other shades are left out.
            if (bitmap.getPixel(x, 1) == Color.RED) {
                red++;
            }
        }
        return red;
    }

    @Test
    public void solidLineStyleDrawsAnUnbrokenLineInTheStrokeColour() {
        assertEquals(100, strokedPixels("solid"));
    }

    @Test
    public void anyOtherLineStyleDrawsADashedLine() {
        int red = strokedPixels("dotted");
        // A dashed line leaves roughly half the row red; the 30 to 70 range allows for the dash
        // pattern's rounding.
        assertEquals(true, red > 30 && red < 70);
    }
}
