// Stand-in for Expo's expo.modules.ApplicationLifecycleDispatcher (not served by any registry).
// Expo hands these calls to the application lifecycle listeners of its linked packages; no Expo
// package with such a listener is linked here, so each call has no one to notify.
package expo.modules;

import android.app.Application;
import android.content.res.Configuration;

public class ApplicationLifecycleDispatcher {

    public static void onApplicationCreate(Application application) {
    }

    public static void onConfigurationChanged(Application application, Configuration newConfig) {
    }
}
