/*
 * Reads Play install-referrer details once per install, splits the referrer query into utm fields
 * and JSON-encoded ad data, and reports them. startConnection connects the client unless a stored
 * flag shows an earlier run finished. The OK callback passes the details to handleReferrer, which
 * sends an analytics install event at once. A 30-second timer then sends the tracking counters and
 * sets that flag. When utm_term is "ref" with non-empty content, a second timer logs referral-code
 * tracking.
 */
package in.mellavo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import in.mellavo.Game;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallReferrer implements InstallReferrerStateListener {


    /**
     * Static and shared by the timer tasks, which run after handleReferrer has returned.
     */
    private static Context context = null;
    private static Game game = null;

    InstallReferrerClient referrerClient;


    /**
     * The flag is written only at the end of the delayed tracking task. If the app stops before
     * that task runs, the referrer is fetched again on the next call.
     */
    public void startConnection(Context context) {
        this.context = context;
        boolean isReferrerDataAlreadyFetched = context.getSharedPreferences("prefs_misc", Context.MODE_PRIVATE).getBoolean("install_referrer", false);
        if (isReferrerDataAlreadyFetched) {
            Log.d("wordsearch", "install referrer data: details already fetched");
            return;
        }
        try {
            referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(this);
        } catch (RuntimeException e) {
            Analytics.logException(e);
        }

    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {


        // Only the OK case reads the details. A RemoteException there is swallowed, and
        // endConnection is then skipped.
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // Connection established
                try {
                    Log.v("wordsearch", "InstallReferrer connected");
                    ReferrerDetails response = referrerClient.getInstallReferrer();


                    handleReferrer(response);
                    referrerClient.endConnection();
                } catch (RemoteException e) {
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app
                Log.w("wordsearch","InstallReferrer not supported");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                Log.w("wordsearch","Unable to connect to the service");
                // Connection could not be established
                break;
            default:
                Log.w("wordsearch", "responseCode not found.");
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {

    }

    public void handleReferrer (ReferrerDetails response) {

        String installReferrerEncoded = response.getInstallReferrer();

        String app_key_str = "";
        String fb_amm_data = "";
        String fb_amm_nonce = "";
        String time_str = "";

        long referrerClickTimestampSeconds = response.getReferrerClickTimestampSeconds();
        long installBeginTimestampSeconds = response.getInstallBeginTimestampSeconds();
        // Joins the click and install-begin seconds with an underscore, for example 120 and 150
        // give "120_150". The result is sent as a tracking field.
        final String timestampTracking = referrerClickTimestampSeconds+"_"+installBeginTimestampSeconds;

        String install_type = "install";
        try {
            Controller.setContext(context);
            Game.setContext(context);
            Track.setContext(context);
            game = Game.get();
            Track.get();
            // A non-empty sync id means game data already exists on the device, so the install is
            // reported as "react".
            if (!game.getSyncId().equals("")) {
                // an existing user reinstalled the game
                install_type = "react";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String utm_source;
        String utm_medium = "";
        String utm_term = "";
        String utm_content = "";
        String utm_campaign = "";

        if (installReferrerEncoded==null) {
            utm_source = "unknown";
        } else {
            try {
                String referrer = URLDecoder.decode(installReferrerEncoded, "UTF-8");
                Log.d("wordsearch", "install referrer data: referrer decoded: " + referrer);
                // Example: "utm_source=ads&utm_term=ref&utm_content=abc" gives three entries.
                // utm_source becomes "ads", and utm_medium and utm_campaign stay empty.
                String[] params = referrer.split("&");
                HashMap<String, String> refInfo = new HashMap<String, String>();
                for (int i = 0; i < params.length; i++) {
                    String param = params[i];
                    try {
                        // A parameter without "=" throws, is printed and skipped. "a=b=c" stores
                        // "b=c", and a repeated key keeps its last value.
                        String[] keyValue = param.split("=", 2);
                        refInfo.put(keyValue[0], keyValue[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (refInfo.containsKey("utm_source")) {
                    utm_source = refInfo.get("utm_source");
                } else {
                    utm_source = "unknown";
                }
                if (refInfo.containsKey("utm_medium")) {
                    utm_medium = refInfo.get("utm_medium");
                }
                if (refInfo.containsKey("utm_term")) {
                    utm_term = refInfo.get("utm_term");
                }
                if (refInfo.containsKey("utm_content")) {
                    utm_content = refInfo.get("utm_content");
                }
                if (refInfo.containsKey("utm_campaign")) {
                    utm_campaign = refInfo.get("utm_campaign");
                }

                final String content = utm_content;

                // Starts the referral-code path only for utm_term "ref" with non-empty content.
                // The sync id is read again when the timer fires, after the longer delay has given
                // it time to appear.
                if (utm_term != null && utm_term.equals("ref") && utm_content != null && utm_content.equals("") == false) {
                    int delay = 10000;
                    // wait longer when the sync id is not yet available.
                    if (game.getSyncId().equals("")) {
                        delay = 30000;
                    }
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
						public void run() {
							tryRefCode(game.getSyncId(), content);
						}
					}, delay);
                }

            } catch (UnsupportedEncodingException e) {
                Analytics.logException(e);
                e.printStackTrace();
                // A decoding failure ends handling here, so no analytics event, tracking counter
                // or handled flag is written on this path.
                return;
            }
        }
        try {
            // utm_content is read as JSON when it holds an object. For plain text such as "abc"
            // the parse throws, is printed, and the app, time and nonce/data fields stay empty.
            // "source" is itself a JSON string and is parsed a second time.
            JSONObject jsonObject = new JSONObject(utm_content);
            if (jsonObject.has("app")) {
                app_key_str = jsonObject.optString("app");
            }
            if (jsonObject.has("t")) {
                time_str = jsonObject.optString("t");
            }
            if (jsonObject.has("source")) {
                String key_str = jsonObject.optString("source");
                try {
                    JSONObject keysObject = new JSONObject(key_str);
                    if (keysObject.has("data")) {
                        fb_amm_data = keysObject.optString("data");
                    }
                    if (keysObject.has("nonce")) {
                        fb_amm_nonce = keysObject.optString("nonce");
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }

        } catch (JSONException err) {
            err.printStackTrace();
        }

        // Sent right away. The Track counters below wait 30 seconds so that Game and Track can
        // finish initialising and a sync id may appear.
        Analytics.install(install_type, utm_source, utm_medium, utm_term, utm_content, utm_campaign);


        Log.i("wordsearch", "Install info:"+install_type+";"+utm_source+";"+utm_medium+";"+utm_term+";"+utm_content+";"+utm_campaign);
        final String utm_source_final = utm_source;
        final String utm_medium_final = utm_medium;
        final String utm_content_final = utm_content;
        final String utm_campaign_final = utm_campaign;
        final String install_type_final = install_type;


        final Context context1 = context;
        int delay = 30000; // 30 seconds

        Timer timer = new Timer();
        final String app_key_str_final = app_key_str;
        final String time_str_final = time_str;
        final String fb_amm_data_final = fb_amm_data;
        final String fb_amm_nonce_final = fb_amm_nonce;
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    game = Game.get();
                    Track.setContext(context1);
                    Track.get();
                    String installerType = "unknown_dl";
                    // Reads the static context field, not context1. Both hold the same value that
                    // startConnection set.
                    boolean installedFromStore = verifyInstallerId(context);
                    if (installedFromStore) {
                        installerType = "playstore_dl";
                    }
                    // Without a sync id the counters go through trackCounter. With one they use
                    // trackCounterImmediate. The same two counters, install and "fb_amm", are sent
                    // in both branches.
                    if (game.getSyncId().equals("")) {
                        Track.trackCounter(install_type_final, utm_source_final, utm_medium_final, "" + installerType, utm_content_final, utm_campaign_final, timestampTracking, "0", "");
                        Track.trackCounter("fb_amm", utm_source_final, utm_campaign_final, fb_amm_data_final, fb_amm_nonce_final, time_str_final, app_key_str_final, "0", "");

                    } else {
                        Track.trackCounterImmediate(install_type_final, utm_source_final, utm_medium_final, "" + installerType, utm_content_final, utm_campaign_final, timestampTracking, "0", "");
                        Track.trackCounterImmediate("fb_amm", utm_source_final, utm_campaign_final, fb_amm_data_final, fb_amm_nonce_final, time_str_final, app_key_str_final, "0", "");
                    }
                    Log.i("wordsearch","Install - Attempting pending tracking sync:" +       game.getSyncId());

                    // Mark the referrer as handled so it is not fetched again.
                    SharedPreferences prefs = context.getSharedPreferences("prefs_misc", Context.MODE_PRIVATE);
                    // Set only after both counters were issued without an exception. If the task
                    // fails first, the flag stays false and the referrer is read again next time.
                    prefs.edit().putBoolean("install_referrer", true).apply();

                } catch (Exception e) {
                    Analytics.logException(e);
                }
            }
        }, delay);
    }

    /**
     * Returns true only when the installer package is one of the two listed Play packages. A null
     * installer or any exception gives false.
     */
    public static boolean verifyInstallerId(Context context) {
        try {
            // A list with valid installers package name
            List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));

            // The package name of the app that has installed your app
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

            // true if your app has been downloaded from Play Store
            return installer != null && validInstallers.contains(installer);
        } catch (Exception e) {
            Analytics.logException(e);
            return false;
        }
    }

    /**
     * Records only tracking counters: "missing" when no sync id exists yet, otherwise "validating"
     * with the referral content.
     */
    private void tryRefCode(String refId, String referrer) {
        if (refId.equals("")) {
            Track.trackCounter("install", "code", "missing", "refid", referrer, "", "", "0", "");
            return;
        } else {
            Track.trackCounter("install", "code", "validating", "server", referrer, "auto", "", "0", "");
            Log.i("wordsearch","Trying refcode:"+referrer);
        }
    }


}
