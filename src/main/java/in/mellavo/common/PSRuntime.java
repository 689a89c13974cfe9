/*
 * Keeps a JSON object of runtime values loaded from the game's local storage and answers integer
 * lookups from it, while string lookups go to the running Game instance instead. init stores the
 * context and then loads the JSON.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.Game;
import in.mellavo.GameSpecific;

import org.json.JSONObject;

public class PSRuntime {
    static private Context context = null;
    /**
     * Starts empty, so getRawRuntimeInt works before any load; a failed load keeps the previous
     * object.
     */
    static private JSONObject rawRuntime = new JSONObject();
    static public void init(Context ctx) {
        PSRuntime.setContext(ctx);
        PSRuntime.load();
    }


    static public void setContext(Context ctx) {
        context = ctx;
    }

    static public boolean load() {

        try {
            // An empty or non-JSON result throws during parsing and makes load return false.
            String jsonRuntime = GameSpecific.loadFromLocalStorage("");
            Log.d("wordsearch", jsonRuntime);
            rawRuntime = new JSONObject(jsonRuntime);
            return true;
        } catch (Exception e) {
            Log.i("wordsearch", "No data for PSRuntime yet.");
        }

        return false;
    }

    static public String getRawRuntimeString(String x) {
        Log.d("wordsearch", "calling getRawRuntime PSRuntime" + x);

        String s = null;
        try {
            // Any exception here is logged to Analytics, and the method returns null.
            Game game = Game.get();
            s = game.getRawRuntime(x);
            Log.d("wordsearch", "value getRawRuntime PSRuntime" + s);

        } catch (Exception e) {
            Analytics.logException(e);
        }
        return s;
    }

    static public int getRawRuntimeInt(String x) {
        Log.d("wordsearch", "calling getRawRuntime PSRuntime" + x);

        // Returned when the key is missing or not an int, because getInt throws and the catch
        // keeps this 0.
        int i = 0;
        try {
            i = rawRuntime.getInt(x);
            Log.d("wordsearch", "value getRawRuntime PSRuntime" + i);

        } catch (Exception e) {
            Analytics.logException(e);
        }
        return i;
    }




}
