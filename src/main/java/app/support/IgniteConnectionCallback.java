/*
 * Relays Ignite service connection events to IgniteInstaller, whose static state decides whether
 * install and inventory requests may run.
 */
package app.support;

import android.util.Log;

import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback;

import in.mellavo.common.Analytics;

class IgniteConnectionCallback implements IConnectionCallback {

    @Override
    public void onConnected() {
        Log.d("wordsearch", "Ignite Connected with Ignite Service");
        IgniteInstaller.onConnected();
    }

    @Override
    public void onDisconnected(String format) {
        try {
            Log.d("wordsearch", "Ignite Disconnected with Ignite Service:" + format);
            // A failure while reporting the disconnect is logged to Analytics instead of escaping
            // the callback.
            IgniteInstaller.onConnectionFailed(format);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }
}
