// Stand-in for io.progresshub.RNProgressHUBModule (not served by any registry): the native module
// the app registers.
package io.progresshub;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RNProgressHUBModule extends ReactContextBaseJavaModule {

    public RNProgressHUBModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNProgressHUB";
    }
}
