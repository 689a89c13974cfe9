package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMedia;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareVideo;

/**
 * Stand-in for the Facebook SDK's ShareDialog (a social service, not rebuilt). show checks the
 * content (throws FacebookException when a link, bitmap or video file is missing) and opens no
 * screen: it posts the result to the main looper through the registered CallbackManager, a new post
 * id "accountId_n", or an error when canShow was set false with setCanShow.
 */
public class ShareDialog {
    public static final int REQUEST_CODE = 0xFB01;

    private static boolean canShow = true;
    private static int posts;

    private CallbackManager callbackManager;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    /** Hook: whether the dialog can show content (default true). */
    public static synchronized void setCanShow(boolean value) {
        canShow = value;
    }

    /**
     * The content type is ignored and the hook's flag is returned, whereas the SDK answers per
     * type from what the device can show.
     */
    public static synchronized boolean canShow(Class<? extends ShareContent> contentType) {
        return canShow;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<Sharer.Result> shareCallback) {
        callbackManager = manager;
        callback = shareCallback;
        manager.registerHandler(REQUEST_CODE, this::onActivityResult);
    }

    public void show(ShareContent content) {
        validate(content);
        Intent data = new Intent();
        synchronized (ShareDialog.class) {
            if (canShow) {
                // The post id is made up locally from the account id and a counter shared by all
                // dialogs in the process; nothing is posted.
                data.putExtra("postId", FacebookSdk.getAccount().optString("id") + "_" + (++posts));
            } else {
                data.putExtra("error", "The share dialog cannot be shown");
            }
        }
        if (callbackManager != null) {
            callbackManager.postResult(REQUEST_CODE, Activity.RESULT_OK, data);
        }
    }

    private static void validate(ShareContent content) {
        if (content instanceof ShareLinkContent && ((ShareLinkContent) content).getContentUrl() == null) {
            throw new FacebookException("Must specify a content URL");
        }
        if (content instanceof ShareMediaContent) {
            if (((ShareMediaContent) content).getMedia().isEmpty()) {
                throw new FacebookException("Must specify at least one medium");
            }
            for (ShareMedia medium : ((ShareMediaContent) content).getMedia()) {
                if (medium instanceof SharePhoto && ((SharePhoto) medium).getBitmap() == null
                        || medium instanceof ShareVideo && ((ShareVideo) medium).getLocalUrl() == null) {
                    throw new FacebookException("Cannot share a medium without its bitmap or file");
                }
            }
        }
    }

    private boolean onActivityResult(int resultCode, Intent data) {
        if (callback == null) {
            return true;
        }
        if (data != null && data.getStringExtra("error") != null) {
            callback.onError(new FacebookException(data.getStringExtra("error")));
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new Sharer.Result(data.getStringExtra("postId")));
        }
        return true;
    }
}
