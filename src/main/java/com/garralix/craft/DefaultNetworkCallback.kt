/*
 * Logs when a network becomes available, when it is lost and when its link properties change, for
 * the network request that VpnService makes on Android P and later. Each callback writes one debug
 * line and changes no state.
 */
package com.garralix.craft

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi

@SuppressLint("LongLogTag")
@RequiresApi(Build.VERSION_CODES.P)
class DefaultNetworkCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        Log.d("com.garralix.craft", "NetworkCallback.onAvailable $network")
    }

    override fun onLost(network: Network) {
        Log.d("com.garralix.craft", "NetworkCallback.onLost")
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        Log.d("com.garralix.craft", "NetworkCallback.onLinkPropertiesChanged $network }")
    }
}
