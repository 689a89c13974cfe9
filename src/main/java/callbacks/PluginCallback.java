/*
 * Plugin hooks: setup with context and ad config, then ready, message, pause, close.
 */
package callbacks;

import android.content.Context;

import ad.AdConfig;

public interface PluginCallback {
    void init(Context context, AdConfig config);
    void onReady();
    void onMessage(String type);
    void onPause();
    void onClose();
}
