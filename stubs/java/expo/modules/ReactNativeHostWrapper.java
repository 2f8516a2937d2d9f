// Stand-in for Expo's expo.modules.ReactNativeHostWrapper (not served by any registry): wraps the
// app's ReactNativeHost and hands every call to it.
package expo.modules;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.lang.reflect.Method;
import java.util.List;

public class ReactNativeHostWrapper extends ReactNativeHost {

    private final ReactNativeHost mHost;

    public ReactNativeHostWrapper(Application application, ReactNativeHost host) {
        super(application);
        mHost = host;
    }

    public static ReactHost createReactHost(Context context, ReactNativeHost reactNativeHost) {
        throw new UnsupportedOperationException("No React host engine in this build");
    }

    @Override
    public boolean getUseDeveloperSupport() {
        return mHost.getUseDeveloperSupport();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<ReactPackage> getPackages() {
        return (List<ReactPackage>) invokeHost("getPackages");
    }

    @Override
    protected String getJSMainModuleName() {
        return (String) invokeHost("getJSMainModuleName");
    }

    @Override
    protected String getJSBundleFile() {
        return (String) invokeHost("getJSBundleFile");
    }

    @Override
    protected String getBundleAssetName() {
        return (String) invokeHost("getBundleAssetName");
    }

    private Object invokeHost(String name) {
        try {
            Method method = ReactNativeHost.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(mHost);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
