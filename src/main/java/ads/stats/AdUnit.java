/*
 * Records one ad unit's identity, price and timing state. Identity fields come from the
 * constructor and, except the unit id, cannot be changed afterwards. The mark methods store
 * NativeBridge.getSeconds() timestamps, and the matching duration getters return the seconds
 * elapsed since that mark. Attempt and retry counters are kept beside them. toJson snapshots
 * identity, price and flags only.
 */
package ads.stats;

import org.json.JSONObject;

import app.support.ErrorReporter;
import app.support.NativeBridge;

public class AdUnit {
    private boolean bannerLoaded;
    private String adName;
    private String adUnitId;
    private int psAdType;
    private int mediationAdType;
    private int sequence;

    private long loadStartTime = 0;
    private long showStartTime = 0;
    private long requestStartTime = 0;
    private long fillStartTime = 0;
    private int retryCount = 0;
    private int attemptCount = 0;

    private double cpm = 0.0;
    /**
     * Ceiling and floor prices are kept as strings, default "0.0", and toJson reports them as
     * given.
     */
    private String cpmCeil = "0.0";
    private String cpmFloor = "0.0";
    private String trackG;
    private String trackP;

    private boolean loadInProgress = false;

    /**
     * Private, so outside code must use the seven-argument constructor and supply every identity
     * field.
     */
    private AdUnit() {}

    public AdUnit(int sequence, String adName,int mediationAdType, String adUnitId,String trackP, String trackG,int psAdType) {
        this.sequence = sequence; this.adName = adName; this.mediationAdType = mediationAdType;
        this.adUnitId =adUnitId; this.trackP = trackP; this.trackG = trackG;
        this.psAdType = psAdType;
    }

    public void markRequestStart() {
        requestStartTime = NativeBridge.getSeconds();
    }

    public void markFillStart() {
        fillStartTime = NativeBridge.getSeconds();
    }

    public void setLoadInProgress(boolean inProgress) {
        this.loadInProgress = inProgress;
    }

    public long getShowStartTime() {
        return showStartTime;
    }

    public long getLoadStartTime() {
        return loadStartTime;
    }

    /**
     * With no markLoadStart, loadStartTime is 0, so this returns the whole current clock value
     * rather than 0, unlike the fill and request durations.
     */
    public long getLoadDuration() {
        long now = NativeBridge.getSeconds();
        return now - loadStartTime;
    }

    public long getShowDuration() {
        long now = NativeBridge.getSeconds();
        return now - showStartTime;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isBannerLoaded() {
        return bannerLoaded;
    }

    public double getCpm() {
        return cpm;
    }

    public String getCpmCeil() {
        return cpmCeil;
    }

    public String getCpmFloor() {
        return cpmFloor;
    }

    /**
     * One try covers every put; if a put throws, the error goes to ErrorReporter and the keys
     * added before the failure are still returned. Timestamps and counters are never included.
     */
    public JSONObject toJson() {
        JSONObject adStats = new JSONObject();
        try {
            adStats.put("sequence", sequence);
            adStats.put("name", adName);
            adStats.put("mediationAdType", mediationAdType);
            adStats.put("adUnitId", adUnitId);
            adStats.put("trackP", trackP);
            adStats.put("trackG", trackG);
            adStats.put("psAdType", psAdType);
            adStats.put("cpm", cpm);
            adStats.put("bannerLoaded", bannerLoaded);
            adStats.put("cpmCeil", cpmCeil);
            adStats.put("cpmFloor", cpmFloor);
            adStats.put("loadInProgress", loadInProgress);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return adStats;
    }

    public long getFillDuration() {
        // A zero start means never marked, so 0 is returned instead of the raw clock. For example,
        // marked at 100 and read at 103 gives 3.
        if (fillStartTime == 0) {
            return 0;
        }
        long now = NativeBridge.getSeconds();
        return now - fillStartTime;
    }

    public boolean isLoadInProgress() {
        return loadInProgress;
    }

    public int getMediationAdType() {
        return mediationAdType;
    }

    public String getAdName() {
        return adName;
    }

    public int getPsAdType() {
        return psAdType;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setBannerLoaded(boolean bannerLoaded) {
        this.bannerLoaded = bannerLoaded;
    }

    public void setCpm(double cpm) {
        this.cpm = cpm;
    }

    public void setCpmCeil(String cpmCeil) {
        this.cpmCeil = cpmCeil;
    }

    public void setCpmFloor(String cpmFloor) {
        this.cpmFloor = cpmFloor;
    }

    public long getRequestDuration() {
        if (requestStartTime == 0) {
            return 0;
        }
        long now = NativeBridge.getSeconds();
        return now - requestStartTime;
    }

    public String getTrackG() {
        return trackG;
    }

    public String getTrackP() {
        return trackP;
    }

    /**
     * attemptCount only grows, while retryCount can go back to 0 through resetRetryCount, so
     * attempts stay a lifetime total.
     */
    public void incrementAttemptCount() { attemptCount++; }

    public void incrementRetryCount() { retryCount++; }

    public void resetRetryCount() { retryCount = 0; }

    public void markShowStart() { showStartTime = NativeBridge.getSeconds(); }

    public void markLoadStart() { loadStartTime = NativeBridge.getSeconds(); }
}
