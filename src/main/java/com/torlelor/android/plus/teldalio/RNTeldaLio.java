/*
 * Keeps registered horizontal scroll views in the same table at the same X offset. JavaScript
 * registers each view by its React tag together with a section ID and a table ID. The view is
 * stored in a pool keyed by table and then section, and this module subscribes to its scroll
 * changes. When any pooled view scrolls, every view in each table that holds it is moved to the
 * same X. Registration, removal and the views' scroll callbacks all run on the UI thread, so the
 * pool is read and changed on a single thread.
 */
package com.torlelor.android.plus.teldalio;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.views.scroll.ReactHorizontalScrollView;

import java.util.HashMap;
import java.util.Map;

public class RNTeldaLio extends ReactContextBaseJavaModule
    implements BBOnScrollChangeListener {

    /**
     * Maps table ID to section ID to view. Registering the same section and table again replaces
     * the stored view.
     */
    private Map<String, HashMap<String, BBReactHorizontalScrollView>> mSyncPool = new HashMap<>();
    /**
     * Guards against re-entry, since scrollTo on another view fires that view's onScrollChanged,
     * which calls back here synchronously.
     */
    private boolean mApplyingScrollChangeUpdate = false;

    private static final String REACT_CLASS = "RNTeldaLio";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    public RNTeldaLio(ReactApplicationContext context) {
        super(context);
    }

    private void setOnScrollListener(BBReactHorizontalScrollView view) {
        view.addScrollListener(this);
    }

    private void removeOnScrollListener(BBReactHorizontalScrollView view) {
        view.removeScrollListener(this);
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Nested calls made while siblings are being moved return at once, so the offset of the
        // first view that scrolled drives the whole update.
        if(!mApplyingScrollChangeUpdate) {
            mApplyingScrollChangeUpdate = true;
            for (Map.Entry<String, HashMap<String, BBReactHorizontalScrollView>> entryTableID :
                    mSyncPool.entrySet()) {
                HashMap<String, BBReactHorizontalScrollView> tableSections = entryTableID.getValue();
                // A view registered in more than one table keeps all of those tables in sync.
                if(tableSections.containsValue(v)) {
                    for (Map.Entry<String, BBReactHorizontalScrollView> entrySectionID :
                            tableSections.entrySet()) {
                        ReactHorizontalScrollView scrollView = entrySectionID.getValue();
                        // For example, if A scrolls to 120 while B sits at 80, B is moved to 120
                        // and A, already there, is skipped. The Y offset passed is 0.
                        if(scrollView.getScrollX() != scrollX) {
                            scrollView.scrollTo(scrollX, 0);
                        }

                    }
                }
            }
            // Cleared so that the next independent scroll is handled.
            mApplyingScrollChangeUpdate = false;
        }
    }

    @ReactMethod
    public void registerView(final int viewTag, final String sectionID, final String tableID) {
        // Runs on the UI thread, where the UI manager that owns the tag resolves it. Tags that do
        // not resolve to a BBReactHorizontalScrollView are ignored.
        UiThreadUtil.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        UIManager uiManager = UIManagerHelper.getUIManagerForReactTag(getReactApplicationContext(), viewTag);
                        View v = uiManager != null ? uiManager.resolveView(viewTag) : null;
                        if (v != null && v instanceof BBReactHorizontalScrollView) {
                            BBReactHorizontalScrollView scrollView = (BBReactHorizontalScrollView) v;
                            // The table's section map is created on the first registration for
                            // that table ID.
                            if (mSyncPool.get(tableID) == null) {
                                mSyncPool.put(tableID, new HashMap<>());
                            }
                            mSyncPool.get(tableID).put(sectionID, scrollView);
                            // Adding this module again is harmless, because the view's listener
                            // set ignores duplicates.
                            setOnScrollListener(scrollView);
                        }
                    }
                });
    }

    /**
     * Queued on the UI thread, so it runs after any registerView queued earlier for the same section.
     */
    @ReactMethod
    public void unregisterView(final String sectionID, final String tableID) {
        UiThreadUtil.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, BBReactHorizontalScrollView> tableSections = mSyncPool.get(tableID);
                        // Unknown tables or sections are ignored, and a table's map stays in the
                        // pool even after it becomes empty.
                        BBReactHorizontalScrollView scrollView = tableSections != null ? tableSections.remove(sectionID) : null;
                        if (scrollView != null) {
                            removeOnScrollListener(scrollView);
                        }
                    }
                });
    }
}
