/*
 * Drives the consent modules RNCMP and RNCCPAManager through their native entry points and checks
 * three outputs together: the Intent that starts CMPActivity or CCPAActivity, the events sent to
 * JS as JsEventLog records them, and what each promise settles with in mSettled. A module call
 * only asks for the activity; the flow runs when the test builds that activity from the recorded
 * Intent. A full setup() plays a privacy manager through to its dismissal, while create() then
 * destroy() leaves before the flow ends. Before each test the modules' static sInstance is
 * cleared, so no test sees a module from an earlier one.
 */
package com.torlelor.android.plus.tcfv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.standin.JsEventLog;
import com.torlelor.android.plus.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time and its
     * indexes follow the order in which that test's promises settle.
     */
    private final List<Object> mSettled = new ArrayList<>();

    /** The consent modules are process-wide: each test's app process gets its own. */
    @Before
    public void forgetTheEarlierProcessModules() throws Exception {
        // sInstance is a private static field, so it outlives one test's app; setting it to null
        // by reflection keeps an earlier test's module from being used again.
        for (Class<?> module : new Class<?>[]{RNCMP.class, RNCCPAManager.class}) {
            Field instance = module.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static Intent startedActivity() {
        // Takes the next activity Intent the app asked Robolectric to start and removes it from
        // the queue, so each call returns a different Intent; the activity itself is not created
        // until the test builds it.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static List<String> eventNames(String prefix) {
        List<String> names = new ArrayList<>();
        for (JsEventLog.Entry entry : JsEventLog.entries()) {
            // Entries without a name are skipped so startsWith is never called on null; the prefix
            // keeps CMP_ and CCPA_ events apart.
            if (entry.name() != null && entry.name().startsWith(prefix)) names.add(entry.name());
        }
        return names;
    }

    @Test
    public void gdprPrivacyManagerShowsInCmpActivityReportsEachStepAndResolvesWithTheConsents() {
        RNCMP cmp = AppStart.context().getNativeModule(RNCMP.class);

        cmp.loadGdprPrivacyManager("user-1", true, AppStart.promise(mSettled));
        Intent intent = startedActivity();
        // setup() takes the activity through create, start and resume; the assertions below expect
        // that alone to show the privacy manager, dismiss it and finish the flow.
        Robolectric.buildActivity(CMPActivity.class, intent).setup();

        assertEquals(CMPActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("user-1", intent.getStringExtra("authId"));
        assertTrue(intent.getBooleanExtra("onStaging", false));
        assertEquals(List.of("CMP_ConsentUIReady", "CMP_Action", "CMP_ConsentUIFinished", "CMP_ConsentReady"), eventNames("CMP_"));
        assertEquals(JavaOnlyMap.of("type", "PM_DISMISS", "campaign", "GDPR"), JsEventLog.named("CMP_Action").get(0).data());
        // The promise resolves with one map per campaign: ccpa carries the USP string and gdpr
        // carries the vendor grants.
        ReadableMap consents = (ReadableMap) mSettled.get(0);
        assertEquals("1YNN", consents.getMap("ccpa").getString("uspstring"));
        assertTrue(consents.getMap("gdpr").hasKey("vendorGrants"));
    }

    @Test
    public void leavingCmpActivityBeforeTheFlowEndsIsABackOutThatResolvesWithNothing() {
        RNCMP cmp = AppStart.context().getNativeModule(RNCMP.class);

        cmp.loadCcpaPrivacyManager(null, false, AppStart.promise(mSettled));
        // The activity is destroyed right after create, before the flow ends; the test expects a
        // BACK_OUT action for the CCPA campaign and a single resolve with null rather than a
        // rejection.
        Robolectric.buildActivity(CMPActivity.class, startedActivity()).create().destroy();

        assertEquals(JavaOnlyMap.of("type", "BACK_OUT", "campaign", "CCPA"), JsEventLog.named("CMP_Action").get(0).data());
        assertEquals(1, mSettled.size());
        assertNull(mSettled.get(0));
    }

    @Test
    public void ccpaPrivacyManagerShowsInCcpaActivityReportsEachStepAndResolvesWithTheConsent() {
        RNCCPAManager ccpa = AppStart.context().getNativeModule(RNCCPAManager.class);

        ccpa.loadPrivacyManager("user-1", false, AppStart.promise(mSettled));
        Intent intent = startedActivity();
        Robolectric.buildActivity(CCPAActivity.class, intent).setup();

        // The cmd extra names the module call that CCPAActivity is to carry out.
        assertEquals("loadPrivacyManager", intent.getStringExtra("cmd"));
        assertEquals(List.of("CCPA_ConsentUIReady", "CCPA_Action", "CCPA_ConsentUIFinished", "CCPA_ConsentReady"), eventNames("CCPA_"));
        assertEquals(JavaOnlyMap.of("type", "PM_DISMISS"), JsEventLog.named("CCPA_Action").get(0).data());
        assertEquals("rejectedNone", ((ReadableMap) mSettled.get(0)).getString("status"));
    }

    @Test
    public void consentDataAndInitAnswerTheStoredConsentAndABackOutRejects() {
        RNCCPAManager ccpa = AppStart.context().getNativeModule(RNCCPAManager.class);

        ccpa.getConsentData(null, false, AppStart.promise(mSettled));
        // Counted before initCCPA to show that getConsentData sends no CCPA_ event at all.
        int eventsAfterConsentData = eventNames("CCPA_").size();
        // The targeting map mixes string, double and boolean values in one call.
        ccpa.initCCPA(null, false, JavaOnlyMap.of("pageType", "home", "depth", 2.7, "logged", true), AppStart.promise(mSettled));
        ccpa.loadMessage(null, false, AppStart.promise(mSettled));
        // The next started activity is destroyed right after create; the test expects this to
        // reject loadMessage's promise with code E_USER and to send CCPA_Error.
        Robolectric.buildActivity(CCPAActivity.class, startedActivity()).create().destroy();

        assertEquals(0, eventsAfterConsentData);
        assertEquals("1YNN", ((ReadableMap) mSettled.get(0)).getString("uspstring"));
        assertEquals("1YNN", ((ReadableMap) mSettled.get(1)).getString("uspstring"));
        // CCPA_ConsentReady comes from initCCPA, since getConsentData sent nothing, and CCPA_Error
        // comes from the loadMessage that was backed out of.
        assertEquals(List.of("CCPA_ConsentReady", "CCPA_Error"), eventNames("CCPA_"));
        assertEquals("rejected E_USER", mSettled.get(2));
    }
}
