/*
 * Reads the Play install referrer once per install and turns it into tracking events.
 * fetchReferrer stores the context in a static field. Unless the "install_referrer" flag in
 * "prefs_misc" is set, it connects InstallReferrerClient with this object as the listener. On a
 * successful setup, handleReferrerDetails decodes the referrer URL, pulls the utm_* parameters and
 * optional JSON fields from utm_content, and schedules delayed TrackingManager calls on Timer
 * threads. The flag is written only at the end of the 30-second tracking task, so the whole
 * sequence repeats on a later launch if that task never completes.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import in.mellavo.GameState;
import in.mellavo.common.RequestClient;
import in.mellavo.common.TrackingManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallReferrerReceiver implements InstallReferrerStateListener {
    /**
     * Set by fetchReferrer and read in the setup callback. It must be built before startConnection
     * so the callback can query it.
     */
    InstallReferrerClient referrerClient;
    private static GameState session;
    /**
     * Set by fetchReferrer. handleReferrerDetails and its timer tasks read it, so it must be set
     * before the referrer connection starts.
     */
    private static Context appContext;

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // Connection established.
                try {
                    Log.v("wordsearch", "InstallReferrer connected");
                    // The details are handled before the connection is ended, because
                    // getInstallReferrer needs the live connection.
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    handleReferrerDetails(response);
                    referrerClient.endConnection();
                } catch (RemoteException e) {
                }
                break;
            // These outcomes are only logged. No flag is written, so the next fetchReferrer call
            // tries again.
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app.
                Log.w("wordsearch", "InstallReferrer not supported");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // Connection couldn't be established.
                Log.w("wordsearch", "Unable to connect to the service");
                break;
            default:
                Log.w("wordsearch", "responseCode not found.");
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    /**
     * Runs on a timer thread, and sessionId is read when the timer fires. A session created during
     * the delay therefore switches the event from "missing" to "validating".
     */
    private void reportReferrerCode(String sessionId, final String refcode) {
         if (sessionId.equals("")) {
            TrackingManager.sendTracking("install", "code", "missing", "refid", refcode, "", "", "0", "");
         } else {
            TrackingManager.sendTracking("install", "code", "validating", "server", refcode, "auto", "", "0", "");
             Log.i("wordsearch", "Trying refcode:" + refcode);
         }
    }

    /**
     * Returns true only when the recorded installer package is one of the two listed names. A null
     * installer or any exception gives false.
     */
    public static boolean isInstalledFromPlayStore(Context context) {
        try {
            // A list with valid installers package name
            List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));

            // The package name of the app that has installed your app
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

            // true if your app has been downloaded from Play Store
            return installer != null && validInstallers.contains(installer);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return false;
    }

    public void handleReferrerDetails(ReferrerDetails referrerDetails) {
        // These defaults cover a null referrer: source "unknown" and every other utm field empty.
        String utmsource = "unknown", utmterm = "", utmcontent = "", utmcampaign = "";
        String installType = "install";
        String referrerUrl = referrerDetails.getInstallReferrer();
        // Joins the click and install-begin times in seconds; for example, click 1700 and begin
        // 1705 give "1700_1705".
        String refclicktime = referrerDetails.getReferrerClickTimestampSeconds() + "_" + referrerDetails.getInstallBeginTimestampSeconds();

        try {
            RequestClient.setAppContext(appContext);
            GameState.setAppContext(appContext);
            TrackingManager.setContext(appContext);
            session = GameState.getInstance();
            TrackingManager.getInstance();
            String sessionId = session.getSessionId();
            // A non-empty session id means a session already exists, so the install is reported as
            // "react" instead of "install".
            if (!sessionId.equals("")) {
                installType = "react";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String utmmedium = "";
            if (referrerUrl != null) {
                // The referrer is URL-decoded before splitting, so an encoded & or = inside a
                // value also splits it.
                referrerUrl = URLDecoder.decode(referrerUrl, "UTF-8");
                Log.d("wordsearch", "install referrer data: referrer decoded: " + referrerUrl);
                final String[] split = referrerUrl.split("&");
                Map<String, String> params = new HashMap<>();

                for (int i = 0; i < split.length; i++) {
                    // A part with no value ("key" or "key=") has no pair[1], throws and is
                    // skipped. "a=b=c" stores "b=c". For a duplicate key the later value wins.
                    String[] pair = split[i].split("=", 2);
                    try {
                        params.put(pair[0], pair[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (params.containsKey("utm_source")) {
                    utmsource = params.get("utm_source");
                }
                if (params.containsKey("utm_medium")) {
                    utmmedium = params.get("utm_medium");
                }
                if (params.containsKey("utm_term")) {
                    utmterm = params.get("utm_term");
                }
                if (params.containsKey("utm_content")) {
                    utmcontent = params.get("utm_content");
                }
                if (params.containsKey("utm_campaign")) {
                    utmcampaign = params.get("utm_campaign");
                }
                // Only a referrer with utm_term=ref and a non-empty utm_content gets a refcode
                // report. The delay is 10 s when a session exists and 30 s when it does not.
                if (utmterm != null && utmterm.equals("ref")) {
                    if (utmcontent != null && !utmcontent.equals("")) {
                        int delay = 10000;
                        if (session.getSessionId().equals("")) {
                            delay = 30000;
                        }
                        final String refcode = utmcontent;
                        (new Timer()).schedule(new TimerTask() {
                            @Override public void run() {
                                reportReferrerCode(session.getSessionId(), refcode);
                            }
                        } , delay);

                    }
                }
            }

            String appparam = "";
            String durationparam = "";
            String sfparam = "";
            String dataparam = "";
            String noncemidparam = "";
            try {
                // utm_content is tried as JSON. Plain text or an empty string throws
                // JSONException, which is caught and leaves these fields empty. The "source" value
                // is parsed again as its own JSON object for data and nonce. If that second parse
                // fails, the app and t values already read are kept.
                JSONObject sourceParamObject = new JSONObject(utmcontent);

                if (sourceParamObject.has("app")) {
                    appparam = sourceParamObject.optString("app");
                }
                if (sourceParamObject.has("t")) {
                    durationparam = sourceParamObject.optString("t");
                }
                if (sourceParamObject.has("source")) {
                    JSONObject sourceObject = new JSONObject(sourceParamObject.optString("source"));
                    if (sourceObject.has("data")) {
                        dataparam = sourceObject.optString("data");
                    }
                    if (sourceObject.has("nonce")) {
                        noncemidparam = sourceObject.optString("nonce");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The install is reported immediately; the tracking requests follow in the timer task
            // below.
            ErrorReporter.reportInstall(installType, utmsource, utmmedium, utmterm, utmcontent, utmcampaign);
            Log.i("wordsearch", "Install info:" + installType + ";" + utmsource + ";" + utmmedium + ";" + utmterm + ";" + utmcontent + ";" + utmcampaign);

            // Values are copied into final locals so the anonymous TimerTask can capture them.
            final Context context = appContext;
            final String installSource = installType;
            final String channel = utmsource;
            final String type = utmmedium;
            final String label = utmcontent;
            final String app = utmcampaign;
            final String data = dataparam;
            final String nonce = noncemidparam;
            final String t = durationparam;
            final String source = appparam;

            // Schedule install request after 30s
            (new Timer()).schedule(new TimerTask() {
                @Override public void run() {
                    try {
                        // Session and tracking state are fetched again inside the task, because it
                        // runs 30 s later on the Timer's own thread.
                        session = GameState.getInstance();
                        TrackingManager.setContext(context);
                        TrackingManager.getInstance();

                        String dlState = "unknown_dl";
                        boolean isInstallFromPlayStore = isInstalledFromPlayStore(appContext);
                        if (isInstallFromPlayStore) {
                            dlState = "playstore_dl";
                        }
                        // Without a session id, the two events go through sendTracking; with one,
                        // they use sendSyncTracking. The second event reuses the fields parsed
                        // from utm_content.
                        if (session.getSessionId().equals("")) {
                            TrackingManager.sendTracking(installSource, channel, type, dlState + "", label, app, refclicktime, "0", "");
                            TrackingManager.sendTracking("fb_amm", channel, app, data, nonce, t, source, "0", "");
                        } else {
                            TrackingManager.sendSyncTracking(installSource, channel, type, dlState + "", label, app, refclicktime, "0", "");
                            TrackingManager.sendSyncTracking("fb_amm", channel, app, data, nonce, t, source, "0", "");
                        }
                        Log.i("wordsearch", "Install - Attempting pending tracking sync:" + session.getSessionId());

                        SharedPreferences prefs = appContext.getSharedPreferences("prefs_misc", appContext.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Setting the flag here makes later fetchReferrer calls return early. Any
                        // exception above skips it, so the referrer is fetched again on a later
                        // launch.
                        editor.putBoolean("install_referrer", true);
                        editor.apply();
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                    }
                }
            } , 30000);

        } catch (UnsupportedEncodingException e) {
            ErrorReporter.report(e);
            e.printStackTrace();
        }
    }

    public void fetchReferrer(Context context) {
        appContext = context;
        SharedPreferences prefs = context.getSharedPreferences("prefs_misc", context.MODE_PRIVATE);
        // Once the flag is true, the referrer client is not started again while the app's
        // preferences keep it.
        Boolean referrerDone = prefs.getBoolean("install_referrer", false);

        if (referrerDone) {
            Log.d("wordsearch", "install referrer data: details already fetched");
            return;
        }

        try {
            referrerClient = InstallReferrerClient.newBuilder(context).build();
            // Setup finishes asynchronously in onInstallReferrerSetupFinished. A RuntimeException
            // while building or starting is reported, and the flag stays unset.
            referrerClient.startConnection(this);
        } catch (RuntimeException e) {
            ErrorReporter.report(e);
        }
    }
}
