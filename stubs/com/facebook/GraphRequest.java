package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest (a sign-in service, not rebuilt). executeAsync posts
 * the answer to the main looper, computed from the token and FacebookSdk's stand-in account: "me"
 * (or the account id) gives id and the asked "fields" (default name; email needs the email
 * permission; first_name/last_name come from name; picture.width(w).height(h) gives a picture
 * object), and "me/friends" gives {"data": [...]} of the account's friends (empty without
 * user_friends, at most "limit", default 25). A missing or expired token, a non-GET call or an
 * unknown path gives an error response.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static final Pattern SIZE = Pattern.compile("(width|height)\\((\\d+)\\)");

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath == null ? "" : graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    /**
     * Returns nothing and sends no HTTP request, unlike the SDK's executeAsync, which returns the
     * GraphRequestAsyncTask it starts.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = answer();
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse answer() {
        if (accessToken == null) {
            return error(104, "An access token is required to request this resource.");
        }
        if (accessToken.isExpired()) {
            return error(190, "Error validating access token: Session has expired.");
        }
        JSONObject account = FacebookSdk.getAccount();
        String[] parts = graphPath.replaceAll("^/+|/+$", "").split("/");
        // Only the account's own node is known, while the real Graph API also answers for other
        // ids and nodes the token may read.
        if (!parts[0].equals("me") && !parts[0].equals(account.optString("id"))) {
            return error(803, "(#803) Some of the aliases you requested do not exist: " + parts[0]);
        }
        if (httpMethod != HttpMethod.GET) {
            return error(3, "(#3) Application does not have the capability to make this API call.");
        }
        try {
            Set<String> granted = accessToken.getPermissions();
            if (parts.length == 1) {
                return new GraphResponse(select(account, parameters.getString("fields"), granted), null);
            }
            if (parts.length == 2 && parts[1].equals("friends")) {
                JSONArray all = account.optJSONArray("friends");
                JSONArray data = new JSONArray();
                int limit = Integer.parseInt(parameters.getString("limit", "25"));
                for (int i = 0; all != null && granted.contains("user_friends") && i < all.length() && i < limit; i++) {
                    data.put(select(all.getJSONObject(i), parameters.getString("fields"), Collections.emptySet()));
                }
                // The friends answer carries only data, without the paging cursors the Graph API
                // adds to edge responses.
                return new GraphResponse(new JSONObject().put("data", data), null);
            }
        } catch (JSONException | NumberFormatException e) {
            return error(100, "(#100) " + e.getMessage());
        }
        return error(2500, "Unknown path components: /" + graphPath.replaceAll("^/+", ""));
    }

    private static JSONObject select(JSONObject src, String fields, Set<String> granted) throws JSONException {
        JSONObject out = new JSONObject().put("id", src.optString("id"));
        String name = src.optString("name");
        for (String spec : (fields == null ? "id,name" : fields).split(",")) {
            String field = spec.trim().split("[.{]")[0];
            if (field.equals("picture")) {
                out.put(field, picture(src, spec));
            } else if (field.equals("email") && !granted.contains("email")) {
                continue;
            } else if (src.has(field)) {
                out.put(field, src.get(field));
            } else if (field.equals("first_name")) {
                out.put(field, name.split(" ")[0]);
            } else if (field.equals("last_name") && name.contains(" ")) {
                out.put(field, name.substring(name.lastIndexOf(' ') + 1));
            }
        }
        return out;
    }

    private static JSONObject picture(JSONObject src, String spec) throws JSONException {
        int width = 50;
        int height = 50;
        Matcher m = SIZE.matcher(spec);
        while (m.find()) {
            if (m.group(1).equals("width")) {
                width = Integer.parseInt(m.group(2));
            } else {
                height = Integer.parseInt(m.group(2));
            }
        }
        String url = "https://graph.facebook.com/" + src.optString("id") + "/picture?width=" + width
                + "&height=" + height;
        return new JSONObject().put("data", new JSONObject().put("height", height).put("width", width)
                .put("is_silhouette", false).put("url", url));
    }

    private static GraphResponse error(int code, String message) {
        return new GraphResponse(null, new FacebookRequestError(code, message));
    }
}
