package ads;

import audioads.AudioAdsManager;

import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

/**
 * Dart's "audioAds" calls go to the audio-ad network; its displayed and closed events and the
 * activity's state go back to Dart on the mediation route as flutterNativeCall "audioAds".
 */
public class AudioAdsBridge implements AudioAdsManager.Listener {
    /**
     * The bridge registers itself as the manager's listener only when first created, so displayed
     * and closed events reach Dart only after something has called getInstance.
     */
    private static AudioAdsBridge instance;

    public static AudioAdsBridge getInstance() {
        if (instance == null) {
            instance = new AudioAdsBridge();
            AudioAdsManager.getInstance().setListener(instance);
        }
        return instance;
    }

    /**
     * Returns false for an unknown action, and for showAd when no ad could play.
     */
    public boolean handleDartCall(MethodCall call) {
        // The "a" argument picks the action; any other value, or none, makes the call return
        // false.
        String action = call.argument("a");
        if ("grantConsent".equals(action)) {
            // Consent is granted only for a Boolean true; a missing or non-boolean argument counts
            // as refused.
            AudioAdsManager.getInstance().setConsent(Boolean.TRUE.equals(call.argument("consent")));
            return true;
        } else if ("showAd".equals(action)) {
            return AudioAdsManager.getInstance().showAd(call.argument("placement"));
        }
        return false;
    }

    /**
     * Static, so it needs no bridge instance; the manager hears of the change before Dart does.
     */
    public static void notifyActivityStateChange(boolean isResume) {
        AudioAdsManager.getInstance().onActivityStateChange(isResume);
        send("activityStateChange", "isResume", isResume);
    }

    @Override
    public void onAdDisplayed(String placement) {
        send("onAdDisplayed", "placement", placement);
    }

    @Override
    public void onAdClosed(String placement) {
        send("onAdClosed", "placement", placement);
    }

    /**
     * Every message carries the same route, action and method keys plus one payload key. A JSON
     * failure is printed and that message is dropped.
     */
    private static void send(String methodName, String key, Object value) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "mediation");
            obj.put("action", "flutterNativeCall");
            obj.put("method", "audioAds");
            obj.put("methodName", methodName);
            obj.put(key, value);
            FlutterBridge.sendDataToFlutterModule(obj.toString(), false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
