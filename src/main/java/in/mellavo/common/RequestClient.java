/*
 * Sends form-encoded POST requests through one Volley queue shared by every instance. Each reply
 * goes to this instance's Callback, or to GameBridge.handleServerResponse when no callback is set.
 * setAppContext must run before the first sendRequest, because the shared queue is built from that
 * context on first use. With no callback, errors are only logged.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import app.mediation.GameBridge;
import app.support.ErrorReporter;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class RequestClient {
    private String url = null;
    public Callback callback = null;
    private static Context appContext;
    private static RequestQueue sharedQueue;

    public static void setAppContext(Context appContext) {
        RequestClient.appContext = appContext;
    }

    /**
     * Synchronized so that simultaneous first calls create only one queue. Once built, the queue
     * is kept even if setAppContext later stores a different context.
     */
    private static synchronized RequestQueue getQueue() {
        if (sharedQueue == null)
            sharedQueue = Volley.newRequestQueue(RequestClient.appContext);
        return sharedQueue;
    }

    public RequestClient(String url) {
        this.url = url;
    }

    /**
     * Without a callback the error is dropped here; the request's error listener has already
     * logged it.
     */
    public void deliverError(VolleyError t) {
        if (callback != null)
            callback.onError(t);
    }

    public void deliverResponse(String result) {
        if (callback != null)
            callback.onSuccess(result);
        else
            GameBridge.handleServerResponse(result);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * The abstract methods are package-private, so only classes in in.mellavo.common can implement
     * them.
     */
    public abstract static class Callback {
        abstract void onSuccess(String result);
        abstract void onError(VolleyError t);
    }

    /**
     * controller and action are used only in the log lines. The params map is returned from
     * getParams when Volley builds the body, so it is read at send time rather than when this
     * method runs.
     */
    public void sendRequest(final String controller, final String action,
                            final HashMap<String,String> params) {
        try {
            // One Volley queue is made on first use and shared between requests.
            RequestQueue queue = getQueue();
            StringRequest sr = new StringRequest(Request.Method.POST,this.url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("wordsearch","Controller:"+controller+";Action:"+action+" success response"+response);
                    deliverResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("wordsearch","Controller:"+controller+";Action:"+action+" error response:"+error.getMessage());
                    deliverError(error);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Declares the form-encoded body type that Volley produces from the map
                    // getParams returns.
                    params.put("Content-Type","application/x-www-form-urlencoded");
                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            };
            queue.add(sr);
        } catch (Exception e) {
            // Only exceptions from building or queuing the request are caught and reported.
            // Network failures arrive through the error listener instead.
            ErrorReporter.report(e);
        }

    }
}
