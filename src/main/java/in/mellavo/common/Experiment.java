/*
 * Loads experiment-name to chosen-variant pairs from GameSpecific local storage into a static map
 * and answers variant lookups from it. setContext must run before get(), which throws otherwise
 * and reparses storage on every call; getChosenVariant and getExpMap see only entries loaded by an
 * earlier get().
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecific;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Experiment {
    private static Context context = null;
    private static Experiment experiment = null;
    /**
     * Shared by all callers and never cleared, so a reload overwrites names already present but
     * keeps names that are no longer stored.
     */
    private static HashMap<String, String> map = new HashMap<String, String>();
    private String chosenVariant = null;
    private String chosenExp = null;

    private Experiment() {
        // DO NOT CALL
    }

    public static Experiment get() throws Exception {
        if (context == null) throw new Exception("Experiment context must be initialized before asking for Experiment object.");
        if (experiment == null) experiment = new Experiment();
        experiment.load();
        return experiment;
    }

    public static void setContext(Context masterContext) {
        context = masterContext;
    }

    /**
     * Expects an object whose "arr" array holds objects with "expName" and "chosenVariant"
     * strings; any failure, even partway through the array, returns false and keeps entries
     * already added.
     */
    private boolean load() {
        try {
            String expData = GameSpecific.loadFromLocalStorage("");
            JSONObject obj = new JSONObject(expData);
            JSONArray arr = obj.getJSONArray("arr");

            for(int itr =0 ;itr< arr.length();itr++) {
                obj = (JSONObject) arr.getJSONObject(itr);
                map.put(obj.getString("expName"), obj.getString("chosenVariant"));
            }
        } catch (Exception e) {
            Log.i("wordsearch", "No data for Experiment yet.");
            return false;
        }
        return true;
    }

    public static String getChosenVariant(String experimentName) {
        if (map.containsKey(experimentName)) {
            return (String) map.get(experimentName);
        }
        // Returned both for unknown names and when nothing has been loaded yet.
        return "0";     // default variant
    }

    public static HashMap getExpMap() {
        return map;
    }

}
