package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Adjust SDK (an attribution service, not rebuilt): it keeps the tracked events,
 * deep links and install referrers in static lists, and builds the attribution from the
 * adjust_tracker/campaign/adgroup/creative parameters (and utm_source) those carried.
 */
public class Adjust {
    public static final List<AdjustEvent> events = new ArrayList<>();
    public static final List<Uri> deepLinks = new ArrayList<>();
    public static final List<String> referrers = new ArrayList<>();
    private static final Map<String, String> params = new HashMap<>();
    private static String adid;

    public static synchronized void trackEvent(AdjustEvent event) {
        if (event == null || event.eventToken == null || event.eventToken.isEmpty()) {
            Log.e("Adjust", "Missing event token, event not tracked");
            return;
        }
        events.add(event);
    }

    /** The device's Adjust id, made once and kept for the process. */
    public static synchronized String getAdid() {
        // Made locally on the first call. The real SDK gets the adid from Adjust's servers and
        // returns null until then.
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
        return adid;
    }

    public static synchronized void appWillOpenUrl(Uri url, Context context) {
        if (url == null) {
            return;
        }
        deepLinks.add(url);
        if (url.isHierarchical()) {
            readParams(url);
        }
    }

    static synchronized void referrer(String referrer) {
        referrers.add(referrer);
        readParams(Uri.parse("?" + referrer));
    }

    private static void readParams(Uri uri) {
        for (String key : new String[] {"adjust_tracker", "adjust_campaign", "adjust_adgroup", "adjust_creative", "utm_source"}) {
            String value = uri.getQueryParameter(key);
            if (value != null && !value.isEmpty()) {
                params.put(key, value);
            }
        }
    }

    /** Null until a referrer or deep link has been seen; Organic when none named a tracker. */
    public static synchronized AdjustAttribution getAttribution() {
        // Built locally from recorded parameters. In the real SDK, attribution comes from Adjust's
        // servers.
        if (referrers.isEmpty() && deepLinks.isEmpty()) {
            return null;
        }
        AdjustAttribution a = new AdjustAttribution();
        a.trackerToken = params.get("adjust_tracker");
        a.campaign = params.get("adjust_campaign");
        a.adgroup = params.get("adjust_adgroup");
        a.creative = params.get("adjust_creative");
        a.network = a.trackerToken == null ? "Organic" : params.getOrDefault("utm_source", "Unknown");
        StringBuilder name = new StringBuilder(a.network);
        for (String part : new String[] {a.campaign, a.adgroup, a.creative}) {
            if (part != null) {
                name.append("::").append(part);
            }
        }
        a.trackerName = name.toString();
        return a;
    }

    /** Test hook: forgets everything recorded, including the adid. */
    public static synchronized void reset() {
        events.clear();
        deepLinks.clear();
        referrers.clear();
        params.clear();
        adid = null;
    }
}
