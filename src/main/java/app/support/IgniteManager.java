/*
 * Starts and stops the Ignite service connection. initService waits about two seconds, then on the
 * UI thread initialises the SDK and connects. connect and disconnect act only once that step has
 * set service. Both pass the same lazily created callback, which reports connection results to
 * IgniteInstaller.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;

import com.welsavel.ignite.cl.aidl.IIgniteService;
import com.welsavel.ignite.cl.aidl.IgniteServiceSdk;

import in.mellavo.common.Analytics;

public class IgniteManager {

    public static IIgniteService service;
    public static IgniteConnectionCallback callback;

    public static void onAppInit(Context context) {
    }

    public static void onAppStop(Context context) {
    }

    public static void initService(Activity activity) {
        try {
            // The countdown's total and interval are both 2000 ms and onTick is empty, so the
            // timer only serves as a delay before onFinish.
            CountDownTimer startTimer = new CountDownTimer(2000, 2000) {
                @Override
                public void onTick(long l) { }

                @Override
                public void onFinish() {
                    // Init and connect are posted to the activity's UI thread. An exception there
                    // is logged and leaves service as it was.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                service = IgniteServiceSdk.INSTANCE.init(activity, "YOUR_IGNITE_APP_ID", "", true);
                                connect();
                            } catch (Exception e) {
                                Analytics.logException(e);
                            }
                        }
                    });
                }
            }.start();
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static void connect() {
        try {
            if(service != null) {
                IgniteConnectionCallback connectionCallback = getCallback();
                service.connect(connectionCallback);
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static void disconnect() {
        try {
            if(service != null) {
                service.disconnect(getCallback());
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static void shutdown() {
        disconnect();
    }

    /**
     * Returns one shared instance, so disconnect hands the SDK the same callback object that
     * connect registered.
     */
    public static IgniteConnectionCallback getCallback(){
        if(callback == null) {
            callback = new IgniteConnectionCallback();
        }
        return callback;
    }

}
