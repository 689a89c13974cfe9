package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Stand-in for the Facebook SDK's GameRequestDialog (a social service, not rebuilt). show opens no
 * screen: the request goes to the content's recipients, or when it names none, to every friend of
 * FacebookSdk's stand-in account; the result (a new request id and the recipients) is posted to the
 * main looper through the registered CallbackManager.
 */
public class GameRequestDialog {
    public static final int REQUEST_CODE = 0xFB02;

    private static int requests;

    public static class Result {
        private final String requestId;
        private final List<String> recipients;

        public Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    private CallbackManager callbackManager;
    private FacebookCallback<Result> callback;

    /**
     * The activity is ignored here; the SDK's dialog is started from it.
     */
    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<Result> requestCallback) {
        callbackManager = manager;
        callback = requestCallback;
        manager.registerHandler(REQUEST_CODE, this::onActivityResult);
    }

    public void show(GameRequestContent content) {
        ArrayList<String> to = new ArrayList<>(content.getRecipients());
        JSONArray friends = FacebookSdk.getAccount().optJSONArray("friends");
        if (to.isEmpty() && friends != null) {
            for (int i = 0; i < friends.length(); i++) {
                to.add(friends.optJSONObject(i).optString("id"));
            }
        }
        Intent data = new Intent();
        synchronized (GameRequestDialog.class) {
            data.putExtra("request", System.currentTimeMillis() + "" + (++requests));
        }
        data.putStringArrayListExtra("to", to);
        if (callbackManager != null) {
            callbackManager.postResult(REQUEST_CODE, Activity.RESULT_OK, data);
        }
    }

    private boolean onActivityResult(int resultCode, Intent data) {
        if (callback == null) {
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new Result(data.getStringExtra("request"), data.getStringArrayListExtra("to")));
        }
        return true;
    }
}
