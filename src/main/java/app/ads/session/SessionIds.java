/*
 * Mutable holder for four public session identifier strings.
 */
package app.ads.session;

public final class SessionIds {
    public String clientId;
    public String sessionId;
    public String tokenValue;
    public String placementId;
}
