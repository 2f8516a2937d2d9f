/*
 * Drains every URL buffered in AccountDefender, from any session, and sends them in one request
 * with this session's stored user id. The list is copied and cleared under the shared mutex, so
 * URLs added during the send wait for the next flush.
 */
package com.evreren.mobile_sdk.account_defender

import com.evreren.mobile_sdk.local_data.LocalDataKey
import com.evreren.mobile_sdk.local_data.LocalDataStore
import com.evreren.mobile_sdk.session.PXSessionsManager
import kotlinx.coroutines.sync.withLock

internal class PendingUserIdFlush(private val sessionId: String) {

    suspend fun flush() {
        val session = PXSessionsManager.getSession(sessionId) ?: return
        // Without a stored USER_ID the buffer is left untouched.
        val userId = LocalDataStore.read(LocalDataKey.USER_ID, sessionId) ?: return
        val urls = arrayListOf<String>()

        AccountDefender.mutex.withLock {
            AccountDefender.pendingUrls.forEach { urls.add(it) }
            AccountDefender.pendingUrls.clear()
        }

        // An empty buffer sends nothing.
        if (urls.isNotEmpty()) {
            AccountDefender.handleSession(
                session = session.getConfiguration(),
                currentUserIdHash = userId,
                oldUserIdHash = null,
                accountUrls = urls,
            )
        }
    }
}
