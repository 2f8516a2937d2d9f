/*
 * Robolectric tests drive the ad native modules through the React context that AppStart builds.
 * The banner view manager turns an adData prop into a BBDfpBannerView that holds an
 * AdManagerAdView child, and the tests check that child's sizes, last request and manual
 * impression count. Events sent to JS are read back from JsEventLog. The check for Play services
 * is shadowed, so the ad code sees whatever status sStatus holds. The advertising-info test binds
 * a Binder that answers for the identifier service, then polls the main looper until the promise
 * settles.
 */
package com.torlelor.android.plus.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.standin.JsEventLog;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.torlelor.android.plus.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.ShadowPlayServicesAvailability.class)
public class AdsTest {

    /** The device has Play services (the app's check of them reads this), up to date unless a test says otherwise. */
    @Implements(value = GoogleApiAvailabilityLight.class, isInAndroidSdk = false)
    public static class ShadowPlayServicesAvailability {
        public static int sStatus;

        /**
         * Every call gets sStatus, whatever context or minimum version the caller passes.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return sStatus;
        }

        @Resetter
        public static void reset() {
            sStatus = 0;
        }
    }

    /**
     * Creates the view under tag 2 inside a ThemedReactContext built on the current activity, then
     * applies adData as a single prop update; that update is what puts the AdManagerAdView child
     * in place, since callers read getChildAt(0) right after. The tag reappears as the first
     * argument of the onAdStateChange event.
     */
    private static BBDfpBannerView banner(ReactContext context, ViewManager manager, JavaOnlyMap adData) {
        ThemedReactContext themed = new ThemedReactContext((ReactApplicationContext) context, context.getCurrentActivity(), null, -1);
        BBDfpBannerView view = (BBDfpBannerView) manager.createView(2, themed, null, null, null);
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("adData", adData)));
        return view;
    }

    /**
     * Builds one entry in the width/height shape that validAdSlotSizes and adSizesDenylist hold.
     */
    private static JavaOnlyMap size(int width, int height) {
        return JavaOnlyMap.of("width", width, "height", height);
    }

    @Test
    public void bannerAdManagerConstantsNameTheViewPropsAndAdStates() {
        BBDfpBannerAdModuleManager module = AppStart.context().getNativeModule(BBDfpBannerAdModuleManager.class);

        // The adData constant equals the manager's prop name, so JS can set the prop by the name
        // it reads. The two states are the numbers the onAdStateChange events carry in adState.
        assertEquals(BBDfpBannerAdViewManager.kAdData, module.getConstants().get("adData"));
        assertEquals(1, module.getConstants().get("adStateLoaded"));
        assertEquals(2, module.getConstants().get("adStateFailed"));
    }

    @Test
    public void adDataLoadsABannerOfTheAllowedSizesWithTargetingAndConsentAndRecordsOneImpression() {
        ReactContext context = AppStart.context();
        ViewManager manager = AppStart.host().getViewManager("BBDfpBannerAd");
        // Two slot sizes are allowed and 320x50 is denylisted, so only 300x250 is left.
        // customParams mixes a string value and an array value, and the consent string goes to
        // shared preferences.
        BBDfpBannerView view = banner(context, manager, JavaOnlyMap.of("adUnitId", "/1/home",
                "validAdSlotSizes", JavaOnlyArray.of(size(320, 50), size(300, 250)), "adSizesDenylist", JavaOnlyArray.of(size(320, 50)),
                "customParams", JavaOnlyMap.of("section", "markets", "tags", JavaOnlyArray.of("a", "b")), "ccpaConsentString", "1YNN"));
        AdManagerAdView ad = (AdManagerAdView) view.getChildAt(0);
        // Visibility is marked once before the main looper runs the load and once after it, yet
        // exactly one manual impression is expected below, so repeated marks don't each record
        // one.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("markVisible", JavaOnlyMap.of("isVisible", true))));
        shadowOf(Looper.getMainLooper()).idle();
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("markVisible", JavaOnlyMap.of("isVisible", true))));

        // The denylist is subtracted from the allowed sizes: {320x50, 300x250} minus {320x50}
        // leaves {300x250}.
        assertArrayEquals(new AdSize[]{new AdSize(300, 250)}, ad.getAdSizes());
        assertEquals("markets", ad.getLastRequest().getCustomTargeting().getString("section"));
        assertEquals(List.of("a", "b"), ad.getLastRequest().getCustomTargeting().getStringArrayList("tags"));
        // Without isPersonalizedAdsOptIn the request carries an npa extra of "1"; the next test
        // opts in and gets no AdMobAdapter extras at all.
        assertEquals("1", ad.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertEquals("1YNN", PreferenceManager.getDefaultSharedPreferences(context).getString("IABUSPrivacy_String", null));
        JsEventLog.Entry loaded = JsEventLog.named("onAdStateChange").get(0);
        // The first argument is the view tag 2 given in banner(); the data holds the loaded state
        // and the height of the chosen 300x250 size.
        assertEquals(2, loaded.args.get(0));
        assertEquals(1, ((ReadableMap) loaded.data()).getInt("adState"));
        assertEquals(250, ((ReadableMap) loaded.data()).getInt("height"));
        assertEquals(1, ad.getManualImpressionCount());

        // The componentDidUnMount prop removes the ad child and resets the view's state to None.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("componentDidUnMount", 0)));
        assertEquals(0, view.getChildCount());
        assertEquals(BBDfpBannerView.AdViewState.None, view.getAdState());
    }

    @Test
    public void withoutSlotSizesTheBannerTakesWidthAndHeightPlusFluidAndReportsAFailedLoad() {
        // No validAdSlotSizes are given, so the size comes from width and height, with fluid
        // added.
        BBDfpBannerView view = banner(AppStart.context(), AppStart.host().getViewManager("BBDfpBannerAd"),
                JavaOnlyMap.of("width", 320, "height", 50, "fluid", true, "isPersonalizedAdsOptIn", true));
        AdManagerAdView ad = (AdManagerAdView) view.getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();

        // The width/height size comes first and FLUID follows it.
        assertArrayEquals(new AdSize[]{new AdSize(320, 50), AdSize.FLUID}, ad.getAdSizes());
        assertNull(ad.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        // This load is reported through the same event, with the failed state 2.
        assertEquals(2, ((ReadableMap) JsEventLog.named("onAdStateChange").get(0).data()).getInt("adState"));
    }

    @Test
    public void advertisingInfoResolvesTheIdAndWhetherTrackingIsAllowed() throws Exception {
        // The lookup runs with a com.android.vending package installed in the shadow package
        // manager.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        // Checks the interface token on every call. Code 1 replies with the id string; any other
        // code replies with an int, 1 for code 2 and 0 otherwise.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString("38400000-8cf0-11bd-b23e-10b96e40000d");
                } else {
                    reply.writeInt(code == 2 ? 1 : 0);
                }
                return true;
            }
        };
        // Binds the START action aimed at the gms package to the Binder above, so the lookup talks
        // to it in process.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
        List<Object> settled = new ArrayList<>();

        AppStart.context().getNativeModule(RNAdvertisingInfo.class).getAdvertisingInfo(AppStart.promise(settled));
        // The lookup settles asynchronously; this waits up to 500 × 10 ms = 5 s, idling the main
        // looper on each pass so anything it posts there can run.
        for (int i = 0; i < 500 && settled.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // Code 2 answered 1 and the module reports enabled false, so that answer is turned into
        // "tracking not allowed".
        assertEquals(JavaOnlyMap.of("id", "38400000-8cf0-11bd-b23e-10b96e40000d", "enabled", false), settled.get(0));
    }
}
