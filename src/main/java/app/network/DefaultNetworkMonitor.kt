/*
 * Reports connectivity changes for the system's default network to a set of NetworkChangeListener
 * objects, on API 24 and up. The class is itself the ConnectivityManager callback. It registers
 * with the system when the first listener arrives and unregisters when the last one leaves. In
 * between, onAvailable and onLost pass true or false to every listener held.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.annotation.RequiresApi
import com.hyprmx.android.sdk.utility.HyprMXLog

@RequiresApi(Build.VERSION_CODES.N)
internal class DefaultNetworkMonitor(private val context: Context) : ConnectivityManager.NetworkCallback(), AdCache {

    private val listeners = HashSet<NetworkChangeListener>()

    /**
     * Adds a [NetworkChangeListener] to monitor
     * @param listener The listener you want to add
     */
    override fun addListener(listener: NetworkChangeListener) {
        listeners.add(listener)

        // Registration happens only when the set size reaches one after an add, so a second
        // distinct listener reuses the callback that is already registered.
        if (listeners.count() == 1) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(this)
        }
    }

    /**
     * Removes a [NetworkChangeListener] from the monitor
     * @param listener The listener that will be removed from the monitor
     */
    override fun removeListener(listener: NetworkChangeListener) {
        // remove returns false for an unknown listener, so only removing the final listener
        // unregisters the callback.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            try {
                cm.unregisterNetworkCallback(this)
            } catch (ex: IllegalStateException) {
                HyprMXLog.d("Exception caught de-registering the network monitor")
            }
        }
    }

    /**
     * The Network argument is not used, so listeners only learn whether the device is connected,
     * not which network changed.
     */
    override fun onAvailable(network: Network) {
        listeners.forEach { it.onConnectionChanged(true) }
    }

    override fun onLost(network: Network) {
        listeners.forEach { it.onConnectionChanged(false) }
    }
}
