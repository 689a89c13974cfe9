/*
 * Bridges the Facebook SDK and the Flutter side: handleDartCall dispatches Dart actions to login,
 * logout, token refresh and app events, while other static methods open game-request and share
 * dialogs and issue Graph API requests. Dialog and login outcomes arrive asynchronously through
 * callbacks that initFbSDK registers on one CallbackManager, and each outcome becomes a JSON
 * object tagged with a type and sent through sendCallback to GameSpecific.sendCallBack.
 * setActivity must come before get(), which creates the singleton and returns null without an
 * activity. Login success chains into a /me Graph request, and that response, not the login
 * itself, produces the login payload.
 */
package in.mellavo.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import in.mellavo.GameSpecific;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *     wrapper for all FB functionalities
 */
public class FacebookWrapper {
    /**
     * Keys of the JSON payloads sent back through sendCallback.
     */
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String KEY_ERROR = "error";
    public static final String GRANTED_PERMISSIONS = "permissions";
    public static final String KEY_POST_ID = "postId";
    public static final String KEY_REQ_ID = "request";
    public static final String KEY_TO = "to";
    public static final String API_ID = "apiId";

    // Request Ids
    private static final int REQ_FRIENDS = 1;
    /**
     * Passed as apiId to onApi, where it picks the response handling and names the cache file,
     * e.g. 2 gives "friendsData2.json".
     */
    private static final int REQ_INVITABLE_FRIENDS = 2;
    private static final int REQ_ALL_OPEN = 3;
    private static final int REQ_DELETE_OPEN = 4;
    private static final int REQ_PHOTO_UPLOAD = 5;
    private static final int REQ_LEVELUP_COGS = 6;
    private static final int REQ_SPINNER_COGS = 7;
    /**
     * Responses for this id feed sendLoginCallBack and are neither cached nor sent as a generic
     * api payload.
     */
    private static final int USER_INFO = 8;

    /**
     * Put in the request-id field of game-request cancel and error payloads, where no real id
     * exists.
     */
    public static final int FBERROR = -2;
    public static final String SUCCESS = "success";
    public static final String TYPE = "type";

    public static final String TYPE_APP_REQUEST = "appRequest";
    public static final String TYPE_LINK_SHARE = "linkShare";
    public static final String TYPE_LOGOUT = "logout";
    public static final String TYPE_LOGIN = "login";
    public static final String TYPE_API = "api";
    /**
     * login picks publish-permission login when the permission string contains this text.
     */
    static final String PUBLISH_ACTIONS = "publish_actions";

    static final String TAG = "wordsearch/FB";
    /**
     * Function name handed to GameSpecific.sendCallBack with every payload.
     */
    private static final String CALLBACK_FUNCTION = "fbWrapperObj.jsbCallBack";

    /**
     * Singleton filled lazily through get() by the static entry points; the dialogs and login
     * manager it holds are created in initFbSDK.
     */
    static FacebookWrapper fbWrapperObj;
    private static Activity activity = null;
    public GameRequestDialog grd;
    private ShareDialog shareDialog;
    public LoginManager loginManager;
    /**
     * Recreated each time initFbSDK runs, so the dialogs and login manager are bound to the latest
     * instance.
     */
    private static CallbackManager callbackManager;
    /**
     * Set only on login success and read by sendLoginCallBack; while null, any login payload
     * reports failure.
     */
    private static LoginResult loginResult = null;

    /**
     * Only reached from get() after the activity check, so initFbSDK sees a non-null activity.
     */
    private FacebookWrapper() {
        initFbSDK();
        // make sure you access this object only after setting the activity via setActivity()
    }

    public static void setActivity(Activity a) {
        activity = a;
    }

    // directly access
    public GameRequestDialog getGrd() {
        return grd;
    }

    /**
     * Exposed so activity results can be forwarded to the dialog and login callbacks registered in
     * initFbSDK.
     */
    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public static FacebookWrapper get() {
        if(activity == null) {
            Log.e("wordsearch", "Please set activity b4 init");
            return null;
        }

        if (fbWrapperObj == null) {
            fbWrapperObj = new FacebookWrapper();
        }
        return fbWrapperObj;
    }

