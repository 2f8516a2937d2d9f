/*
 * Checks that RNTeldaLio links horizontal scroll views by group: a scroll on one view registered
 * under a group name moves the others in that group, views in another group stay put, and
 * unregistering a view stops it following. The three views come from the
 * BBAndroidHorizontalScrollView view manager with React tags 2, 4 and 6, and registerView is given
 * those tags rather than the views.
 */
package com.torlelor.android.plus.teldalio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.torlelor.android.plus.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RNTeldaLioTest {

    @Test
    public void registeredScrollViewsOfOneTableScrollTogetherUntilUnregistered() {
        ReactContext context = AppStart.context();
        Activity activity = context.getCurrentActivity();
        ViewManager manager = AppStart.host().getViewManager("BBAndroidHorizontalScrollView");
        ThemedReactContext themed = new ThemedReactContext((ReactApplicationContext) context, activity, null, -1);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        BBReactHorizontalScrollView[] views = new BBReactHorizontalScrollView[3];
        for (int i = 0; i < 3; i++) {
            // 2 * i + 2 gives the tags 2, 4 and 6 that are passed to registerView below.
            views[i] = (BBReactHorizontalScrollView) manager.createView(2 * i + 2, themed, null, null, null);
            views[i].addView(new View(activity));
            root.addView(views[i], new LinearLayout.LayoutParams(100, 50));
        }
        activity.setContentView(root);
        // Runs the pending main-looper work, so a layout pass gives each view its 100 by 50 size.
        shadowOf(Looper.getMainLooper()).idle();
        for (BBReactHorizontalScrollView view : views) {
            // Each child is made 1000 wide inside a 100-wide view, so up to 900 of scrolling is
            // possible; without this scrollTo would be clamped to 0.
            view.getChildAt(0).layout(0, 0, 1000, 50);
        }
        RNTeldaLio teldaLio = context.getNativeModule(RNTeldaLio.class);

        teldaLio.registerView(2, "header", "prices");
        teldaLio.registerView(4, "row1", "prices");
        teldaLio.registerView(6, "row1", "volumes");
        // Lets any work that registration posted to the main looper run before the first scroll.
        shadowOf(Looper.getMainLooper()).idle();
        views[0].scrollTo(50, 0);
        // Read now because views[1] is unregistered next: it shares the prices group with
        // views[0], so it follows to 50, while views[2] is in volumes and stays at 0.
        int[] together = {views[1].getScrollX(), views[2].getScrollX()};
        teldaLio.unregisterView("row1", "prices");
        // A name that was never registered; the test expects this call to change nothing and not
        // to throw.
        teldaLio.unregisterView("row1", "unknown");
        shadowOf(Looper.getMainLooper()).idle();
        views[0].scrollTo(80, 0);

        assertEquals(50, together[0]);
        assertEquals(0, together[1]);
        // views[1] stays at 50 while views[0] moves on to 80, so once unregistered it no longer
        // follows.
        assertEquals(50, views[1].getScrollX());
    }
}
