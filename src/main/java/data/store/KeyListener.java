/*
 * Callback taking a key string, registered through DataStore.addListener.
 */
package data.store;

public interface KeyListener {

    void onKeyChanged(String key);
}
