/*
 * Listener registry for PluginCallback that also registers callback ids with listeners and
 * refreshes.
 */
package callbacks;

import android.content.Context;

import java.util.List;

import registry.ListenerRegistry;

public interface CallbackManager extends ListenerRegistry<PluginCallback> {
    void register(Context context, String adId, String callbackId, List<String> callbackListenerList);
    void refresh();
}
