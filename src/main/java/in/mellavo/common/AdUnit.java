/*
 * Holds one ad unit's configuration (sequence, name, mediation and internal ad types, unit id and
 * tracking labels) together with per-unit runtime state: request and load timestamps and a retry
 * counter. The configuration round-trips through JSON with getJSONObject and createFromJSONStr.
 * The timing getters measure from the stored timestamps, so setAdRequestTime or setAdLoadTime must
 * run first; otherwise the result is measured from zero.
 */
package in.mellavo.common;

import android.util.Log;

import org.json.JSONObject;

public class AdUnit {
    private int sequence;
    private String name;
    private int mediationAdType;
    private String adUnitId;
    private String trackP;
    private String trackG;

    /**
     * Both timestamps are in the unit PSUtil.getCurrentTimestamp returns, and each stays 0 until
     * its setter is called.
     */
    private long adRequesTime = 0;
    private long adLoadTime = 0;
    private String trackC;
    /**
     * incRetryAttempt adds one and resetRetryAttempt sets it back to zero; no upper bound is
     * applied in this class.
     */
    private int retryAttempt = 0;

    private int psAdType;

    /**
     * Used only for createFromJSONStr's fallback, which leaves every string null and every int
     * zero.
     */
    private AdUnit() {

    }

    public AdUnit(int sequence, String name, int mediationAdType, String adUnitId, String trackP, String trackG, int psAdType) {
        this.sequence = sequence;
        this.name = name;
        this.mediationAdType = mediationAdType;
        this.adUnitId = adUnitId;
        this.trackP = trackP;
        this.trackG = trackG;
        this.psAdType = psAdType;
    }

    public int getSequence() {
        return sequence;
    }

    public String getName() {
        return name;
    }

    public int getMediationAdType() {
        return mediationAdType;
    }

    public int getPsAdType() {
        return psAdType;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getTrackG() {
        return trackG;
    }

    public String getTrackP() {
        return trackP;
    }

    public String getTrackC() {
        return trackC;
    }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void setTrackC(String trackC) {
        this.trackC = trackC;
    }

    public void setAdRequestTime() {
        this.adRequesTime = PSUtil.getCurrentTimestamp();
    }

    public void setAdLoadTime() {
        this.adLoadTime = PSUtil.getCurrentTimestamp();
    }

    public int getRetryAttempt() {
        return this.retryAttempt;
    }

    public void incRetryAttempt() {
        this.retryAttempt = this.retryAttempt + 1;
    }

    public void resetRetryAttempt() {
        this.retryAttempt = 0;
    }

    /**
     * If setAdRequestTime was never called, adRequesTime is 0 and this returns the raw current
     * timestamp.
     */
    public long getAdTimeToLoad() {
        return PSUtil.getCurrentTimestamp() - adRequesTime;
    }

    public long getAdTimeToShow() {
        return PSUtil.getCurrentTimestamp() - adLoadTime;
    }

    /**
     * trackC is not written here; createFromJSONStr leaves it null when it is missing.
     */
    public JSONObject getJSONObject() {
        JSONObject adUnitObj = new JSONObject();
        // Any exception from put is ignored, so the object built so far is returned.
        try {
            adUnitObj.put("sequence", this.sequence);
            adUnitObj.put("name", this.name);
            adUnitObj.put("mediationAdType", this.mediationAdType);
            adUnitObj.put("adUnitId", this.adUnitId);
            adUnitObj.put("trackP", this.trackP);
            adUnitObj.put("trackG", this.trackG);
            adUnitObj.put("psAdType", this.psAdType);
        } catch (Exception e) {
        }
        return adUnitObj;
    }

    /**
     * Never returns null: a null string or any missing key other than "trackC" yields an empty
     * unit.
     */
    public static AdUnit createFromJSONStr(String adUnitStr) {
        if (adUnitStr == null)
            return new AdUnit();

        try {
            JSONObject adUnitObj = new JSONObject(adUnitStr);
            int sequence = adUnitObj.getInt("sequence");
            String name = adUnitObj.getString("name");
            int mediationAdType = adUnitObj.getInt("mediationAdType");
            int psAdType = adUnitObj.getInt("psAdType");
            String adUnitId = adUnitObj.getString("adUnitId");
            String trackP = adUnitObj.getString("trackP");
            String trackG = adUnitObj.getString("trackG");
            // optString with a null fallback leaves trackC null when the key is absent, whereas
            // getString throws for a missing required key.
            String trackC = adUnitObj.optString("trackC", null);
            AdUnit adUnit = new AdUnit(sequence, name, mediationAdType, adUnitId, trackP, trackG, psAdType);
            adUnit.setTrackC(trackC);
            return adUnit;
        } catch (Exception e) {
            Log.e("wordsearch", "ads log: Exception when parsing json string:"+e);
        }
        return new AdUnit();
    }

}
