/*
 * Gets a token result from the collector in one or two requests that share one sender, session,
 * app id and DeviceInfo. The first request carries no challenge. When it returns no tokens, a
 * second request sends the challenge and a key computed from it and the device model. Each
 * response's label and vid replace the earlier ones. If no tokens arrive, or no challenge comes
 * back, the method throws an Exception.
 */
package com.evreren.mobile_sdk.token

import com.evreren.mobile_sdk.api_data.ApiRequestSender
import com.evreren.mobile_sdk.detections.DetectionContext
import com.evreren.mobile_sdk.detections.device.DeviceInfo
import com.evreren.mobile_sdk.extensions.correctForDuplicates
import com.evreren.mobile_sdk.session.PXSessionsManager
import com.evreren.mobile_sdk.session.SessionData
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.util.UUID

internal class DefaultTokenProvider : TokenProvider {

    override suspend fun createToken(sessionData: SessionData,
                                     fallbackLabel: String,
                                     detectionContext: DetectionContext): TokenResult {
        val sender = ApiRequestSender()
        val appId = PXSessionsManager.appId
        val deviceModel = detectionContext.device.deviceModel
        val time = System.currentTimeMillis().correctForDuplicates()
        // The corrected time fills the UUID's high 64 bits and 1 fills the low 64 bits.
        val deviceInfo = DeviceInfo(UUID(time, 1).toString(), deviceModel)

        var collectorResponse = sender.send(
            sessionData,
            appId,
            deviceInfo,
            detectionContext,
            null,
            null,
            fallbackLabel,
            null,
            null,
            null,
            null
        )

        val label = collectorResponse.label ?: fallbackLabel
        // When the response has no vid, the vid of the session's previous token result is used, so
        // vid always ends up equal to guid.
        val guid = collectorResponse.vid ?: sessionData.tokenResult?.vid
        val vid = collectorResponse.vid ?: guid
        val responseLabel = collectorResponse.label ?: label

        if (vid != null && responseLabel != null && collectorResponse.tokens.isNotEmpty()) {
            return TokenResult(vid, responseLabel, collectorResponse.tokens)
        }

        // A response without tokens must carry a challenge, or the call fails here.
        val challenge = collectorResponse.challenge ?: throw Exception()

        // The first four UTF-8 bytes of the device model as a big-endian int; zero when shorter
        var deviceModelBytes = ByteArray(4)
        try {
            deviceModelBytes = deviceModel.toByteArray(Charsets.UTF_8)
        } catch (e: UnsupportedEncodingException) {
        }
        val deviceModelKey = if (deviceModelBytes.size < 4) 0 else ByteBuffer.wrap(deviceModelBytes).int

        // The first mix combines opA and opB using seedA, and its result is mixed with opC using
        // seedB, both reduced by rounds. The final value is XORed with the device model key.
        val key = challenge.run {
            mix(mix(opA, opB, seedA, rounds), opC, seedB, rounds)
        }.xor(deviceModelKey)

        // The second request adds the challenge, the key and the guid, and sends the label from
        // the first response.
        collectorResponse = sender.send(
            sessionData,
            appId,
            deviceInfo,
            detectionContext,
            challenge,
            key,
            label,
            guid,
            null,
            null,
            null
        )

        val newLabel = collectorResponse.label ?: label
        val newVid = collectorResponse.vid ?: vid
        if (newVid != null && newLabel != null && collectorResponse.tokens.isNotEmpty()) {
            return TokenResult(newVid, newLabel, collectorResponse.tokens)
        }

        throw Exception()
    }

}
