/*
 * Sends form-encoded POST requests through Volley to the URI given at construction and routes each
 * reply to an attached ServerResponseHandler or, for successes without one, to
 * GameSpecific.processResponse. The Context and RequestQueue are static, so setContext must be
 * called before the first sendHttpRequest, and all instances share one queue. Each instance holds
 * its own URI and optional handler, so the handler has to be attached before sending for it to see
 * the reply.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.mellavo.GameSpecific;

import java.util.HashMap;
import java.util.Map;

public class Controller {
  /**
   * Shared by every instance; used only to build the queue on the first send.
   */
  private static Context context;
  private static RequestQueue queue;
  private String uri = null;
  /**
   * Optional per-instance receiver; when null, successes go to GameSpecific and errors are only
   * logged.
   */
  public ServerResponseHandler responseHandler = null;

  public Controller(String uri) {
    this.uri = uri;
  }

  public static void setContext(Context context) {
    Controller.context = context;
  }

  public void setServerRespHandlerObject(ServerResponseHandler serverRespObj) {
    this.responseHandler = serverRespObj;
  }

  public void sendHttpRequest(
      final String controller, final String action, final HashMap<String, String> parameters) {
    try {
      // One RequestQueue is created on first use and shared by all requests.
      if (queue == null) {
        queue = Volley.newRequestQueue(context);
      }
      StringRequest sr =
          new StringRequest(
              Request.Method.POST,
              uri,
              new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                  Log.i(
                      "wordsearch", "Controller:" + controller + ";Action:" + action + " success response" + response);
                  // Volley delivers both listeners on the main thread, so the handler and
                  // GameSpecific run there.
                  processResponse(response);
                }
              },
              new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  Log.i(
                      "wordsearch",
                      "Controller:" + controller + ";Action:" + action + " error response:" + error.getMessage());
                  processError(error);
                }
              }) {
            @Override
            protected Map<String, String> getParams() {
              // Returns the caller's map itself, which Volley encodes as the form body when the
              // request is sent.
              return parameters;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
              Map<String, String> params = new HashMap<String, String>();
              params.put("Content-Type", "application/x-www-form-urlencoded");
              return params;
            }
          };

      queue.add(sr);
    } catch (Exception e) {
      // Failures while building or queueing the request go to Crashlytics, and the handler is not
      // told.
      Analytics.logException(e);
    }
  }

  public void processResponse(String response) {
    if (responseHandler != null) {
      responseHandler.onSuccess(response);
    } else {
      GameSpecific.processResponse(response);
    }
  }

  public void processError(VolleyError error) {
    // Without a handler an error is visible only in the log line written by the error listener.
    if (responseHandler != null) {
      responseHandler.onFailure(error);
    }
  }

  /**
   * Subclass it to receive results; the defaults only log an error. Both methods are
   * package-private, so an overriding subclass must live in this package.
   */
  public static abstract class ServerResponseHandler {
    void onSuccess(String response) {
      Log.e("wordsearch", "ServerResponseHandler onSuccess not handled");
    }

    void onFailure(VolleyError error) {
      Log.e("wordsearch", "ServerResponseHandler onFailure not handled");
    }
  }
}
