/*
 * Persists one playback speed in private SharedPreferences and maps it to the drawable and string
 * resources for the speed control. The init block loads the stored value through the speedSetting
 * setter. speedPressed steps the speed through a fixed cycle, and the setter writes each changed
 * value back.
 */
package com.torlelor.android.plus.shared.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.torlelor.android.plus.shared.R

// speed settings
private const val SPEED1 = 1f
private const val SPEED8 = .8f
private const val SPEED11 = 1.1f
private const val SPEED15 = 1.5f
private const val SPEED17 = 1.7f
private const val SPEED2 = 2f

// remembers the user's playback speed
class PlayerSpeedPreferences internal constructor(ctx: Context) {
    private val tag: String = javaClass.simpleName
    /**
     * The class's simple name is both the preferences file name and the only key, so each file
     * stores a single float.
     */
    private val sharedPreferences: SharedPreferences = ctx.getSharedPreferences(tag, Context.MODE_PRIVATE)
    /**
     * Matching uses exact float equality, so a stored value that equals none of the constants
     * falls back to the 1x icon.
     */
    val controlIcon: Int
        get() {
            return when (speedSetting) {
                SPEED1 -> R.drawable.icon_44_speed_10
                SPEED11 -> R.drawable.icon_44_speed_11
                SPEED15 -> R.drawable.icon_44_speed_15
                SPEED17 -> R.drawable.icon_44_speed_17
                SPEED2 -> R.drawable.icon_44_speed_20
                SPEED8 -> R.drawable.icon_44_speed_08
                else -> R.drawable.icon_44_speed_10
            }
        }

    val controlString: Int
        get() {
            return when (speedSetting) {
                SPEED1 -> R.string.play_speed_text1
                SPEED11 -> R.string.play_speed_text11
                SPEED15 -> R.string.play_speed_text15
                SPEED17 -> R.string.play_speed_text17
                SPEED2 -> R.string.play_speed_text2
                SPEED8 -> R.string.play_speed_text8
                else -> R.string.play_speed_notification_text
            }
        }

    var speedSetting: Float = SPEED1
        set(value) {
            // A value is written only when it changes, which avoids redundant commits. apply
            // persists the value asynchronously.
            if (value != field) {
                sharedPreferences.edit().putFloat(tag, value).apply()
                Log.d(tag, "speed preference, new value is $value")
            }
            field = value
        }

    init {
        // The backing field starts at SPEED1, so a stored value of 1 skips the write. A stored 1.5
        // differs from it and is written again under the same key.
        speedSetting = sharedPreferences.getFloat(tag, SPEED1)
        Log.i(tag, "setting speed preference $speedSetting")
    }

    fun speedPressed(): Float {
        // options are 1, 1.1, 1.5, 1.7, 2, .8
        speedSetting = when (speedSetting) {
            SPEED1 -> {
                SPEED11
            }
            SPEED11 -> {
                SPEED15
            }
            SPEED15 -> {
                SPEED17
            }
            SPEED17 -> {
                SPEED2
            }
            SPEED2 -> {
                SPEED8
            }
            else -> {
                SPEED1
            }
        }
        Log.d(tag, "speedPressed() setting speed to $speedSetting")
        return speedSetting
    }
}
