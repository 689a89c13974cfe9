package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service, not rebuilt): the token a login
 * issues. The current token is kept in memory; setCurrentAccessToken lets a test install one (e.g.
 * an expired one).
 */
public class AccessToken {
    public static final long LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only the static field changes here; the SDK also saves the token to the device's shared
     * preferences and broadcasts the change.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    /** Posts a renewed token (same token and permissions, new expiry), or a failure when logged out. */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        // The renewal happens locally with no Graph call, unlike the SDK, which asks the server
        // for the token's current permissions and expiry.
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken renewed;
            synchronized (AccessToken.class) {
                if (current != null) {
                    current = new AccessToken(current.token, current.userId, current.permissions,
                            new Date(System.currentTimeMillis() + LIFETIME_MILLIS));
                }
                renewed = current;
            }
            if (callback == null) {
                return;
            }
            if (renewed == null) {
                callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
            } else {
                callback.OnTokenRefreshed(renewed);
            }
        });
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return !new Date().before(expires);
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + " permissions:" + permissions + " expires:" + expires + "}";
    }
}
