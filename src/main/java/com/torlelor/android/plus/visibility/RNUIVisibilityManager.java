/*
 * Polls registered React views and tells JavaScript when they become visible or, while hidden, how
 * far they are from the screen. JavaScript registers groups of view tags under a key with
 * addViews, which also starts the polling loop, and tunes offsets, durations and thresholds with
 * the option methods. Every one of these mutations is posted to the main looper. A
 * VisibilityRunnable on mHandler calls detectVisibility, which runs a pass on the UI thread and
 * reposts the runnable. Each pass compares every view's window rectangle with its root view's
 * rectangle, keeps the per-view metrics between passes, and emits detectVisible and
 * detectInvisible events.
 */
package com.torlelor.android.plus.visibility;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.torlelor.android.plus.ads.BBDfpBannerView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.UnexpectedNativeTypeException;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RNUIVisibilityManager extends ReactContextBaseJavaModule {

    /**
     * Both event names are also exported through getConstants, so JavaScript subscribes with the
     * same strings.
     */
    private static final String DETECT_VISIBLE_EVENT_NAME = "detectVisible";
    private static final String DETECT_INVISIBLE_EVENT_NAME = "detectInvisible";
    private static final String VISIBLE_OFFSET = "visibleOffset";
    private static final String TOP = "top";
    private static final String LEFT = "left";
    private static final String RIGHT = "right";
    private static final String BOTTOM = "bottom";
    private static final String VIEWABILITY_DURATION_KEY = "viewabilityDuration";
    private static final String REFRESH_RATE_KEY = "refreshRate";
    private static final String INVISIBILITY_REPORT_THRESHOLD_KEY = "invisibilityReportThreshold";
    // Times in ms
    private static final long MINIMUM_VIEWABILITY_DURATION_MS = 100;
    /**
     * These are floors applied by the three getters, whatever setOptions stored.
     */
    private static final long MINIMUM_REFRESH_RATE_MS = 100;
    private static final int MINIMUM_INVISIBILITY_REPORT_THRESHOLD = 100;

    private int mInvisibilityReportThreshold = MINIMUM_INVISIBILITY_REPORT_THRESHOLD;
    private long mRefreshRate = MINIMUM_REFRESH_RATE_MS;
    private long mViewabilityDuration = MINIMUM_VIEWABILITY_DURATION_MS;

    /**
     * Per-key padding in dp, taken from addOptionsForKey, that widens or shrinks each view's
     * rectangle before the overlap test.
     */
    private Map<String, ReadableMap> mVisibleOffsets = new HashMap<>();
    /**
     * Per-key viewability durations in ms. These override the global duration and do not pass
     * through its floor.
     */
    private Map<String, Long> mViewabilityDurationsMap = new HashMap<>();
    /**
     * Maps a key to a map from view key to the last metrics. Keeping these between passes
     * preserves the first-viewable time and the last reported distance.
     */
    private HashMap<String, HashMap<String, ViewVisibilityMetrics>> mAllVisibilityMetrics = new HashMap<>();
    /**
     * Maps a key to the JavaScript map from view key to React tag. The maps are stored as received
     * and read on each pass.
     */
    private HashMap<String, ReadableMap> mAllViews = new HashMap<>();
    private Handler mHandler = null;
    private Handler mMainHandler = null;
    private Runnable mRunnable = null;
    /**
     * Set while a pass is queued or running on the UI thread, so a second call returns without
     * stacking passes.
     */
    private boolean mHasBlock = false;
    private boolean mIsObserving = false;

    public RNUIVisibilityManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        mMainHandler = new Handler(Looper.getMainLooper());
        mHandler = new Handler(Looper.myLooper());
    }

    /**
     * Repeat calls do nothing. The first pass runs one refresh interval after start.
     */
    public void startObserving() {
        if (mIsObserving) return;
        long refreshRate = getRefreshRate();
        mRunnable = new VisibilityRunnable(this, mHandler, refreshRate);
        mHandler.postDelayed(mRunnable, refreshRate);
        mIsObserving = true;
    }

    public void stopObserving() {
        if (!mIsObserving) return;
        // Removes only the pending post of the runnable.
        mHandler.removeCallbacks(mRunnable);
        mRunnable = null;
        mIsObserving = false;
    }

    public void detectVisibility(VisibilityRunnable runnable) {
        final ReactApplicationContext ctx = getReactApplicationContext();
        // An early return here schedules no next pass.
        if (!ctx.hasActiveCatalystInstance() || mHasBlock) return;
        mHasBlock = true;
        UiThreadUtil.runOnUiThread(() -> {
            long viewabilityDuration = getViewabilityDuration();
            int invisibilityReportThreshold = getInvisibilityReportThreshold();
            WritableMap views = Arguments.createMap();
            WritableMap invisibleViews = Arguments.createMap();
            boolean hasVisible = false;
            boolean hasInvisible = false;
            for (Map.Entry<String, ReadableMap> entry : mAllViews.entrySet()) {
                String key = entry.getKey();
                ReadableMap value = entry.getValue();
                // Creates the per-key metrics map on first sight; the null check below covers a
                // key mapped to null.
                if (!mAllVisibilityMetrics.containsKey(key)) {
                    mAllVisibilityMetrics.put(key, new HashMap<>());
                }
                HashMap<String, ViewVisibilityMetrics> viewVisibilityMetrics = mAllVisibilityMetrics.get(key);
                if (viewVisibilityMetrics == null) {
                    viewVisibilityMetrics = new HashMap<>();
                    mAllVisibilityMetrics.put(key, viewVisibilityMetrics);
                }
                WritableArray visible = Arguments.createArray();
                WritableArray invisible = Arguments.createArray();
                ReadableMapKeySetIterator iterator = value.keySetIterator();
                while (iterator.hasNextKey()) {
                    String viewKey = iterator.nextKey();
                    // Entries whose value is not a number are not view tags and are skipped.
                    if (value.getType(viewKey) != ReadableType.Number) continue;
                    int viewTag = value.getInt(viewKey);
                    View view = null;
                    try {
                        final UIManager uiManager = UIManagerHelper.getUIManagerForReactTag(ctx, viewTag);
                        if (uiManager != null) {
                            view = uiManager.resolveView(viewTag);
                        }
                    } catch (Exception e) {}
                    // Tags that no longer resolve to a view are skipped silently, and their stored
                    // metrics stay as they were.
                    if (view == null) continue;
                    ViewVisibilityMetrics prevViewVisibilityMetrics = viewVisibilityMetrics.get(viewKey);
                    // A view with no earlier metrics counts as not visible at distance 0.
                    boolean prevIsVisible = prevViewVisibilityMetrics != null && prevViewVisibilityMetrics.getIsVisible();
                    int prevDistanceToVisible = prevViewVisibilityMetrics != null ? prevViewVisibilityMetrics.mDistanceToVisible : 0;
                    ViewVisibilityMetrics viewVisibilityMetric = ViewVisibilityMetrics.updateViewVisibilityMetrics(ctx,
                            view,
                            prevViewVisibilityMetrics,
                            mViewabilityDurationsMap.get(key) != null ? mViewabilityDurationsMap.get(key) : viewabilityDuration,
                            invisibilityReportThreshold,
                            mVisibleOffsets.get(key));
                    viewVisibilityMetrics.put(viewKey, viewVisibilityMetric);
                    // Reported only on the change from not visible to visible, so a view that
                    // stays visible is emitted once.
                    if (viewVisibilityMetric.getIsVisible() && !prevIsVisible) {
                        visible.pushString(viewKey);
                    }
                    // Hidden views are reported only when their snapped distance changes. A view
                    // that stays at the same distance sends nothing.
                    if (!viewVisibilityMetric.getIsVisible() && viewVisibilityMetric.mDistanceToVisible != prevDistanceToVisible) {
                        WritableMap invisibleViewMetric = Arguments.createMap();
                        invisibleViewMetric.putString("viewKey", viewKey);
                        invisibleViewMetric.putInt("distanceToVisible", viewVisibilityMetric.mDistanceToVisible);
                        invisible.pushMap(invisibleViewMetric);
                    }
                }
                if (visible.size() > 0) {
                    views.putArray(key, visible);
                    hasVisible = true;
                }
                if (invisible.size() > 0) {
                    invisibleViews.putArray(key, invisible);
                    hasInvisible = true;
                }
            }
            // Payloads map each key to its array. The visible array holds view keys; the invisible
            // array holds entries with viewKey and distanceToVisible.
            if (hasVisible) ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(DETECT_VISIBLE_EVENT_NAME, views);
            if (hasInvisible) ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(DETECT_INVISIBLE_EVENT_NAME, invisibleViews);
            // The block is cleared before reposting, so the next scheduled pass can run.
            mHasBlock = false;
            // Start the next run
            mHandler.postDelayed(runnable, getRefreshRate());
        });
    }

    /**
     * For example, a stored 2000 ms is returned as is, while 0 or 50 becomes 100.
     */
    long getRefreshRate() {
        if (mRefreshRate > MINIMUM_REFRESH_RATE_MS) return mRefreshRate;
        return MINIMUM_REFRESH_RATE_MS;
    }

    long getViewabilityDuration() {
        if (mViewabilityDuration > MINIMUM_VIEWABILITY_DURATION_MS) return mViewabilityDuration;
        return MINIMUM_VIEWABILITY_DURATION_MS;
    }

    /**
     * With the floor of 100, a hidden view must move at least 100 dp before a new distance is
     * reported.
     */
    int getInvisibilityReportThreshold() {
        if (mInvisibilityReportThreshold > MINIMUM_INVISIBILITY_REPORT_THRESHOLD) return mInvisibilityReportThreshold;
        return MINIMUM_INVISIBILITY_REPORT_THRESHOLD;
    }

    /**
     * Passes itself to detectVisibility so that the same instance is reposted after each pass.
     */
    private static class VisibilityRunnable implements Runnable {

        private RNUIVisibilityManager mVisibilityManager;
        private Handler mHandler;
        private long mRefreshRate;

        private VisibilityRunnable(RNUIVisibilityManager visibilityManager, Handler handler, long refreshRate) {
            mVisibilityManager = visibilityManager;
            mHandler = handler;
            mRefreshRate = refreshRate;
        }

        @Override
        public void run() {
            mVisibilityManager.detectVisibility(this);
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Ends polling when the React instance is torn down.
        stopObserving();
    }

    @Override
    public String getName() {
        return "RNUIVisibilityManager";
    }

    @Override
    public Map<String, Object> getConstants() {
        // Only the event names, the offset key names and the threshold key are exported;
        // refreshRate and viewabilityDuration are not among them.
        return new HashMap<String, Object>() {{
            put("detectVisible", DETECT_VISIBLE_EVENT_NAME);
            put("detectInvisible", DETECT_INVISIBLE_EVENT_NAME);
            put("visibleOffset", VISIBLE_OFFSET);
            put("top", TOP);
            put("left", LEFT);
            put("right", RIGHT);
            put("bottom", BOTTOM);
            put("invisibilityReportThreshold", INVISIBILITY_REPORT_THRESHOLD_KEY);
        }};
    }

    /**
     * Uses the density bucket over 160, as the conversion back to dp does: at 320 dpi, 10 dp gives 20 px.
     */
    public static int dpToPx(Context ctx, int dp) {
        final float densityMultiplier = ctx.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * densityMultiplier);
    }

    /**
     * A snapshot for one view in one pass. A new instance is built each pass and carries state
     * forward from the previous one.
     */
    private static class ViewVisibilityMetrics {
        private boolean mIsVisible = false;
        /**
         * Time in ms when the view was first seen overlapping the root; 0 means it has not
         * overlapped yet.
         */
        private long mFirstViewableDate = 0;
        /**
         * Distance in dp from the hidden view to the root's edge; 0 when overlapping or not shown.
         */
        private int mDistanceToVisible = 0;

        private boolean getIsVisible() {
            return mIsVisible;
        }

        /**
         * Offsets are cut to whole dp before conversion, so 2.5 becomes 2. At 320 dpi, a 10 dp top
         * offset on a view at y=500 with height 100 gives top 480 and bottom 600.
         */
        private static Rect createWindowRect(ReactApplicationContext ctx, View view, ReadableMap visibleOffset) {
            int visibleOffsetTop = dpToPx(ctx, (int) getDoubleInMapForKey(visibleOffset, TOP, 0));
            int visibleOffsetLeft = dpToPx(ctx, (int) getDoubleInMapForKey(visibleOffset, LEFT, 0));
            int visibleOffsetRight = dpToPx(ctx, (int) getDoubleInMapForKey(visibleOffset, RIGHT, 0));
            int visibleOffsetBottom = dpToPx(ctx, (int) getDoubleInMapForKey(visibleOffset, BOTTOM, 0));
            final int[] location = new int[2];
            view.getLocationInWindow(location);
            final int height = view.getMeasuredHeight() + visibleOffsetTop + visibleOffsetBottom;
            final int width = view.getMeasuredWidth() + visibleOffsetLeft + visibleOffsetRight;
            return new Rect(location[0] - visibleOffsetLeft,
                               location[1] - visibleOffsetTop,
                               location[0] - visibleOffsetLeft + width,
                               location[1] - visibleOffsetTop + height);
        }

        private static double getDoubleInMapForKey(ReadableMap map, String key, double defaultValue) {
            // A missing key or an explicit null both fall back to the default.
            return map != null && map.hasKey(key) && !map.isNull(key) ? map.getDouble(key) : defaultValue;
        }

        private static ViewVisibilityMetrics updateViewVisibilityMetrics(ReactApplicationContext ctx, View child, ViewVisibilityMetrics prev, long viewabilityDuration, int reportThreshold, ReadableMap visibleOffset) {
            ViewVisibilityMetrics metrics = new ViewVisibilityMetrics();
            // A view that is not shown, or has no root, counts as not visible at distance 0.
            if (!child.isShown()) return metrics;
            View parent = child.getRootView();
            if (parent == null) return metrics;
            Rect visibleChildRect = createWindowRect(ctx, child, visibleOffset);
            Rect parentRect = createWindowRect(ctx, parent, null);
            // intersect replaces parentRect with the overlap only when it returns true, so the
            // distance code below still sees the full root rectangle.
            if (parentRect.intersect(visibleChildRect)) {
                metrics.mFirstViewableDate = prev != null && prev.mFirstViewableDate != 0 ? prev.mFirstViewableDate : new Date().getTime();
                // Visible only once the overlap outlasts the duration. With 1000 ms, a pass 500 ms
                // after first overlap is not visible; one 1100 ms after is. While waiting, the
                // distance is 0, so a non-zero previous distance leads to an invisible report at
                // 0.
                metrics.mIsVisible = new Date().getTime() - metrics.mFirstViewableDate > viewabilityDuration;
                return metrics;
            }
            // A view above the root is measured from its bottom to the root's top; otherwise the
            // root's bottom is measured to the view's top.
            if (visibleChildRect.bottom < parentRect.top) {
                metrics.mDistanceToVisible = parentRect.top - visibleChildRect.bottom;
            } else {
                metrics.mDistanceToVisible = visibleChildRect.top - parentRect.bottom;
            }
            metrics.mDistanceToVisible = (int) BBDfpBannerView.pxToDp(metrics.mDistanceToVisible, ctx);
            // Small moves keep the old distance. With a threshold of 100 and a previous 300 dp,
            // 350 stays 300 and is not reported, while 450 is kept and reported.
            if (prev != null && Math.abs(metrics.mDistanceToVisible - prev.mDistanceToVisible) < reportThreshold) {
                metrics.mDistanceToVisible = prev.mDistanceToVisible;
            }
            return metrics;
        }
    }

    /**
     * Per-key options. The duration is in seconds and truncated before it is multiplied, so 1.5
     * gives 1000 ms; a value of the wrong type is ignored.
     */
    @ReactMethod
    void addOptionsForKey(final ReadableMap options, final String key) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (options.hasKey(VISIBLE_OFFSET) && options.getMap(VISIBLE_OFFSET) instanceof ReadableMap) {
                    mVisibleOffsets.put(key, options.getMap(VISIBLE_OFFSET));
                }
                if (options.hasKey(VIEWABILITY_DURATION_KEY)) {
                    try {
                        Long duration = (long) options.getDouble(VIEWABILITY_DURATION_KEY);
                        mViewabilityDurationsMap.put(key, duration * DateUtils.SECOND_IN_MILLIS);
                    } catch (UnexpectedNativeTypeException ignored) {}
                }
            }
        });
    }

    /**
     * Global options. A new refresh rate takes effect when the current pass reposts, because the
     * repost reads getRefreshRate each time.
     */
    @ReactMethod
    void setOptions(final ReadableMap options) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Seconds are truncated before * 1000, so 0.5 becomes 0 and 2.7 becomes 2000; the
                // threshold is in dp. The getters then raise values that are too small to their
                // floors.
                if (options.hasKey(REFRESH_RATE_KEY)) mRefreshRate = (long) options.getDouble(REFRESH_RATE_KEY) * DateUtils.SECOND_IN_MILLIS;
                if (options.hasKey(VIEWABILITY_DURATION_KEY)) mViewabilityDuration = (long) options.getDouble(VIEWABILITY_DURATION_KEY) * DateUtils.SECOND_IN_MILLIS;
                if (options.hasKey(INVISIBILITY_REPORT_THRESHOLD_KEY)) mInvisibilityReportThreshold = (int) options.getDouble(INVISIBILITY_REPORT_THRESHOLD_KEY);
            }
        });
    }

    /**
     * Starts the loop on first use. Re-adding a key replaces its tag map but keeps its metrics, so
     * views that are already visible are not reported again.
     */
    @ReactMethod
    public void addViews(final String key, final ReadableMap viewTags) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                startObserving();
                mAllViews.put(key, viewTags);
            }
        });
    }

    @ReactMethod
    public void clearViews(final String key) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mAllViews.remove(key);
                mAllVisibilityMetrics.remove(key);
                mVisibleOffsets.remove(key);
                mViewabilityDurationsMap.remove(key);
            }
        });
    }

    @ReactMethod
    public void clearMetrics(final String key) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mAllVisibilityMetrics.remove(key);
            }
        });
    }
}
