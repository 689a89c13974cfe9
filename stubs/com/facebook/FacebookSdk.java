package com.facebook;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's FacebookSdk (a sign-in service, not rebuilt). Keeps the
 * application context and the initialized flag, and the stand-in account that logs in and that Graph
 * requests answer from (id, name, email, token_for_business, friends: [{id, name}]).
 */
public final class FacebookSdk {
    private static Context applicationContext;
    private static boolean initialized;
    private static JSONObject account = defaultAccount();

    private FacebookSdk() {
    }

    /**
     * No app id is read or checked here, while the Facebook SDK throws when none is set in the
     * manifest or by setApplicationId.
     */
    public static synchronized void sdkInitialize(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    /** Hook for tests and the console: the account the next login and Graph calls use; null restores the default. */
    public static synchronized void setAccount(JSONObject value) {
        account = value != null ? value : defaultAccount();
    }

    public static synchronized JSONObject getAccount() {
        return account;
    }

    private static JSONObject defaultAccount() {
        try {
            JSONArray friends = new JSONArray()
                    .put(new JSONObject().put("id", "100000000000002").put("name", "Alex Rivera"))
                    .put(new JSONObject().put("id", "100000000000003").put("name", "Priya Shah"));
            return new JSONObject().put("id", "100000000000001").put("name", "Sam Taylor")
                    .put("email", "sam.taylor@example.com").put("token_for_business", "tfb-100000000000001")
                    .put("friends", friends);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
