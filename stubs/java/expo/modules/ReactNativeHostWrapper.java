// Stands in for Expo's ReactNativeHostWrapper: wraps the app's ReactNativeHost, answering from it,
// and makes the React host of React Native's native engine stand-in (EngineReactHost), which runs
// under Robolectric only. One React host serves an application.
package expo.modules;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.standin.EngineReactHost;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Unlike Expo's wrapper, no ReactNativeHostHandler of a linked Expo package is consulted: the
 * packages, bundle file, asset name and developer-support flag all come straight from the wrapped
 * host. createReactHost builds an EngineReactHost rather than React Native's own ReactHostImpl.
 */
public class ReactNativeHostWrapper extends DefaultReactNativeHost {
    private static EngineReactHost sReactHost;

    private final ReactNativeHost mHost;

    public ReactNativeHostWrapper(Application application, ReactNativeHost host) {
        super(application);
        mHost = host;
    }

    /** The application's React host, made from the given host's packages and bundle on first use. */
    public static synchronized ReactHost createReactHost(Context context, ReactNativeHost reactNativeHost) {
        Context applicationContext = context.getApplicationContext();
        if (sReactHost == null || sReactHost.getApplicationContext() != applicationContext) {
            String bundleFile = (String) call(reactNativeHost, ReactNativeHost.class, "getJSBundleFile");
            String bundleAssetName = (String) call(reactNativeHost, ReactNativeHost.class, "getBundleAssetName");
            JSBundleLoader bundleLoader;
            if (bundleFile != null && !bundleFile.startsWith("assets://")) {
                bundleLoader = JSBundleLoader.createFileLoader(bundleFile);
            } else {
                String assetUrl = bundleFile != null ? bundleFile
                        : "assets://" + (bundleAssetName != null ? bundleAssetName : "index.android.bundle");
                bundleLoader = JSBundleLoader.createAssetLoader(applicationContext, assetUrl, true);
            }
            @SuppressWarnings("unchecked")
            List<ReactPackage> packages = (List<ReactPackage>) call(reactNativeHost, ReactNativeHost.class, "getPackages");
            sReactHost = new EngineReactHost(applicationContext, packages, bundleLoader);
        }
        return sReactHost;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<ReactPackage> getPackages() {
        return (List<ReactPackage>) call(mHost, ReactNativeHost.class, "getPackages");
    }

    @Override
    protected String getJSBundleFile() {
        return (String) call(mHost, ReactNativeHost.class, "getJSBundleFile");
    }

    @Override
    protected String getBundleAssetName() {
        return (String) call(mHost, ReactNativeHost.class, "getBundleAssetName");
    }

    @Override
    public boolean getUseDeveloperSupport() {
        return mHost.getUseDeveloperSupport();
    }

    /** Calls a protected, argument-free method of the given host (its own override, if any). */
    private static Object call(ReactNativeHost host, Class<?> declaringClass, String methodName) {
        try {
            Method method = declaringClass.getDeclaredMethod(methodName);
            method.setAccessible(true);
            return method.invoke(host);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
