/*
 * Holds the Ignite connection state and issues install, cancel and inventory requests to the
 * Ignite SDK instance. The connection callback flips the flag through onConnected and
 * onConnectionFailed, and each of these mirrors it to FlutterInstallBridge. Connecting also
 * triggers the first inventory load. Every request returns silently while disconnected, and SDK
 * exceptions go to Analytics.
 */
package app.support;

import android.os.Bundle;

import com.welsavel.ignite.cl.aidl.IgniteServiceSdk;
import com.welsavel.ignite.cl.aidl.client.common.RequestConfig;

import app.platform.FlutterInstallBridge;

import in.mellavo.common.Analytics;

public class IgniteInstaller {

    /**
     * Static and shared by all callers. It starts false, so requests made before the first
     * onConnected are dropped, not queued.
     */
    private static boolean connected = false;

    public static void onConnected() {
        connected = true;
        FlutterInstallBridge.setConnected(connected);
        loadInventory();
    }

    public static void onConnectionFailed(String reason) {
        connected = false;
        FlutterInstallBridge.setConnected(connected);
        FlutterInstallBridge.trackInstallEvent("ignite_fail", "", "", reason, "");
    }

    public static void install2(String packageName) {
        if(!connected) { return; }
        try {
            InstallResponseCallback installCallback = new InstallResponseCallback();
            // Progress and the result for this package arrive later on a new
            // InstallResponseCallback.
            IgniteServiceSdk.INSTANCE.instance().install(packageName, installCallback, new RequestConfig());
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static void cancelTask2(String id) {
        if(!connected) { return; }
        try {
            IgniteServiceSdk.INSTANCE.instance().cancelTask(id, new Bundle());
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static void loadInventory() {
        if(!connected) { return; }
        try {
            InventoryResponseCallback inventoryRequestCallback = new InventoryResponseCallback();
            IgniteServiceSdk.INSTANCE.instance().getInventory(inventoryRequestCallback, new Bundle(), new Bundle());
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

}
