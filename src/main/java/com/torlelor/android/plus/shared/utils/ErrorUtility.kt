/*
 * Holds menu node ids that failed for lack of a network and hands each one to a callback once a
 * network comes up. setNodeToWait queues an id and registers one network callback if none is
 * active, while addNodeToList only queues. The first onAvailable drains the queue, unregisters
 * itself and resets the flag so a later setNodeToWait registers again. It then clears the media
 * session's custom error so the playback state is rebuilt.
 */
package com.torlelor.android.plus.shared.utils

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

const val ERROR_ID_PREFIX = "error_media_id_"

class ErrorUtility(
    private val mediaSessionConnector: MediaSessionConnector,
    private val playerScope: CoroutineScope
) {

    private val tag: String = javaClass.simpleName

    /**
     * Guarded by its own monitor, since callers write to it and the connectivity callback thread
     * drains it.
     */
    private val listenerNodes: MutableList<String> by lazy {
        arrayListOf()
    }

    private lateinit var connectivityManager: ConnectivityManager
    /**
     * True while networkCallback is registered, so repeated calls register it only once.
     */
    private var didSetCallback = false
    private lateinit var callbackFunction: (String) -> Unit

    fun setNodeToWait(menuNodeId: String, manager: ConnectivityManager, notifyCallback: (String) -> Unit) {
        Log.e(tag, "menu node is waiting for the network $menuNodeId")
        synchronized(listenerNodes) {
            listenerNodes.add(menuNodeId)
        }
        // While the callback is registered, later calls only queue their id, and their manager and
        // notifyCallback are not used.
        if (!didSetCallback) {
            // Set before registering, since the callback may fire at once on another thread.
            callbackFunction = notifyCallback
            connectivityManager = manager
            // The request needs internet capability on Wi-Fi or cellular, and listing several
            // transports matches any one of them.
            manager.registerNetworkCallback(
                NetworkRequest
                    .Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build(),
                networkCallback
            )
            didSetCallback = true
        }
    }

    fun addNodeToList(menuNodeId: String){
        Log.e(tag, "addNodeToList $menuNodeId")
        synchronized(listenerNodes) {
            listenerNodes.add(menuNodeId)
        }
    }

    /**
     * Lazy, so the one instance registered in setNodeToWait is the same instance unregistered in
     * onAvailable.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback by lazy {
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                synchronized(listenerNodes) {
                    if (listenerNodes.isNotEmpty()) {
                        listenerNodes.forEach {
                            callbackFunction(it)
                            Log.e(tag, "menu node is called for $it")
                        }
                    }
                    listenerNodes.clear()
                }
                connectivityManager.unregisterNetworkCallback(this)
                didSetCallback = false
                playerScope.async {
                    mediaSessionConnector.setCustomErrorMessage(null)
                    mediaSessionConnector.invalidateMediaSessionPlaybackState()
                }
            }
        }
    }
}