    /**
     * Initialises the SDK, then creates the game-request dialog, share dialog and login manager
     * against the static activity and registers their callbacks; any exception is logged and the
     * remaining setup is skipped.
     */
    public void initFbSDK() {
        try {
            Log.i("wordsearch", "Setting activity in FB sdk:"+activity);
            setActivity(activity); // set activity
            FacebookSdk.sdkInitialize(activity);
            callbackManager = CallbackManager.Factory.create();
            grd = new GameRequestDialog(activity);

            grd.registerCallback(callbackManager,
                    new FacebookCallback<GameRequestDialog.Result>() {
                        public void onSuccess(GameRequestDialog.Result result) {
                            JSONObject jObj = new JSONObject();
                            boolean noFriends = false;
                            try {
                                String id = result.getRequestId();
                                // A result without a request id sends nothing to Dart.
                                if(id == null) {
                                    return;
                                }

                                Log.i("wordsearch/GRD", "" + result.getRequestRecipients());
                                Log.i("wordsearch/GRD", "" + id);
                                jObj.put(FacebookWrapper.TYPE, FacebookWrapper.TYPE_APP_REQUEST);
                                jObj.put(FacebookWrapper.KEY_REQ_ID, id);
                                jObj.put(SUCCESS, LOGIN_RESULT.SUCCESS.getValue());
                                // Recipients are joined with commas and the trailing comma
                                // removed: ["a","b"] builds "a,b," (length 4) and becomes "a,b".
                                List<String> arr = result.getRequestRecipients();
                                String to = "";
                                for (String str : arr) {
                                    to = to + str + ",";
                                }
                                int toLen = to.length();
                                // An empty recipient list leaves the string empty, so the player
                                // is shown a message instead of a payload being sent.
                                if (toLen <= 0) {
                                    noFriends = true;
                                } else {
                                    to = to.substring(0, toLen - 1);
                                    jObj.put(FacebookWrapper.KEY_TO, to);

                                    // analytics for correct request events
                                    Analytics.invite("request", "any", toLen);
                                }
                            } catch (JSONException e) {
                                // A JSON failure is only logged; the payload is still sent with
                                // whatever keys were set.
                                Analytics.logException(e);
                            }

                            if (noFriends) {
                                PSUtil.showMessage("You have not selected any friends. Please select a friend to continue.");
                            } else {
                                sendCallback(jObj);
                            }
                        }

                        // Cancel and error payloads carry FBERROR as the request id, so the Dart
                        // side can tell them from a real request.
                        public void onCancel() {
                            Log.e("wordsearch", "error cancel");
                            JSONObject jObj = new JSONObject();

                            try {
                                jObj.put(FacebookWrapper.TYPE, FacebookWrapper.TYPE_APP_REQUEST);
                                jObj.put(FacebookWrapper.KEY_REQ_ID, FacebookWrapper.FBERROR);
                                jObj.put(SUCCESS, LOGIN_RESULT.CANCEL.getValue());
                            } catch (JSONException e) {
                                Analytics.logException(e);
                            }

                            sendCallback(jObj);
                        }

                        @Override
                        public void onError(FacebookException error) {
                            JSONObject jObj = new JSONObject();

                            try {
                                jObj.put(FacebookWrapper.TYPE, FacebookWrapper.TYPE_APP_REQUEST);
                                jObj.put(FacebookWrapper.KEY_REQ_ID, FacebookWrapper.FBERROR);
                                jObj.put(SUCCESS, LOGIN_RESULT.ERROR.getValue());
                                jObj.put(FacebookWrapper.KEY_ERROR, error.getLocalizedMessage());
                            } catch (JSONException e) {
                                Analytics.logException(e);
                            }

                            sendCallback(jObj);
                        }

                    });

            ////////////////////////////  FB SHARE DIALOGUE INIT
            shareDialog = new ShareDialog(activity);
            // One callback serves shareLink, shareVideo and sharePhotoOnFb, so all three report as
            // TYPE_LINK_SHARE.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.d(TAG, "share link success");
                    JSONObject jObj = new JSONObject();

                    try {
                        jObj.put(TYPE, FacebookWrapper.TYPE_LINK_SHARE);
                        // Literal key equals KEY_POST_ID.
                        jObj.put("postId", result.getPostId());
                        jObj.put(SUCCESS, LOGIN_RESULT.SUCCESS.getValue());
                    } catch (Exception e) {
                      Analytics.logException(e);
                    }

                    PSUtil.showMessage("Post Shared Successfully!");
                    FacebookWrapper.sendCallback(jObj);
                    // send positive callback signal to game
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "share link cancel");
                    JSONObject jObj = new JSONObject();

                    try {
                        jObj.put(TYPE, FacebookWrapper.TYPE_LINK_SHARE);
                        jObj.put(SUCCESS, LOGIN_RESULT.CANCEL.getValue());
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }

                    FacebookWrapper.sendCallback(jObj);
                    // dispatching cancel event here
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d(TAG, "share link error");
                    JSONObject jObj = new JSONObject();

                    try {
                        jObj.put(TYPE, FacebookWrapper.TYPE_LINK_SHARE);
                        jObj.put(FacebookWrapper.KEY_ERROR, error.getLocalizedMessage());
                        jObj.put(SUCCESS, LOGIN_RESULT.ERROR.getValue());
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }

                    FacebookWrapper.sendCallback(jObj);
                    // dispatching error event
                }
            });
            ////////////////////////////  FB SHARE DIALOGUE INIT



            /////////////////////////// FB LOGIN INIT
            loginManager = LoginManager.getInstance();

            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                // Success sends nothing to Dart directly: the result is stored and
                // getUserInformation is requested, and its response sends the login payload
                // through onApi.
                @Override
                public void onSuccess(LoginResult obj) {
                    Log.d(TAG, "login success");
                    loginResult = obj;
                    getUserInformation();
                    Friends.attemptUpdate();
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "login cancel");
                    sendLoginCallBack(LOGIN_RESULT.CANCEL, null);
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d(TAG, "login error " + error.getMessage());
                    sendLoginCallBack(LOGIN_RESULT.ERROR, null);
                }
            });
            /////////////////////////// FB LOGIN INIT

        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * info is a JSON string with optional "message", "to" (comma-separated ids) and "title"; a
     * parse error propagates to the caller, and the outcome arrives in the game-request callback.
     */
    public static void appRequests(String info) throws JSONException {
        if(fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }

        JSONObject obj = new JSONObject(info);

        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        Analytics.sendReport("Sending FB Game Requests");

        if (obj.has("message")) {
            builder.setMessage(obj.getString("message"));
        }

        // The log shows the recipient count from splitting on commas, e.g. "1,2,3" gives 3.
        if (obj.has("to")) {
            String to_str = obj.getString("to");
            builder.setTo(to_str);
            Log.d("wordsearch", "to = " + to_str.split(",").length + "," + to_str );
        }

        if (obj.has("title")) {
            builder.setTitle(obj.getString("title"));
        }

        fbWrapperObj.grd.show(builder.build());
    }

    // call login manager object... pass in string of permissions.
    public static void login(String commaPermissions) {
        // Permissions are split on commas, e.g. "email,public_profile" becomes two entries; the
        // outcome arrives in the login callback.
        Log.d(TAG, "login attempt");
        if(fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }

        Analytics.sendReport("Attempting FB Login");
        String[] permissionList;
        permissionList = commaPermissions.split(",");

        // A substring check on the whole string, so if any entry contains publish_actions every
        // listed permission goes through publish login.
        if (commaPermissions.contains(PUBLISH_ACTIONS)) {
            fbWrapperObj.loginManager.logInWithPublishPermissions(activity, Arrays.asList(permissionList));
        } else {
            fbWrapperObj.loginManager.logInWithReadPermissions(activity, Arrays.asList(permissionList));
        }
    }

    /**
     * Numeric codes placed under SUCCESS in dialog payloads; the login payload uses 0 and -1
     * instead.
     */
    static enum LOGIN_RESULT {
        SUCCESS(0), CANCEL(1), ERROR(2);
        private int value;

        private LOGIN_RESULT(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Builds the login payload: SUCCESS is 0 with token, permissions and selected profile fields
     * only when code is SUCCESS and a login result is stored, otherwise -1.
     */
    public static void sendLoginCallBack(LOGIN_RESULT code, JSONObject data) {
        JSONObject jobj = new JSONObject();
        JSONObject facebookData = data;

        try {
            jobj.put(TYPE, FacebookWrapper.TYPE_LOGIN);
            Analytics.sendReport("FBLogin Call back" + code);
            if(code != LOGIN_RESULT.SUCCESS || loginResult == null) {
                jobj.put(SUCCESS, -1);
            } else {
                jobj.put(SUCCESS, 0);
                jobj.put(ACCESS_TOKEN, loginResult.getAccessToken().getToken());
                // Granted permissions are joined with commas and the trailing comma dropped, e.g.
                // {email, public_profile} gives "email,public_profile" in the set's order.
                Set<String> grantedPermissions = loginResult.getRecentlyGrantedPermissions();
                String permissions = "";

                for (String perm:grantedPermissions) {
                    permissions = permissions + perm + ",";
                }

                if(permissions.length() > 0) {
                    permissions = permissions.substring(0, permissions.length()-1);
                }
                jobj.put(GRANTED_PERMISSIONS, permissions);
                // Copies only id, name, gender, email and token_for_business, each only if the
                // Graph response holds it.
                if(facebookData!=null) {
                    if (facebookData.has("id")) {
                        jobj.put("id", facebookData.get("id"));
                    }
                    if (facebookData.has("name")) {
                        jobj.put("name", facebookData.get("name"));
                    }
                    if (facebookData.has("gender")) {
                        jobj.put("gender", facebookData.get("gender"));
                    }
                    if (facebookData.has("email")) {
                        jobj.put("email", facebookData.get("email"));
                    }
                    if (facebookData.has("token_for_business")) {
                        jobj.put("token_for_business", facebookData.get("token_for_business"));
                    }
                }
            }
        } catch (JSONException e) {
            Analytics.logException(e);
        }
        sendCallback(jobj);
    }

    // get the access token to share on fb
    public static String getAccessToken() {
        // Returns the token only when one exists and is unexpired; an expired token starts an
        // asynchronous refresh whose result is only logged, so this call returns "".
        String accessToken = "";
        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();

        if(isFacebookLoggedIn()) {
            if (!currentAccessToken.isExpired()) {
                // we have a valid access token
                accessToken = currentAccessToken.getToken();
            } else {
                // access token expired. need to get new access token
                AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                    @Override
                    public void OnTokenRefreshed(AccessToken accessToken) {
                        Log.d("wordsearch", "access token refreshed");
                    }

                    @Override
                    public void OnTokenRefreshFailed(FacebookException exception) {
                        Log.d("wordsearch", "access token failed to refresh");
                    }
                });
            }
        }

        Log.d(TAG, "returning access token");
        return accessToken;
    }

    // check if the user is logged into facebook
    public static boolean isFacebookLoggedIn() {
        // True whenever a current token exists, even an expired one; an exception is logged and
        // yields false.
        boolean loggedIn = false;
        try {
            loggedIn = AccessToken.getCurrentAccessToken() != null;
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return loggedIn;
    }

    /**
     * Requests up to 200 friends with names and 200x200 pictures; the response goes to
     * Friends.updatePlayingFriends and is cached by onApi.
     */
    public static void getPlayingFriends() {
        JSONObject params = new JSONObject();
        try {
            params.put("fields", "name,picture.width(200).height(200)");
            params.put("limit", 200);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        onApi("/me/friends", "GET", params.toString(), FacebookWrapper.REQ_FRIENDS);
    }

    /**
     * Called after login success; its response drives sendLoginCallBack through the USER_INFO
     * branch of onApi.
     */
    public static void getUserInformation() {
        JSONObject params = new JSONObject();
        try {
            params.put("fields", "id,name,email,gender,token_for_business");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        onApi("/me", "GET", params.toString(), FacebookWrapper.USER_INFO);
    }

    public static void getInvitableFriends() {
    }

    // params is json object
    public static void onApi(String graphPath, String mode, String params, int apiId) {
        // Sends a Graph request with params, a JSON object string, converted to a string Bundle;
        // mode "GET", "POST" or "DELETE" picks the method and anything else, or null, means GET.
        try {
            Analytics.sendReport("Getting FB Request " + graphPath);

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            final String fileName = ("friendsData" + apiId + ".json");

            // Without a current token nothing is sent and no payload follows, not even the login
            // error for USER_INFO.
            if (accessToken == null) {
                Log.i("wordsearch", "DEBUG:: Not making api call as access token is null");
                return;
            }

            HttpMethod httpMode = HttpMethod.GET;

            if(mode != null ) {
                switch(mode) {
                    case "GET":
                        httpMode = HttpMethod.GET;
                        break;
                    case "POST":
                        httpMode = HttpMethod.POST;
                        break;
                    case "DELETE":
                        httpMode = HttpMethod.DELETE;
                        break;
                }
            }

            Bundle paramsBundle = new Bundle();
            JSONObject jObj;

            try {
                // Malformed params abort the request silently.
                jObj = new JSONObject(params);
            } catch (JSONException e) {
                Log.e("wordsearch", "Json exception while parsing in onApi:"+params);
                return;
            }

            Iterator<String> iter = jObj.keys();
            while(iter.hasNext()) {
                String key = iter.next();

                try {
                    // Android's getString turns non-string values into text, so a limit of 200 is
                    // sent as "200".
                    paramsBundle.putString(key, jObj.getString(key));
                } catch (JSONException e) {
                    Analytics.logException(e);
                }
            }

            if(!graphPath.contains("/me")) {
            }

            new GraphRequest(accessToken, graphPath, paramsBundle, httpMode, new GraphRequest.Callback() {
                @Override
                public void onCompleted(final GraphResponse resp) {
                    // The response is handled on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            JSONObject jObj = resp.getJSONObject();

                            // A response without a JSON body is dropped, except USER_INFO, which
                            // reports a login error.
                            if(jObj == null) {
                                if(apiId == FacebookWrapper.USER_INFO)  {
                                    sendLoginCallBack(LOGIN_RESULT.ERROR, null);
                                }

                                return;
                            }

                            try {
                                // Type and apiId are written into the response before dispatch, so
                                // the cached file holds them too.
                                jObj.put(FacebookWrapper.TYPE, TYPE_API);
                                jObj.put(FacebookWrapper.API_ID, apiId);

                                switch (apiId) {
                                    case FacebookWrapper.REQ_FRIENDS:
                                        Analytics.sendReport("FB Response - Playing Friends");
                                        Friends.updatePlayingFriends(jObj);
                                        break;
                                    case FacebookWrapper.REQ_INVITABLE_FRIENDS:
                                        Analytics.sendReport("FB Response - Invitable Friends");
                                        Friends.updateInvitableFriends(jObj);
                                        break;
                                    // These ids only report analytics, then fall through to
                                    // caching.
                                    case FacebookWrapper.REQ_ALL_OPEN:
                                        Analytics.sendReport("FB Response - Open Requests");
                                        break;
                                    case FacebookWrapper.REQ_DELETE_OPEN:
                                        Analytics.sendReport("FB Response - Delete Requests");
                                        break;
                                    // A response holding an "error" key counts as login failure;
                                    // the return skips caching and the generic payload.
                                    case FacebookWrapper.USER_INFO:
                                        if (jObj.has("error")) {
                                            sendLoginCallBack(LOGIN_RESULT.ERROR, null);
                                        } else {
                                            sendLoginCallBack(LOGIN_RESULT.SUCCESS, jObj);
                                        }
                                        return;
                                }
                            } catch (Exception e) {
                                Analytics.logException(e);
                            }

                            // The full response is written to the file and only its name is sent,
                            // so the Dart side reads the data from storage; if saving fails the
                            // payload may lack keys.
                            JSONObject json = new JSONObject();

                            try {
                                GameSpecific.saveToLocalStorage(fileName, jObj.toString());
                                json.put(FacebookWrapper.TYPE, FacebookWrapper.TYPE_API);
                                json.put("data", fileName);
                                json.put(FacebookWrapper.API_ID, apiId);
                            } catch (Exception e) {
                                Analytics.logException(e);
                            }

                            FacebookWrapper.sendCallback(json);
                        }
                    });

                }
            }).executeAsync();
          } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Sends no payload to Dart; logged-out state shows through isLoggedIn.
     */
    public static void logout() {
        if(fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }

        try {
            fbWrapperObj.loginManager.logOut();
        } catch (Exception e) {
            Log.e("wordsearch", "Logging out had exception");
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    // get current user Id of the player logged on facebook
    public static String getUserID() {
        // Returns "" when there is no current token, since the null dereference is caught and
        // logged.
        String userId = "";
        try {
            userId = AccessToken.getCurrentAccessToken().getUserId();
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return userId;
    }

    public static void shareLink(String link) {
        if(fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }

        // If the dialog cannot show link content, nothing happens and no payload is sent.
        if(ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(link)).build();
            Analytics.sendReport("FB Share");
            fbWrapperObj.shareDialog.show(content);
        }
    }

    /**
     * Shares share_photo.png and share_video.mp4 from the files directory as one media post; build
     * or show failures show a message, and the outcome arrives in the share callback.
     */
    @SuppressWarnings("deprecation")
    public static void shareVideo() {
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }

        try {
            ShareVideo shareVideo1 = new ShareVideo.Builder()
                    .setLocalUrl(Uri.fromFile(new File(PSUtil.getFilesDirPath() + "/share_video.mp4")))
                    .build();

            Bitmap photo1 = BitmapFactory.decodeFile(PSUtil.getFilesDirPath() + "/share_photo.png");
            SharePhoto sharePhoto1 = new SharePhoto.Builder().setBitmap(photo1).build();

            ShareContent shareContent = new ShareMediaContent.Builder()
                    .addMedium(sharePhoto1)
                    .addMedium(shareVideo1)
                    .build();

            fbWrapperObj.shareDialog.show(shareContent);
        } catch (Exception e) {
            Analytics.logException(e);
            Log.i("wordsearch", "Video sharing failed");
            PSUtil.showMessage("Unable to complete action. Please try again in some time.");
        }
    }

    /**
     * Shares only share_photo.png from the files directory, through the same share callback and
     * failure message as shareVideo.
     */
    public static void sharePhotoOnFb() {
        if (fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }

        try {
            Bitmap photo1 = BitmapFactory.decodeFile(PSUtil.getFilesDirPath() + "/share_photo.png");
            SharePhoto sharePhoto1 = new SharePhoto.Builder().setBitmap(photo1).build();

            ShareContent shareContent = new ShareMediaContent.Builder().addMedium(sharePhoto1).build();
            fbWrapperObj.shareDialog.show(shareContent);
        } catch (Exception e) {
            Analytics.logException(e);
            Log.i("wordsearch", "Video sharing failed");
            PSUtil.showMessage("Unable to complete action. Please try again in some time.");
        }
    }

    /* REFRESH TOKEN */

    public static void refreshAccessToken() {
        // An unexpired token is sent at once; an expired one is refreshed asynchronously and sent
        // on success, or sent as "" with no permissions on failure. With no token nothing is sent.
        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();

        if(isFacebookLoggedIn()) {
            if (!currentAccessToken.isExpired()) {
                // we have a valid access token
                sendRefreshedAccessToken(currentAccessToken.getToken(), currentAccessToken.getPermissions());
            } else {
                // access token expired. need to get new access token
                AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                    @Override
                    public void OnTokenRefreshed(AccessToken accessToken) {
                        Log.d("wordsearch", "access token refreshed");
                        sendRefreshedAccessToken(accessToken.getToken(), accessToken.getPermissions());
                    }

                    @Override
                    public void OnTokenRefreshFailed(FacebookException exception) {
                        Log.d("wordsearch", "access token failed to refresh");
                        sendRefreshedAccessToken("", null);
                    }
                });
            }
        }
    }

    /**
     * Sends a "refreshToken" payload; null permissions give "", otherwise they are joined with
     * commas like in the login payload.
     */
    public static void sendRefreshedAccessToken(String accessToken, Set<String> grantedPermissions) {
        String permissions = "";

        if (grantedPermissions != null) {
            for (String perm : grantedPermissions) {
                permissions = permissions + perm + ",";
            }

            if (permissions.length() > 0) {
                permissions = permissions.substring(0, permissions.length() - 1);
            }
        }

        JSONObject jObj = new JSONObject();

        try {
            jObj.put(TYPE, "refreshToken");
            jObj.put(FacebookWrapper.ACCESS_TOKEN, accessToken);
            jObj.put(GRANTED_PERMISSIONS, permissions);
        } catch (JSONException e) {
            Analytics.logException(e);
        }

        sendCallback(jObj);
    }

    public static void sendCallback(JSONObject jObj) {
        try {
            // Every payload gets route "facebook"; a failure adding it is ignored and the object
            // is still sent.
            jObj.put("route", "facebook");
        } catch (Exception e) {}

        GameSpecific.sendCallBack(CALLBACK_FUNCTION, jObj.toString());
    }

    /////// handling received dart call

    public static boolean handleDartCall(MethodCall call) {
        // Known actions return true right away, with results arriving later as payloads; only
        // isLoggedIn returns a real answer.
        boolean result = true;
        // The action comes from argument "a"; login reads permissions from "p", and the event
        // actions read "rev" and "eventName".
        String action = (String) call.argument("a");
        Log.i("wordsearch","chat: handle Dart Call - action:" + action);

        switch (action) {
            case "login":
                String permission = (String) call.argument("p");
                FacebookWrapper.login(permission);
                break;
            case "logout":
                FacebookWrapper.logout();
                break;
            case "isLoggedIn":
                result = FacebookWrapper.isFacebookLoggedIn();
                break;
            case "refreshToken":
                FacebookWrapper.refreshAccessToken();
                break;
            case "facebookRevenueEvent":
               String rev = (String) call.argument("rev");
                FacebookWrapper.triggerFacebookRevenueEvent(rev);
                break;
            case "facebookEvent":
               String eventName = (String) call.argument("eventName");
               FacebookWrapper.triggerFacebookEvent(eventName);
               break;
            // Unknown actions return false.
            default:
                result = false;
        }

        return result;
    }

    /**
     * val must parse as a double, e.g. "0.25"; otherwise the NumberFormatException reaches the
     * caller.
     */
    public static void triggerFacebookRevenueEvent(String val) {
        Log.d("wordsearch","ad rev on client: facebook call received java side with val " + val);
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        Bundle params = new Bundle();
        params.putString("fb_currency", "USD");
        // Logged as a purchase of that amount in USD.
        logger.logEvent("fb_mobile_purchase", Double.parseDouble(val), params);
    }

    /**
     * Logs the named event with no value or parameters.
     */
    public static void triggerFacebookEvent(String eventName) {
        Log.d("wordsearch", "ad rev on client: facebook call received java side with event name: " + eventName);
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        logger.logEvent(eventName);
    }
}
