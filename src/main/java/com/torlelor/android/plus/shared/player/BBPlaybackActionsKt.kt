package com.torlelor.android.plus.shared.player

/**
 * A top-level private const, visible only inside this file.
 */
private const val SPEED = "SPEED"

private const val PLAYBACK_REQUEST_CODE = 33
