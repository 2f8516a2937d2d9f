// Stand-in for the bot-defence SDK's com.evreren.mobile_sdk.EvreRenDelegate (not served by any
// registry): the callbacks of blocks and challenges.
package com.evreren.mobile_sdk

interface EvreRenDelegate {
    fun evrerenRequestBlockedHandler(appId: String?)
    fun evrerenChallengeSolvedHandler(appId: String?)
    fun evrerenChallengeCancelledHandler(appId: String?)
}
