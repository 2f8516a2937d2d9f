// Stand-in for Expo's expo.modules.ReactActivityDelegateWrapper (not served by any registry):
// passes every call to the wrapped ReactActivityDelegate.
package expo.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactDelegate;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.PermissionListener;

import java.lang.reflect.Method;

/**
 * Expo's own wrapper also runs the ReactActivityLifecycleListeners and ReactActivityHandlers of
 * linked Expo packages around these calls, but here each call only goes to mDelegate. The
 * isNewArchitectureEnabled argument is ignored, and the superclass gets a null main component
 * name, so getMainComponentName answers only from the wrapped delegate.
 */
public class ReactActivityDelegateWrapper extends ReactActivityDelegate {

    private final ReactActivityDelegate mDelegate;

    public ReactActivityDelegateWrapper(ReactActivity activity, boolean isNewArchitectureEnabled,
                                        ReactActivityDelegate delegate) {
        super(activity, null);
        mDelegate = delegate;
    }

    @Override
    protected Bundle getLaunchOptions() {
        return (Bundle) invokeDelegate("getLaunchOptions");
    }

    @Override
    protected Bundle composeLaunchOptions() {
        return (Bundle) invokeDelegate("composeLaunchOptions");
    }

    @Override
    protected ReactRootView createRootView() {
        return (ReactRootView) invokeDelegate("createRootView");
    }

    @Override
    protected ReactNativeHost getReactNativeHost() {
        return (ReactNativeHost) invokeDelegate("getReactNativeHost");
    }

    @Override
    public ReactHost getReactHost() {
        return mDelegate.getReactHost();
    }

    @Override
    protected ReactDelegate getReactDelegate() {
        return (ReactDelegate) invokeDelegate("getReactDelegate");
    }

    @Override
    public ReactInstanceManager getReactInstanceManager() {
        return mDelegate.getReactInstanceManager();
    }

    @Override
    public String getMainComponentName() {
        return mDelegate.getMainComponentName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mDelegate.onCreate(savedInstanceState);
    }

    @Override
    protected void loadApp(String appKey) {
        invokeDelegate("loadApp", new Class<?>[]{String.class}, appKey);
    }

    @Override
    public void onUserLeaveHint() {
        mDelegate.onUserLeaveHint();
    }

    @Override
    public void onPause() {
        mDelegate.onPause();
    }

    @Override
    public void onResume() {
        mDelegate.onResume();
    }

    @Override
    public void onDestroy() {
        mDelegate.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mDelegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mDelegate.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mDelegate.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return mDelegate.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onBackPressed() {
        return mDelegate.onBackPressed();
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        return mDelegate.onNewIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mDelegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        mDelegate.requestPermissions(permissions, requestCode, listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected Context getContext() {
        return (Context) invokeDelegate("getContext");
    }

    @Override
    protected Activity getPlainActivity() {
        return (Activity) invokeDelegate("getPlainActivity");
    }

    @Override
    protected boolean isFabricEnabled() {
        return (Boolean) invokeDelegate("isFabricEnabled");
    }

    @Override
    protected boolean isWideColorGamutEnabled() {
        return (Boolean) invokeDelegate("isWideColorGamutEnabled");
    }

    private Object invokeDelegate(String name) {
        return invokeDelegate(name, new Class<?>[0]);
    }

    /** Protected members of the wrapped delegate are reached through reflection, as Expo does. */
    private Object invokeDelegate(String name, Class<?>[] parameterTypes, Object... args) {
        try {
            Method method = ReactActivityDelegate.class.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method.invoke(mDelegate, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
