/*
 * Reports the current network as a short label, using the NetworkCapabilities query on API 23 and
 * up and the older NetworkInfo query below it. Both paths label Wi-Fi as "WIFI". For cellular they
 * give "roaming" when the telephony service reports roaming, and otherwise the network subtype
 * name. Anything they cannot classify falls back to "Undetermined". Each label is logged before it
 * is returned.
 */
package app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Build.VERSION_CODES
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import androidx.core.content.getSystemService
import com.hyprmx.android.sdk.utility.HyprMXLog

class ConnectionTypeProvider(
    private val context: Context,
) : ConnectionTypeSource {

    override fun getConnectionType(): String {
        return if (Build.VERSION.SDK_INT >= VERSION_CODES.M) {
            getBuildCodeMorGreater(context)
        } else {
            getLegacyBuildCode(context)
        }.also {
            HyprMXLog.d("Connection Type:$it")
        }
    }

    /**
     * Gives a label only when the active network is connected; any other transport, a missing
     * service or no active network all end as "Undetermined".
     */
    private fun getLegacyBuildCode(context: Context): String {
        val cm = context.getSystemService<ConnectivityManager>()
        val activeNetInfo = cm?.activeNetworkInfo
        val isConnected = activeNetInfo?.isConnected == true
        val isWifi = activeNetInfo?.type == ConnectivityManager.TYPE_WIFI
        val isMobile = activeNetInfo?.type == ConnectivityManager.TYPE_MOBILE
        return if (isConnected) {
            if (isWifi) {
                "WIFI"
            } else if (isMobile) {
                val telephonyManager = context.getSystemService<TelephonyManager>()
                if (telephonyManager?.isNetworkRoaming == true) {
                    "roaming"
                } else {
                    // If this subtype name is null, the trailing elvis turns it into
                    // "Undetermined" as well.
                    activeNetInfo?.subtypeName
                }
            } else {
                null
            }
        } else {
            null
        } ?: "Undetermined"
    }

    @RequiresApi(VERSION_CODES.M)
    private fun getBuildCodeMorGreater(context: Context): String {
        val connectivityManager = context.getSystemService<ConnectivityManager>()
        val capabilities =
            connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)

        // A network counts only when it has internet capability and is validated, so a Wi-Fi
        // network that has not passed validation reports "Undetermined".
        return if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ) {
            // Transports are tested in this order, so a network reporting both Wi-Fi and VPN
            // transports is labelled "WIFI", not "VPN".
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"

                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    val telephonyManager = context.getSystemService<TelephonyManager>()
                    if (telephonyManager?.isNetworkRoaming == true) {
                        "roaming"
                    } else {
                        // Even on this newer path the subtype name still comes from the
                        // NetworkInfo API.
                        connectivityManager?.activeNetworkInfo?.subtypeName
                    }
                }

                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "Bluetooth"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) -> "Wifi Aware"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> "Lowpan"
                else -> null
            }
        } else {
            null
        } ?: "Undetermined"
    }
}
