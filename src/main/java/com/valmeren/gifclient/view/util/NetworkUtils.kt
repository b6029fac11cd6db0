/*
 * Reports whether the active network is connected, answering false when there is no active network
 * at all, since null never equals true.
 */
package com.valmeren.gifclient.view.util

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtils {
    /**
     * True when the active network is connected.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
