// Stand-in for the bot-defence SDK's public face com.evreren.mobile_sdk.EvreRen (not served by any
// registry). There is no bot-defence server: start keeps the app id, delegate and a new visitor id
// in memory and reports success; a response with the block status (403) counts as a block and is
// reported to the delegate as a blocked request.
package com.evreren.mobile_sdk

import android.app.Application
import com.evreren.mobile_sdk.main.PXPolicy
import java.util.UUID

object EvreRen {

    const val BLOCK_STATUS_CODE = 403

    var appId: String? = null
        private set
    var delegate: EvreRenDelegate? = null
        private set
    var policy: PXPolicy? = null
        private set
    private var visitorId: String? = null

    fun start(
        application: Application,
        appId: String,
        delegate: EvreRenDelegate?,
        enableDoctorCheck: Boolean,
        completion: ((Boolean) -> Unit)?
    ) {
        this.appId = appId
        this.delegate = delegate
        visitorId = UUID.randomUUID().toString()
        completion?.invoke(true)
    }

    fun vid(appId: String?): String? = visitorId

    fun setPolicy(policy: PXPolicy, appId: String?) {
        this.policy = policy
    }

    fun handleResponse(appId: String?, url: String, statusCode: Int): Boolean {
        if (statusCode != BLOCK_STATUS_CODE) {
            return false
        }
        delegate?.evrerenRequestBlockedHandler(this.appId)
        return true
    }

    fun headersForURLRequest(appId: String?): Map<String, String> {
        val vid = visitorId ?: return emptyMap()
        return mapOf("X-PX-APP-ID" to (this.appId ?: ""), "X-PX-VID" to vid)
    }
}
