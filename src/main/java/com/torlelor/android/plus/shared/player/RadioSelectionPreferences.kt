/*
 * Remembers the selected radio region string in private SharedPreferences, keyed by the class's
 * simple name, and writes it back whenever it changes.
 */
package com.torlelor.android.plus.shared.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class RadioSelectionPreferences internal constructor(ctx: Context) {

    private val tag: String = javaClass.simpleName

    @get:Synchronized
    val sharedPreferences: SharedPreferences = ctx.getSharedPreferences(tag, Context.MODE_PRIVATE)
    var radioRegionParameter = "radio"
        set(value) {
            if (value != field) {
                sharedPreferences.edit().putString(tag, value).apply()
                Log.d(tag, "station region changed, new value is $value")
            }
            field = value
        }

    init {
        // A missing key yields an empty string, which replaces the radio default. Because it
        // differs from that default, the setter writes it back.
        radioRegionParameter = sharedPreferences.getString(tag, "").orEmpty()
    }
}
