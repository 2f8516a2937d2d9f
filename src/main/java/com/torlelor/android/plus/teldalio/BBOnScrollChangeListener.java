/*
 * Receives a view's new scroll offsets along with the previous ones after each change.
 */
package com.torlelor.android.plus.teldalio;

import android.view.View;

public interface BBOnScrollChangeListener {
    void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
}
