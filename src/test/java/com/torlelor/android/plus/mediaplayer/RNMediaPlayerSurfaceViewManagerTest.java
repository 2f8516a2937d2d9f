/*
 * Creates the player view through the app and checks two effects. First, the view's texture view
 * has a surface-texture listener, so the player can render into it. Second, the view manager,
 * acting as the ServiceConnection that bound the media service, shows up among the connections
 * Robolectric saw unbound. stop() sits in finally so the server closes even when an assertion
 * fails.
 */
package com.torlelor.android.plus.mediaplayer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RNMediaPlayerSurfaceViewManagerTest {

    @Test
    public void surfaceViewBindsTheServiceAndHandsItItsSurface() throws Exception {
        MediaTestSupport app = new MediaTestSupport().start();
        try {
            MediaPlayerSurface surface = app.createSurface();

            // The player now renders into the view's texture, and the short binding is released.
            assertNotNull(surface.getTextureView().getSurfaceTextureListener());
            assertTrue(shadowOf(app.app).getUnboundServiceConnections()
                    .contains(app.host.getViewManager("RNMediaPlayerSurface")));
        } finally {
            app.stop();
        }
    }
}
