/*
 * Describes one ad unit: fixed identity read from configuration (sequence, name, two type codes,
 * id and tracking strings) plus mutable runtime data, namely a cpm value, request, load and view
 * timestamps, and retry and request counters. Instances come from the public constructor or from
 * createFromJSONStr, and getJSONObject writes back only the identity fields. Timing works in
 * pairs: a setter stamps PSUtil.getCurrentTimestamp, and the matching getter returns the time
 * elapsed since that stamp.
 */
package in.mellavo.admon.src.model;

import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;

import org.json.JSONObject;

public class AdUnit {

    private int sequence;
    private String name;
    private int mediationAdType;
    private String adUnitId;
    private String trackP;
    private String trackG;
    private String trackC;
    private double cpm;
    private int psAdType;
    /**
     * A timestamp of 0 means never stamped; only getTimeFromLastLoad and getLastViewTime check for
     * it.
     */
    private long adRequestTime = 0;
    private long adLoadTime = 0;
    private int retryAttempt = 0;
    private long lastLoadTime = 0;
    private long lastViewTime = 0;
    private int requestCount = 0;

    /**
     * Empty fallback used by createFromJSONStr: strings are null, ints 0 and cpm 0.
     */
    private AdUnit() {
        this.cpm = 0.0;
    }

    /**
     * Argument ta goes to trackP and ts to trackG; trackC has no parameter and stays null until
     * setTrackC.
     */
    public AdUnit(int seq, String n, int medType, String adunit, String ta, String ts, int psAdType) {
        this.sequence = seq;
        this.name = n;
        this.mediationAdType = medType;
        this.adUnitId = adunit;
        this.trackP = ta;
        this.trackG = ts;
        this.psAdType = psAdType;
        this.cpm = 0.0;
    }

    public double getCpm() {
        return cpm;
    }

    public void setCpm(double cpm) {
        this.cpm = cpm;
    }

    public int getSequence() {
        return this.sequence;
    }

    public String getName() {
        return this.name;
    }

    public int getMediationAdType() {
        return this.mediationAdType;
    }

    public int getPsAdType() {
        return this.psAdType;
    }

    public String getAdUnitId() {
        return this.adUnitId;
    }

    public String getTrackG() {
        return this.trackG;
    }

    public String getTrackP() {
        return this.trackP;
    }

    public String getTrackC() {
        return this.trackC;
    }

    public void setAdUnitId(String adunit) {
        this.adUnitId = adunit;
    }

    public void setTrackC(String tc) {
        this.trackC = tc;
    }

    public void setAdRequestTime() {
        this.adRequestTime = PSUtil.getCurrentTimestamp();
    }

    public long getAdRequestTime() {
        return this.adRequestTime;
    }

    public void setAdLoadTime() {
        this.adLoadTime = PSUtil.getCurrentTimestamp();
    }

    public long getAdLoadTime() {
        return this.adLoadTime;
    }

    public int getRetryAttempt() {
        return this.retryAttempt;
    }

    /**
     * The retry count has no upper bound and only returns to 0 through resetRetryAttempt.
     */
    public void incRetryAttempt() {
        this.retryAttempt += 1;
    }

    public void resetRetryAttempt() {
        this.retryAttempt = 0;
    }

    /**
     * Has no zero check, so before setAdRequestTime is called this returns the whole current
     * timestamp. Example: a request stamped at 1000 and a current time of 1450 gives 450.
     */
    public long getAdTimeToLoad() {
        return PSUtil.getCurrentTimestamp() - adRequestTime;
    }

    public long getAdTimeToShow() {
        // Same pattern as getAdTimeToLoad, measured from the setAdLoadTime stamp instead.
        return PSUtil.getCurrentTimestamp() - adLoadTime;
    }

    public void setLastLoadTime() {
        this.lastLoadTime = PSUtil.getCurrentTimestamp();
    }

    public long getTimeFromLastLoad() {
        // Returns 0 before the first setLastLoadTime, so a result of 0 means either never loaded
        // or loaded in the same tick.
        if (this.lastLoadTime == 0) return 0;
        return PSUtil.getCurrentTimestamp() - this.lastLoadTime;
    }

    public void setLastViewTime() {
        this.lastViewTime = PSUtil.getCurrentTimestamp();
    }

    public long getLastViewTime() {
        // Despite the getter name this returns the time elapsed since the last view, not the stamp
        // itself, and 0 if no view was recorded.
        if (this.lastViewTime == 0) return 0;
        return PSUtil.getCurrentTimestamp() - this.lastViewTime;
    }

    public int getRequestCount() {
        return this.requestCount;
    }

    public void incRequestCount() {
        this.requestCount += 1;
    }

    /**
     * cpm, trackC and the runtime counters are not written, so a unit rebuilt from this output by
     * createFromJSONStr has a null trackC and cpm 0. If a put throws, the exception is logged and
     * the partly filled object is returned.
     */
    public JSONObject getJSONObject() {
        JSONObject adUnitObj = new JSONObject();
        try {
            adUnitObj.put("sequence", this.sequence);
            adUnitObj.put("name", this.name);
            adUnitObj.put("mediationAdType", this.mediationAdType);
            adUnitObj.put("adUnitId", this.adUnitId);
            adUnitObj.put("trackP", this.trackP);
            adUnitObj.put("trackG", this.trackG);
            adUnitObj.put("psAdType", this.psAdType);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return adUnitObj;
    }

    // Returns an empty ad unit when the string is null or cannot be parsed
    public static AdUnit createFromJSONStr(String adUnitStr) {
        if (adUnitStr == null) return new AdUnit();
        JSONObject adUnitObj;
        try {
            adUnitObj = new JSONObject(adUnitStr);
            // Every key except trackC is required. Any missing required key or wrong type throws,
            // and the whole unit falls back to the empty one. A missing trackC stays null.
            int sequence = adUnitObj.getInt("sequence");
            String name = adUnitObj.getString("name");
            int mediationAdType = adUnitObj.getInt("mediationAdType");
            int psAdType = adUnitObj.getInt("psAdType");
            String adUnitId = adUnitObj.getString("adUnitId");
            String trackP = adUnitObj.getString("trackP");
            String trackG = adUnitObj.getString("trackG");
            String trackC = adUnitObj.optString("trackC", null);
            // trackC is applied after construction because the constructor takes no trackC
            // argument.
            AdUnit adUnit = new AdUnit(sequence, name, mediationAdType, adUnitId, trackP, trackG, psAdType);
            adUnit.setTrackC(trackC);
            return adUnit;
        } catch (Exception e) {
            Log.e("wordsearch", "ads log: Exception when parsing json string:" + e);
            Analytics.logException(e);
            return new AdUnit();
        }

    }

}
