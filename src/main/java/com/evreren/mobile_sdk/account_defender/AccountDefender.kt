/*
 * Buffers reported URLs and sends account-protection data for a session to the API. launchCheck
 * runs on a background coroutine and drops the URL unless a stored user id exists and the hybrid
 * flag matches the automatic-interception setting. Otherwise it appends the URL to the shared
 * pendingUrls list and arms one 5000 ms Timer per session id. handleSession collects detection
 * context, builds a time-based device id, sends it with the cookie, user id hashes and any URLs,
 * and stores the response on the session. launchCheck changes pendingUrls and timers only inside
 * mutex.
 */
package com.evreren.mobile_sdk.account_defender

import com.evreren.mobile_sdk.api_data.ApiRequestSender
import com.evreren.mobile_sdk.detections.DetectionCollector
import com.evreren.mobile_sdk.detections.device.DeviceInfo
import com.evreren.mobile_sdk.extensions.UniqueTime
import com.evreren.mobile_sdk.local_data.LocalDataKey
import com.evreren.mobile_sdk.local_data.LocalDataStore
import com.evreren.mobile_sdk.session.PXSessionsManager
import com.evreren.mobile_sdk.session.SessionData
import com.evreren.mobile_sdk.session.SessionState
import java.util.Timer
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object AccountDefender {

    val dispatcher: CoroutineDispatcher = Dispatchers.Default
    val api = ApiRequestSender()
    /**
     * Shared by all sessions; guard every access with mutex.
     */
    val pendingUrls = arrayListOf<String>()
    val mutex = Mutex()
    /**
     * Keyed by configuration session id; an entry that is present means a SessionExpiryTask was
     * already scheduled for that session, so no second timer is created.
     */
    var timers = hashMapOf<String, Timer>()

    fun launchCheck(url: String, sessionId: String, isHybridRequest: Boolean) {
        CoroutineScope(Dispatchers.Default).launch {
            withContext(dispatcher) {
                // An unknown session id, or a session with no stored USER_ID, ends the coroutine
                // without recording the URL.
                val session = PXSessionsManager.getSession(sessionId) ?: return@withContext

                LocalDataStore.read(LocalDataKey.USER_ID, sessionId = session.getConfiguration().sessionId) ?: return@withContext

                val requestsInterceptedAutomaticallyEnabled = session.getConfiguration().accountDefenderConfiguration.requestsInterceptedAutomaticallyEnabled

                // Continues only when the flag equals the setting: with automatic interception on,
                // only hybrid requests are accepted, and with it off, only non-hybrid ones are.
                if (!requestsInterceptedAutomaticallyEnabled && isHybridRequest ||
                    requestsInterceptedAutomaticallyEnabled && !isHybridRequest
                ) {
                    return@withContext
                }

                mutex.withLock {
                    pendingUrls.add(url)

                    // Only the first URL for a session with no timer arms one; later URLs just
                    // join the list and wait for that same timer.
                    if (timers[session.getConfiguration().sessionId] == null) {
                        val timer = Timer()
                        timers[session.getConfiguration().sessionId] = timer
                        timer.schedule(SessionExpiryTask(session.getConfiguration().sessionId), 5000L)
                    }
                }
            }
        }
    }

    internal suspend fun handleSession(
        session: SessionData,
        currentUserIdHash: String,
        oldUserIdHash: String? = null,
        accountUrls: ArrayList<String>? = null,
    ) {
        // With no application registered the method does nothing and no request is sent.
        PXSessionsManager.application?.let { application ->
            val collector = DetectionCollector(application)
            val context = collector.collect(SessionState.IDLE, session)
            val appId = PXSessionsManager.appId

            val deviceModel = context.deviceInfo.deviceModel
            // Bump the timestamp when it repeats so consecutive ids never collide
            var currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis == UniqueTime.lastTimestamp) {
                currentTimeMillis += 1L
            }
            UniqueTime.lastTimestamp = currentTimeMillis
            // The adjusted millisecond count becomes the high 64 bits and 1 the low bits, e.g. two
            // calls in millisecond 1000 give ids built from 1000 and 1001.
            val guid = UUID(currentTimeMillis, 1L).toString()
            val deviceInfo = DeviceInfo(guid, deviceModel)

            try {
                val response = api.send(
                    session,
                    appId,
                    deviceInfo,
                    context,
                    null,
                    null,
                    session.pxCookie?.cookie,
                    session.pxCookie?.token,
                    currentUserIdHash,
                    oldUserIdHash,
                    accountUrls,
                )

                // Reached only when send returns; any exception skips this update and is swallowed
                // below, so callers never see a failure.
                PXSessionsManager.updateSession(session.sessionId, response)
            } catch (e: Exception) {
                // Ignored
            } finally {
                // Runs whether or not the send succeeded, clearing the stored OLD_USER_ID whenever
                // an old hash was passed.
                oldUserIdHash?.let {
                    LocalDataStore.update(null, LocalDataKey.OLD_USER_ID, session.sessionId)
                }
            }
        }
    }
}
