/*
 * Keeps any token unchecked, unlike the Adjust SDK, whose constructor rejects a null or empty one;
 * in this stub Adjust.trackEvent checks it.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Adjust SDK's event: token, revenue with currency, callback and partner
 * parameters. Invalid revenue and empty parameter keys or values are skipped, as Adjust does.
 */
public class AdjustEvent {
    public final String eventToken;
    public Double revenue;
    public String currency;
    public final Map<String, String> callbackParameters = new LinkedHashMap<>();
    public final Map<String, String> partnerParameters = new LinkedHashMap<>();

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        if (revenue < 0 || currency == null || currency.isEmpty()) {
            Log.e("Adjust", "Invalid revenue " + revenue + " " + currency);
            return;
        }
        this.revenue = revenue;
        this.currency = currency;
    }

    public void addCallbackParameter(String key, String value) {
        put(callbackParameters, key, value);
    }

    public void addPartnerParameter(String key, String value) {
        put(partnerParameters, key, value);
    }

    private static void put(Map<String, String> map, String key, String value) {
        if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
            Log.e("Adjust", "Parameter key or value missing: " + key);
            return;
        }
        map.put(key, value);
    }
}
