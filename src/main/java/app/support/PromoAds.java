/*
 * Holds the route, action and placement string that are sent to Flutter to show a promotional
 * placement, together with readiness flags. allPlacementsReady checks each named placement through
 * a new MediationBridge.
 */
package app.support;

import org.json.JSONObject;

import app.mediation2.MediationBridge;
import r9.AdUnit;

public class PromoAds {
    public static String route = "PSXpromoAds";
    public static String action = "showPlacement";
    public static String phylum = "";

    public static boolean initialized = false;
    public static boolean loaded = false;

    public static boolean isReady() {
        return initialized && loaded;
    }

    /**
     * Returns false at the first placement that is missing or whose status is not 3; an empty
     * array returns true.
     */
    public static boolean allPlacementsReady(String[] placements) {
        for (int i = 0; i < placements.length; i++) {
            String p = placements[i];
            AdUnit placement = new MediationBridge().getPlacement(p);

            if (placement == null) {
                return false;
            }

            if (placement.getStatus() != 3) {
                return false;
            }
        }

        return true;
    }

    /**
     * Errors while building the JSON are ignored, and the message is still sent with whatever
     * fields were set.
     */
    public static void sendPlacement() {
        JSONObject answer = new JSONObject();
        try {
            answer.put("route", route);
            answer.put("action", action);
            answer.put("phylumString", phylum);
        } catch (Exception ignored) {}
        FlutterBridge.sendOrQueue(answer.toString(), false, false);
    }
}
