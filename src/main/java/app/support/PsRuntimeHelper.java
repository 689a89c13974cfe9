/*
 * Reads runtime values from the game state and checks whether GameBridge's legacy value parses as
 * JSON. init runs the empty prepare and then hasRuntimeData, discarding its result.
 */
package app.support;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameState;
import app.mediation.GameBridge;

import org.json.JSONObject;

public class PsRuntimeHelper {
    static JSONObject psRuntimeOb = new JSONObject();
    public static void prepare(Context context) {
    }

    /**
     * Reports any exception and returns null in that case.
     */
    public static String queryRuntimeValue(String s) {
        Log.d("wordsearch", "calling getRawRuntime PSRuntime"+s);
        try {
            String val = GameState.getInstance().getAdSeverity(s);
            Log.d("wordsearch", "value getRawRuntime PSRuntime"+val);
            return val;

        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
        return null;
    }

    public static void init(Context context) {
        prepare(context);
hasRuntimeData();
    }

    /**
     * Returns true only when the legacy value parses as a JSON object; any exception along the way
     * gives false.
     */
    public static boolean hasRuntimeData() {
        try {
            String data = GameBridge.getLegacyValue("");
            Log.d("wordsearch", data);
            new JSONObject(data);
            return true;
        } catch (Exception e) {
            Log.i("wordsearch", "No data for PSRuntime yet.");
            return false;
        }
    }
}
