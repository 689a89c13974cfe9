/*
 * Static helpers that read device and app state from Android system services through an Activity:
 * memory, battery, volume, network, airplane mode and local time. App memory is the only cached
 * value. getAppMemoryMb returns the last figure and may start a background thread to update it, so
 * the first read gives 0 and later reads can lag. getFreeMemory builds on that cached figure.
 */
package ads.stats;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Debug;
import android.provider.Settings;

import java.util.TimeZone;

import app.support.NativeBridge;

public class DeviceInfo {
    /**
     * Written by the background thread in updateAppMemory and read by getAppMemoryMb with no
     * synchronization.
     */
    private static long appMemoryMb = 0;
    private static long lastMemoryRefreshTime = 0;

    public static long getLocalTimeSeconds() {
        long nowMillis = System.currentTimeMillis();
        long utcSeconds = nowMillis / 1000;
        long offset = TimeZone.getDefault().getOffset(nowMillis);
        // Adds the default zone's offset in seconds, including daylight saving at
        // this instant. For example, an offset of 7200000 ms adds 7200.
        return utcSeconds + offset / 1000;
    }

    /**
     * availMem is in bytes, and integer division by 1048576 gives whole megabytes. For example,
     * 1610612736 bytes gives 1536.
     */
    public static long getAvailableMemoryMb(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem / (1024 * 1024);
    }

    public static float getBatteryLevelPercent(Activity activity) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing to later ones.
        Intent batteryStatus = activity.registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Float division keeps fractions. For example, level 45 with scale 50 gives 90.0.
        return (float) level / scale * 100.0F;
    }

    public static int getVolumePercent(Activity activity) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Integer arithmetic truncates. For example, 7 of 15 gives 700/15, which is 46.
        return currentVol * 100 / maxVol;
    }

    public static long getAppMemoryMb() {
        refreshAppMemoryAsync();
        return appMemoryMb;
    }
    public static int getDownstreamBandwidthMbps(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());

        if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            // Integer division drops the remainder, so 25600 kbps gives 25. The method returns 0
            // when there is no active network capability set or no internet capability.
            return capabilities.getLinkDownstreamBandwidthKbps() / 1000; // convert to Mbps
        }
        return 0;
    }

    public static String getNetworkType(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());

        if (capabilities != null) {
            boolean isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            boolean isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);

            // Wi-Fi wins when both transports are present. Any other transport, such as ethernet,
            // falls through to "no_internet".
            if (isWifi) return "wifi";
            if (isCellular) return "mobile_data";
        }

        return "no_internet";
    }

    public static long getFreeMemory() {
        long appMem = getAppMemoryMb();
        Runtime runtime = Runtime.getRuntime();

        long maxHeap = runtime.maxMemory() / (1024 * 1024);
        // Subtracts the cached app PSS figure, which may be 0 or stale, from the runtime maximum
        // heap in MB. For example, 512 minus 180 gives 332.
        return maxHeap - appMem;
    }

    public static boolean isAirplaneModeOn(Activity activity) {
        return Settings.Global.getInt(
                activity.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isCharging(Activity activity) {
        Intent intent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private static void updateAppMemory() {
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);
        // Total PSS is reported in kilobytes, so dividing by 1024 gives megabytes.
        appMemoryMb = memInfo.getTotalPss() / 1024;
    }

    public static void refreshAppMemoryAsync() {
        long now = NativeBridge.getSeconds();
        // The gap must exceed 30 seconds. The initial timestamp of 0 makes the first call refresh.
        if (now - lastMemoryRefreshTime <= 30) return;

        // The timestamp is set before the thread starts, so calls within the next 30 seconds
        // return early and start no second thread.
        lastMemoryRefreshTime = now;
        new Thread(() -> updateAppMemory()).start();
    }
}
