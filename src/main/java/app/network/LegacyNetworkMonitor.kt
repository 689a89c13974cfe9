/*
 * Reports network availability changes to a set of NetworkChangeListener objects on API 21 and up,
 * using a NetworkRequest built with no added criteria. The class is its own ConnectivityManager
 * callback. Adding the first listener triggers registration, and removing the last one
 * unregisters. onAvailable and onLost send true or false to all listeners.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi
import com.hyprmx.android.sdk.utility.HyprMXLog

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class LegacyNetworkMonitor(private val context: Context) : ConnectivityManager.NetworkCallback(), AdCache {

    private val listeners = HashSet<NetworkChangeListener>()

    /**
     * Adds a [NetworkChangeListener] to monitor
     * @param listener The listener you want to add
     */
    override fun addListener(listener: NetworkChangeListener) {
        listeners.add(listener)

        if (listeners.count() == 1) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val builder = NetworkRequest.Builder()
            // registerNetworkCallback reports each network that matches the request, not only the
            // default one, so onAvailable and onLost can fire once per network.
            cm.registerNetworkCallback(builder.build(), this)
        }
    }

    /**
     * Removes a [NetworkChangeListener] from the monitor
     * @param listener The listener that will be removed from the monitor
     */
    override fun removeListener(listener: NetworkChangeListener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            try {
                // An IllegalStateException from unregistering is logged and swallowed rather than
                // passed to the caller.
                cm.unregisterNetworkCallback(this)
            } catch (ex: IllegalStateException) {
                HyprMXLog.d("Exception caught de-registering the network monitor")
            }
        }
    }

    override fun onAvailable(network: Network) {
        listeners.forEach { it.onConnectionChanged(true) }
    }

    override fun onLost(network: Network) {
        listeners.forEach { it.onConnectionChanged(false) }
    }
}
