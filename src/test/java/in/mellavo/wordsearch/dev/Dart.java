/*
 * Parses JSON text with org.json and rebuilds it as plain Java values: objects become HashMaps,
 * arrays become ArrayLists, and strings, numbers and booleans pass through as the tokener reads
 * them.
 */
package in.mellavo.wordsearch.dev;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Turns JSON text into the values Flutter's standard codec hands to a method call. */
public final class Dart {
    private Dart() {
    }

    public static Object decode(String json) throws Exception {
        // nextValue reads a single value, so any text after it is not examined.
        return value(new JSONTokener(json).nextValue());
    }

    private static Object value(Object v) throws Exception {
        if (v instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject o = (JSONObject) v;
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(o.get(key)));
            }
            return map;
        } else if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                list.add(value(a.get(i)));
            }
            return list;
        }
        // JSONObject.NULL is a marker object, not null, so it is swapped here at every depth;
        // {"a":null} gives a map whose key a holds null.
        return v == JSONObject.NULL ? null : v;
    }
}
