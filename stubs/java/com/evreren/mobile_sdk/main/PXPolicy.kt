// Stand-in for the bot-defence SDK's com.evreren.mobile_sdk.main.PXPolicy (not served by any
// registry): the SDK's settings, of which the app sets automatic request interception.
package com.evreren.mobile_sdk.main

class PXPolicy {
    private var requestsInterceptedAutomaticallyEnabled = true

    fun setRequestsInterceptedAutomaticallyEnabled(enabled: Boolean) {
        requestsInterceptedAutomaticallyEnabled = enabled
    }

    fun isRequestsInterceptedAutomaticallyEnabled(): Boolean = requestsInterceptedAutomaticallyEnabled
}
