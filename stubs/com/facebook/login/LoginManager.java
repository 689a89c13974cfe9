package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service, not rebuilt). A login opens no
 * screen: the stand-in account (FacebookSdk.getAccount) grants the asked permissions, unless a test
 * called cancelNextLogin or failNextLogin. The outcome is posted to the main looper as an activity
 * result with REQUEST_CODE through the registered CallbackManager, whose handler issues the token and
 * calls the registered FacebookCallback, the same path as a result forwarded to onActivityResult.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 0xFB00;
    private static final String EXTRA_GRANTED = "granted";
    private static final String EXTRA_ERROR = "error";

    private static LoginManager instance;
    private static boolean cancelNext;
    private static String failNext;

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Hook: the user cancels the next login (onCancel). */
    public static synchronized void cancelNextLogin() {
        cancelNext = true;
        failNext = null;
    }

    /** Hook: the next login fails with onError(new FacebookException(message)). */
    public static synchronized void failNextLogin(String message) {
        failNext = message;
        cancelNext = false;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> loginCallback) {
        callbackManager = manager;
        callback = loginCallback;
        manager.registerHandler(REQUEST_CODE, this::onActivityResult);
    }

    /**
     * Permissions are not checked here or in logInWithPublishPermissions, unlike the SDK, which
     * throws FacebookException when a publish permission is asked for read or a read one for
     * publish; the activity is ignored.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    /**
     * Only the token is cleared; the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Collection<String> permissions) {
        Intent data = new Intent();
        int resultCode;
        synchronized (LoginManager.class) {
            resultCode = cancelNext ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
            if (failNext != null) {
                data.putExtra(EXTRA_ERROR, failNext);
            }
            cancelNext = false;
            failNext = null;
        }
        ArrayList<String> granted = new ArrayList<>();
        for (String permission : permissions) {
            if (!permission.trim().isEmpty()) {
                granted.add(permission.trim());
            }
        }
        data.putStringArrayListExtra(EXTRA_GRANTED, granted);
        if (callbackManager == null) {
            registerCallback(CallbackManager.Factory.create(), null);
        }
        callbackManager.postResult(REQUEST_CODE, resultCode, data);
    }

    private boolean onActivityResult(int resultCode, Intent data) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            if (callback != null) {
                callback.onError(new FacebookException(error));
            }
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            if (callback != null) {
                callback.onCancel();
            }
        } else {
            ArrayList<String> asked = data.getStringArrayListExtra(EXTRA_GRANTED);
            Set<String> granted = new LinkedHashSet<>(asked != null ? asked : Collections.emptyList());
            String userId = FacebookSdk.getAccount().optString("id");
            Set<String> all = new LinkedHashSet<>();
            AccessToken previous = AccessToken.getCurrentAccessToken();
            if (previous != null && userId.equals(previous.getUserId())) {
                all.addAll(previous.getPermissions());
            }
            all.addAll(granted);
            // The token string is random and its expiry fixed at LIFETIME_MILLIS from now, where
            // the SDK takes both from the server's login response.
            AccessToken token = new AccessToken("EAA" + UUID.randomUUID().toString().replace("-", ""), userId, all,
                    new Date(System.currentTimeMillis() + AccessToken.LIFETIME_MILLIS));
            AccessToken.setCurrentAccessToken(token);
            if (callback != null) {
                callback.onSuccess(new LoginResult(token, Collections.unmodifiableSet(granted)));
            }
        }
        return true;
    }
}
