/*
 * Bridges Dart method calls to the Facebook SDK and sends every outcome back as a JSON message.
 * handleDartCall picks an action from the call's "a" argument, and login, logout and token refresh
 * then run against the SDK. The callbacks registered in initialize on the shared callbackManager
 * handle the results of the login manager, the app request dialog and the share dialog. A
 * successful login is not reported at once: it stores the result, asks the graph API for "/me"
 * with apiId 8, and only that response produces the login message. All messages leave through
 * sendCallback, and setActivity must run before getInstance or nothing is created.
 */
package in.mellavo.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.appevents.g_2;
import com.facebook.login.h_2;
import com.facebook.login.i_2;

import h0.j_2;
import h0.m_2;

import app.mediation.GameBridge;
import app.support.ErrorReporter;
import app.support.NativeBridge;

import io.flutter.plugin.common.MethodCall;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookBridge {

    /**
     * Single shared bridge, created lazily by getInstance; login and logout also fill it through
     * getInstance when it is still null.
     */
    static FacebookBridge instance;

    /**
     * These codes fill the "success" field of appRequest and linkShare messages; login messages
     * use 0 and -1 instead.
     */
    enum CallbackStatus {
        SUCCESS(0),
        CANCEL(1),
        ERROR(2);

        private int code;

        CallbackStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    };

    public e1.a_2 appRequestDialog;
    public h_2 loginManager;
    private e1.b_2 shareDialog;
    /**
     * Set by the login success callback and read later by sendLoginResult when the profile
     * response arrives, so it holds the last successful login.
     */
    private static i_2 loginResult;
    /**
     * Created once in initialize and passed to all three registrations there, so one manager
     * carries the app request, share and login callbacks.
     */
    private static h0.e_2 callbackManager;
    /**
     * Used for SDK setup, the dialogs, the event logger and runOnUiThread, so every path assumes
     * it was set beforehand.
     */
    private static Activity activity;

    /**
     * Construction runs the whole SDK setup, so this happens once, on the first getInstance after
     * an activity is set.
     */
    private FacebookBridge() {
        initialize();
    }

    /**
     * While no activity is set, this logs and returns null without caching anything, so a later
     * call after setActivity still builds the instance.
     */
    public static FacebookBridge getInstance() {
        if (activity == null) {
            Log.e("wordsearch", "Please set activity b4 init");
            return null;
        }

        if (instance == null) {
            instance = new FacebookBridge();
        }

        return instance;
    }

    public static h0.e_2 getCallbackManager() {
        return callbackManager;
    }

    /**
     * Empty hook, called by FriendsCache after the playing friends list is saved.
     */
    public static void notifyFriendsChanged() {
    }

    /**
     * apiId 8 sends the "/me" response to sendLoginResult instead of the friends cache. If the put
     * fails, p stays "{}" and the request goes out with no fields.
     */
    public static void requestProfile() {
        JSONObject p = new JSONObject();
        try {
            p.put("fields", "id,name,email,gender,token_for_business");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        makeGraphRequest("/me", "GET", p.toString(), 8);
    }

    /**
     * Returns true when an action was handled and false for an unknown one; isLoggedIn instead
     * returns the login state. For example {"a":"logout"} calls logout and returns true. The "a"
     * argument must be present, because a switch on a null String throws NullPointerException.
     */
    public static boolean handleDartCall(MethodCall call) {
        String action = (String) call.argument("a");
        Log.i("wordsearch", "chat: handle Dart Call - action:" + action);

        switch (action) {
            case "login":
                String permissions = (String) call.argument("p");
                login(permissions);
                break;
            case "isLoggedIn":
                // A logged-out user gives false here, the same value as an unknown action.
                return isLoggedIn();
            case "logout":
                logout();
                break;
            case "refreshToken":
                refreshToken();
                break;
            case "facebookRevenueEvent":
                String rev = (String) call.argument("rev");
                logRevenueEvent(rev);
                break;
            case "facebookEvent":
                String eventName = (String) call.argument("eventName");
                logFacebookEvent(eventName);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * True only when AccessToken.d() returns a non-null token; any exception is reported and gives
     * false.
     */
    public static boolean isLoggedIn() {
        boolean success = false;

        try {
            AccessToken accessToken = AccessToken.d();
            success = accessToken != null;
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }

        return success;
    }

    /**
     * The argument is a comma-separated list that must not be null, for example
     * "email,public_profile" becomes ["email", "public_profile"]. If the text contains
     * "publish_actions" anywhere, loginManager.j is used, otherwise loginManager.k. The outcome
     * arrives later through the callbacks registered in initialize.
     */
    public static void login(String permissionsJson) {
        Log.d("wordsearch/FB", "login attempt");
        // getInstance returns null when no activity has been set.
        if (instance == null) {
            instance = FacebookBridge.getInstance();
        }
        ErrorReporter.logMessage("Attempting FB Login");

        String[] permissionsArray = permissionsJson.split(",");

        if (permissionsJson.contains("publish_actions")) {
            instance.loginManager.j(activity, Arrays.asList(permissionsArray));
        }
        else {
            instance.loginManager.k(activity, Arrays.asList(permissionsArray));
        }
    }

    /**
     * No message goes back to Dart. An exception from the login manager is logged and reported,
     * not rethrown.
     */
    public static void logout() {
        if (instance == null) instance = FacebookBridge.getInstance();
        try {
            instance.loginManager.l();
        } catch (Exception e) {
            Log.e("wordsearch", "Logging out had exception");
            e.printStackTrace();
            ErrorReporter.logException(e);
        }
    }

    /**
     * Sends nothing when no token exists. If currentToken.p() is true, AccessToken.t is called and
     * its callback reports the result asynchronously. Otherwise the current token's m() and k()
     * values are sent at once.
     */
    public static void refreshToken() {
        AccessToken currentToken = AccessToken.d();

        if (isLoggedIn()) {
            if (currentToken.p()) {
                AccessToken.t(new AccessToken.a_2() {
                    @Override
                    public void a(j_2 error) {
                        Log.d("wordsearch", "access token failed to refresh");
                        // The failure reaches Dart as an empty accessToken with an empty
                        // permissions string.
                        sendRefreshResult("", null);
                    }

                    @Override
                    public void b(AccessToken currentAccessToken2) {
                        Log.d("wordsearch", "access token refreshed");
                        sendRefreshResult(currentAccessToken2.m(), currentAccessToken2.k());
                    }
                });
            } else {
                String accessToken = currentToken.m();
                Set<String> permissions = currentToken.k();
                sendRefreshResult(accessToken, permissions);
            }
        }
    }

    /**
     * paramsStr must be a JSON object; its values become string entries of the request Bundle.
     * apiId decides how the response is handled and names the file reported back to Dart. With no
     * token or unparsable params the method returns early, no message reaches Dart, and an apiId 8
     * login gets no login result.
     */
    public static void makeGraphRequest(String graphPath, String httpMethod, String paramsStr, final int apiId) {
        try {
            ErrorReporter.logMessage("Getting FB Request " + graphPath);
            AccessToken currentToken = AccessToken.d();
            // For example apiId 1 gives "friendsData1.json".
            final String jsonFileName = "friendsData" + apiId + ".json";
            if (currentToken == null) {
                Log.i("wordsearch", "DEBUG:: Not making api call as access token is null");
                return;
            }

            // A null or unrecognized method string leaves GET in place.
            com.facebook.c_2 method = com.facebook.c_2.GET;
            if (httpMethod != null) {
                switch (httpMethod) {
                    case "GET":
                        method = com.facebook.c_2.GET;
                        break;
                    case "POST":
                        method = com.facebook.c_2.POST;
                        break;
                    case "DELETE":
                        method = com.facebook.c_2.DELETE;
                        break;
                }
            }

            Bundle params = new Bundle();
            JSONObject jParams;
            try {
                jParams = new JSONObject(paramsStr);
            }
            catch (JSONException e) {
                Log.e("wordsearch", "Json exception while parsing in onApi:" + paramsStr);
                return;
            }

            // getString coerces values to text, so {"limit":50} becomes "limit" → "50". A key that
            // fails is reported and skipped, and the rest are still copied.
            Iterator<?> keysIter = jParams.keys();

            while (keysIter.hasNext()) {
                String key = (String) keysIter.next();
                try {
                    String val = jParams.getString(key);
                    params.putString(key, val);
                } catch (JSONException e) {
                    ErrorReporter.logException(e);
                }
            }
            if (graphPath.contains("/me")) {
            }

            final GraphRequest request = new GraphRequest(currentToken, graphPath, params, method, new GraphRequest.b_2() {
                @Override
                public void b(final com.facebook.b_2 response) {
                    // All response handling, including the cache updates and the messages to Dart,
                    // is posted to the activity's UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject object = response.c();
                            // With no JSON body, only the login profile request (apiId 8) reports
                            // anything, as an error; other ids send nothing.
                            if (object == null) {
                                if (apiId == 8) sendLoginResult(CallbackStatus.ERROR, null);
                                return;
                            }

                            try {
                                // The type and apiId are added to the response object itself
                                // before it is stored below.
                                object.put("type", "api");
                                object.put("apiId", apiId);

                                switch (apiId) {
                                    // Profile responses return here, so they never reach the steps
                                    // after the switch.
                                    case 8:
                                        if (object.has("error")) sendLoginResult(CallbackStatus.ERROR, null);
                                        else sendLoginResult(CallbackStatus.SUCCESS, object);
                                        return;
                                    // Ids 1 and 2 replace one friends list in FriendsCache; 3 and
                                    // 4 only log; any other id skips the switch. All of them
                                    // except 8 continue below.
                                    case 1:
                                        ErrorReporter.logMessage("FB Response - Playing Friends");
                                        FriendsCache.updatePlayingFriends(object);
                                        break;
                                    case 2:
                                        ErrorReporter.logMessage("FB Response - Invitable Friends");
                                        FriendsCache.updateInvitableFriends(object);
                                        break;
                                    case 3:
                                        ErrorReporter.logMessage("FB Response - Open Requests");
                                        break;
                                    case 4:
                                        ErrorReporter.logMessage("FB Response - Delete Requests");
                                        break;
                                }
                            } catch (Exception e) {
                                ErrorReporter.logException(e);
                            }

                            // Dart receives the file name rather than the response body, for
                            // example
                            // {"type":"api","data":"friendsData1.json","apiId":1,"route":"facebook"}.
                            // If the call below throws, data stays empty but is still sent,
                            // carrying only the route.
                            JSONObject data = new JSONObject();
                            try {
                                GameBridge.isValidPurchase(jsonFileName, object.toString());
                                data.put("type", "api");
                                data.put("data", jsonFileName);
                                data.put("apiId", apiId);
                                String dataStr = data.toString();
                            } catch (Exception e) {
                                ErrorReporter.logException(e);
                            }

                            sendCallback(data);
                        }
                    });
                }
            });
            request.j();
        } catch(Exception e) {
            ErrorReporter.logException(e);
        }
    }

    /**
     * Adds "route":"facebook" to the caller's object, which is changed in place, then passes the
     * text to GameBridge.sendMessage with the target "fbWrapperObj.jsbCallBack".
     */
    public static void sendCallback(JSONObject data) {
        try {
            data.put("route", "facebook");
        } catch(Exception e) {
        }
        GameBridge.sendMessage("fbWrapperObj.jsbCallBack", data.toString());
    }

    /**
     * Success needs both a SUCCESS status and a stored loginResult; anything else sends success
     * -1, so a cancel and an error look the same on the login path. Profile fields are copied only
     * when present.
     */
    public static void sendLoginResult(CallbackStatus callbackStatus, JSONObject profile) {
        JSONObject data = new JSONObject();

        try {
            data.put("type", "login");
            ErrorReporter.logMessage("FBLogin Call back" + callbackStatus);

            if (callbackStatus == CallbackStatus.SUCCESS && loginResult != null) {
                data.put("success", 0);
                data.put("accessToken", loginResult.a().m());
                Set<String> permissions = loginResult.b();
                String permissionsStr = "";
                for (String permission : permissions) {
                    permissionsStr += (permission + ",");
                }
                // Drops the trailing comma, for example "email,public_profile," becomes
                // "email,public_profile". An empty set stays "".
                permissionsStr = permissionsStr.length() > 0 ? permissionsStr.substring(0, permissionsStr.length() - 1) : permissionsStr;
                data.put("permissions", permissionsStr);

                if (profile != null) {
                    if (profile.has("id")) data.put("id", profile.get("id"));
                    if (profile.has("name")) data.put("name", profile.get("name"));
                    if (profile.has("gender")) data.put("gender", profile.get("gender"));
                    if (profile.has("email")) data.put("email", profile.get("email"));
                    if (profile.has("token_for_business")) data.put("token_for_business", profile.get("token_for_business"));
                }
            } else {
                data.put("success", -1);
            }
        } catch (JSONException e) {
            ErrorReporter.logException(e);
        }

        String s = data.toString();

        sendCallback(data);
    }

    /**
     * Joins permissions the same way as sendLoginResult; null permissions give an empty string.
     */
    public static void sendRefreshResult(String accessToken, Set<String> permissions) {
        String permissionsStr = "";

        if (permissions != null) {
            for (String permission : permissions) {
                permissionsStr += (permission + ",");
            }

            if (permissionsStr.length() > 0) {
                permissionsStr = permissionsStr.substring(0, permissionsStr.length() - 1);
            }
        }

        JSONObject data = new JSONObject();
        try {
            data.put("type", "refreshToken");
            data.put("accessToken", accessToken);
            data.put("permissions", permissionsStr);
        } catch (JSONException e) {
            ErrorReporter.logException(e);
        }
        sendCallback(data);
    }

    /**
     * Must be called before getInstance, which returns null until this is set.
     */
    public static void setActivity(Activity activity) {
        FacebookBridge.activity = activity;
    }

    /**
     * Logs the named event with no parameters through the logger from g_2.e(activity).
     */
    public static void logFacebookEvent(String eventName) {
        Log.d("wordsearch", "ad rev on client: facebook call received java side with event name: " + eventName );
        g_2.e(activity).b(eventName);
    }

    /**
     * revenue must be a decimal string, for example "0.0123" becomes 0.0123. Double.parseDouble
     * throws for null or non-numeric text, and nothing here catches it. The currency is always
     * "USD".
     */
    public static void logRevenueEvent(String revenue) {
        Log.d("wordsearch", "ad rev on client: facebook call received java side with val " + revenue);

        g_2 logger = g_2.e(activity);
        Bundle params = new Bundle();
        params.putString("fb_currency", "USD");

        logger.c("fb_mobile_purchase", Double.parseDouble(revenue), params);
    }

    /**
     * Sets up the SDK, creates the shared callbackManager, then registers callbacks on the app
     * request dialog, the share dialog and the login manager. callbackManager must exist before
     * the three registrations. An exception is reported and leaves any later fields null.
     */
    public void initialize() {
        try {
            Log.i("wordsearch", "Setting activity in FB sdk:" + activity);
            FacebookBridge.setActivity(activity);
            m_2.D(activity);

            callbackManager = h0.e_2.a_2.a();
            appRequestDialog = new e1.a_2(activity);
            appRequestDialog.c(callbackManager, new h0.h_2<e1.a_2.c_2>() {
                @Override
                public void a(j_2 error) {
                    JSONObject data = new JSONObject();

                    try {
                        data.put("type", "appRequest");
                        // -2 stands in the request field when there is no request id.
                        data.put("request", -2);
                        data.put("success", CallbackStatus.ERROR.getCode());
                        data.put("error", error.getLocalizedMessage());
                    } catch (JSONException e) {
                        ErrorReporter.logException(e);
                    }

                    sendCallback(data);
                }

                @Override
                public void onSuccess(e1.a_2.c_2 result) {
                    boolean doNotSend = false;

                    JSONObject data = new JSONObject();
                    try {
                        String requestId = result.a();
                        // A null request id ends the callback with no message and no toast.
                        if (requestId == null) return;
                        Log.i("wordsearch/GRD", "" + result.b());
                        Log.i("wordsearch/GRD", "" + requestId);
                        data.put("type", "appRequest");
                        data.put("request", requestId);
                        data.put("success", CallbackStatus.SUCCESS.getCode());
                        List<String> toList = result.b();
                        StringBuilder toStringBuilder = new StringBuilder();
                        // Joins the recipients, for example ["11","22"] gives "11,22,", sent as
                        // "11,22". logEvent receives the length including the trailing comma,
                        // which is 6 here, not the number of recipients. An empty list shows a
                        // toast and sends nothing.
                        for (String to : toList) {
                            toStringBuilder.append(to);
                            toStringBuilder.append(",");
                        }
                        String toString = toStringBuilder.toString();
                        int len = toString.length();

                        if (len <= 0) {
                            doNotSend = true;
                        } else {
                            data.put("to", toString.substring(0, len - 1));
                            ErrorReporter.logEvent("request", "any", len);
                        }

                    } catch (JSONException e) {
                        ErrorReporter.logException(e);
                    }

                    if (doNotSend) {
                        NativeBridge.showToast("You have not selected any friends. Please select a friend to continue.");
                    } else {
                        sendCallback(data);
                    }
                }

                @Override
                public void onCancel() {
                    Log.e("wordsearch", "error cancel");
                    JSONObject data = new JSONObject();

                    try {
                        data.put("type", "appRequest");
                        data.put("request", -2);
                        data.put("success", CallbackStatus.CANCEL.getCode());
                    } catch (JSONException e) {
                        ErrorReporter.logException(e);
                    }

                    sendCallback(data);
                }
            });

            shareDialog = new e1.b_2(activity);
            shareDialog.c(callbackManager, new h0.h_2<com.facebook.share.a_2>() {
                @Override
                public void a(j_2 error) {
                    Log.d("wordsearch/FB", "share link error");
                    JSONObject data = new JSONObject();

                    try {
                        data.put("type", "linkShare");
                        data.put("error", error.getLocalizedMessage());
                        data.put("success", CallbackStatus.ERROR.getCode());
                    } catch (Exception e) {
                        ErrorReporter.logException(e);
                    }

                    FacebookBridge.sendCallback(data);
                }

                @Override
                public void onSuccess(com.facebook.share.a_2 result) {
                    Log.d("wordsearch/FB", "share link success");
                    JSONObject data = new JSONObject();

                    try {
                        data.put("type", "linkShare");
                        data.put("postId", result.a());
                        data.put("success", CallbackStatus.SUCCESS.getCode());
                    } catch (Exception e) {
                        ErrorReporter.logException(e);
                    }

                    // The toast appears before the success message is sent.
                    NativeBridge.showToast("Post Shared Successfully!");

                    FacebookBridge.sendCallback(data);
                }

                @Override
                public void onCancel() {
                    Log.d("wordsearch/FB", "share link cancel");
                    JSONObject data = new JSONObject();

                    try {
                        data.put("type", "linkShare");
                        data.put("success", CallbackStatus.CANCEL.getCode());
                    } catch (Exception e) {
                        ErrorReporter.logException(e);
                    }

                    FacebookBridge.sendCallback(data);
                }
            });

            loginManager = h_2.e();
            // Success stores the result and requests the profile, so Dart hears of the login only
            // after the "/me" response. Cancel and error both reach Dart as success -1.
            loginManager.q(callbackManager, new h0.h_2<i_2>() {
                @Override
                public void onSuccess(i_2 result) {
                    Log.d("wordsearch/FB", "login success");
                    loginResult = result;
                    FacebookBridge.requestProfile();
                }

                @Override
                public void onCancel() {
                    Log.d("wordsearch/FB", "login cancel");
                    FacebookBridge.sendLoginResult(CallbackStatus.CANCEL, null);
                }

                @Override
                public void a(j_2 exception) {
                    Log.d("wordsearch/FB", "login error " + exception.getMessage());
                    FacebookBridge.sendLoginResult(CallbackStatus.ERROR, null);
                }
            });

        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
    }
}
