/*
 * Callbacks for user actions coming from React Native; three receive the attribute wrapper and
 * three take no data.
 */
package com.torlelor.android.plus.event;

public interface IUserEventListener {
    void onLiveTVButtonClick();
    void onWatchlistClick();
    void onUserEvent(RNUserEventAttributes attributes);
    void onUserScrollEvent(RNUserEventAttributes attributes);
    void onDispatchMediaStripData(RNUserEventAttributes attributes);
    void onRNListViewUpdate();
}
