/*
 * Lets a component send one of the Events with an optional WritableMap payload.
 */
package com.torlelor.android.plus.mediaplayer;

import com.facebook.react.bridge.WritableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

interface EventEmitter {
    void emitEvent(@Nonnull Events event, @Nullable WritableMap data);
}
