/*
 * Provides extension helpers that build resource URIs, check network transports, format durations
 * and publish times as text, and log under the receiver's class name. isNetworkAvailable is the
 * link to ErrorUtility: when no network has a usable transport, it queues the parent id there to
 * be notified later. The time helpers take epoch seconds, except the duration formatters, which
 * take seconds or milliseconds as their names say.
 */
package com.torlelor.android.plus.shared.utils

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Log
import com.torlelor.android.plus.shared.data.IconArtProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Uses the resource entry name, so a drawable whose entry name is radio_art yields
 * RESOURCE_ROOT_URI followed by radio_art.
 */
fun Context.toLocalUri(drawableId: Int): Uri {
    return Uri.parse(RESOURCE_ROOT_URI + this.resources.getResourceEntryName(drawableId))
}

fun Context.isNetworkAvailable(
    errorHandler: ErrorUtility,
    parentId: String,
    notifyCallback: (String) -> Unit
): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Returns true at the first network whose capabilities report Wi-Fi, cellular or Ethernet, and
    // skips networks that report no capabilities.
    manager.allNetworks.forEach { network ->
        manager.getNetworkCapabilities(network)?.let { networkCapabilities ->
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return true
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return true
            }
        }
    }
    // Reached only when no network qualified, so the id waits in errorHandler until a network
    // becomes available.
    errorHandler.setNodeToWait(parentId, manager, notifyCallback)
    return false
}

val ContextWrapper.isAutomotive: Boolean
    get() {
        return packageManager.hasSystemFeature("android.hardware.type.automotive")
    }

/**
 * Hours appear only when non-zero and are not padded: 3725 gives 1:02:05, while 125 gives 02:05.
 */
fun Int.getDurationFromSeconds(): String {
    val hrs = this / HOUR_IN_SECONDS
    val mins = ((this % HOUR_IN_SECONDS) / MIN_IN_SECONDS).prependZero()
    val secs = (this % MIN_IN_SECONDS).prependZero()
    return if (hrs != 0) {
        "$hrs:$mins:$secs"
    } else {
        "$mins:$secs"
    }
}

fun Int.getDurationFromMillis(): String {
    return (this / MILLISECONDS_FACTOR).getDurationFromSeconds()
}

fun Int.prependZero(): String {
    return if (this < 10) {
        "0$this"
    } else {
        this.toString()
    }
}

/**
 * The receiver is a publish time in epoch seconds. A difference of 90000 seconds gives "1 day ago"
 * and 7300 gives "2 hrs ago". Anything under two minutes, including a time ahead of now, falls
 * through to "1 min ago".
 */
fun Long.getNewsTiming(): String {
    val currentTime = (System.currentTimeMillis() / MILLISECONDS_FACTOR).toInt()
    val secondsDiff = currentTime - this
    val daysDiff = secondsDiff / DAY_IN_SECONDS
    if (daysDiff >= 1) {
        return if (daysDiff == 1L) {
            "1 day ago"
        } else {
            "$daysDiff days ago"
        }
    }
    val hoursDiff = (secondsDiff % DAY_IN_SECONDS) / HOUR_IN_SECONDS
    if (hoursDiff >= 1) {
        return if (hoursDiff.toInt() == 1) {
            "1 hr ago"
        } else {
            "$hoursDiff hrs ago"
        }
    }
    val minutesDiff = (secondsDiff % HOUR_IN_SECONDS) / MIN_IN_SECONDS
    return if (minutesDiff > 1) {
        "$minutesDiff mins ago"
    } else {
        "1 min ago"
    }
}

/**
 * Compares day of year and year with today, then with the calendar moved back one day, so
 * yesterday is found across a year boundary too. Older dates use the month-name format.
 */
fun Long.getDateInfoFromPublished(): String {
    val date = Date(this * MILLISECONDS_FACTOR)
    val cal1 = Calendar.getInstance()
    cal1.time = date
    val day1 = cal1.get(Calendar.DAY_OF_YEAR)
    val year1 = cal1.get(Calendar.YEAR)
    val cal2 = Calendar.getInstance()
    if ((day1 == cal2.get(Calendar.DAY_OF_YEAR)) && (year1 == cal2.get(Calendar.YEAR))) {
        return "Today"
    }
    cal2.add(Calendar.DAY_OF_YEAR, -1)
    if ((day1 == cal2.get(Calendar.DAY_OF_YEAR)) && (year1 == cal2.get(Calendar.YEAR))) {
        return "Yesterday"
    }
    return onscreenDateFormat.format(date.time)
}

fun Long.getDateString(): String {
    val date = Date(this * MILLISECONDS_FACTOR)
    return analyticsDateFormat.format(date.time)
}

/**
 * Null gives 0, and 5 seconds gives 5000.
 */
fun Int?.durationInMillis() = (this?.times(MILLISECONDS_FACTOR)?.toLong() ?: 0L)

/**
 * The receiver is in milliseconds: 3725000 gives 1:02:05 and 125000 gives 02:05, with hours
 * unpadded.
 */
fun Long.toRecentlyPlayedDurationDisplayFormat(): String {
    val totalSeconds = this / MILLISECONDS_FACTOR
    val hours = totalSeconds / HOUR_IN_SECONDS
    val minutes = (totalSeconds % HOUR_IN_SECONDS) / MIN_IN_SECONDS
    val seconds = totalSeconds % MIN_IN_SECONDS

    return when (hours > 0) {
        true -> String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds)
        else -> String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
    }
}
/**
 * Null maps to Uri.EMPTY rather than null, so callers can compare the result against Uri.EMPTY.
 */
fun String?.toUri(): Uri {
    return if (this != null) {
        Uri.parse(this) ?: Uri.EMPTY
    } else Uri.EMPTY
}

/**
 * A null string skips the provider and goes straight to the local drawable named by filename.
 */
fun String?.getLocalOrProviderUri(filename: String): Uri {
    return if (this == null) {
        Uri.parse(RESOURCE_ROOT_URI + filename)
    } else {
        // Fall back to the local drawable when the provider yields an empty URI
        IconArtProvider.mapUri(this.toUri(), Uri.parse(RESOURCE_ROOT_URI + filename)).let {
            if (it == Uri.EMPTY) {
                Uri.parse(RESOURCE_ROOT_URI + filename)
            } else {
                it
            }
        }
    }
}

fun String?.isNotNullOrEmpty(): Boolean {
    return !(this == null || this.isEmpty())
}
/**
 * The simple name of the runtime class, which is null for anonymous classes.
 */
private val Any.TAG: String?
    get() = this::class.simpleName

fun Any.logd(message: String, exception: Throwable? = null) = Log.d(TAG, message, exception)

fun Any.logv(message: String, exception: Throwable? = null) = Log.v(TAG, message, exception)

fun Any.logw(message: String, exception: Throwable? = null) = Log.w(TAG, message, exception)

fun Any.logi(message: String, exception: Throwable? = null) = Log.i(TAG, message, exception)

fun Any.loge(message: String, exception: Throwable? = null) = Log.e(TAG, message, exception)

private const val DAY_IN_SECONDS = 86400

private const val HOUR_IN_SECONDS = 3600

private const val MIN_IN_SECONDS = 60

/**
 * Both formats take the default locale at the time they are created, and analyticsDateFormat does
 * not pad the month or day.
 */
private val onscreenDateFormat: SimpleDateFormat = SimpleDateFormat("MMMM d, yyyy")

private val analyticsDateFormat: SimpleDateFormat = SimpleDateFormat("M/d/yyyy")
