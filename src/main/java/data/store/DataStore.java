package data.store;

import java.io.Closeable;

import z9.x_2;

/**
 * A key-value store that must be closed when done; the suspending-style calls take a continuation.
 */
public interface DataStore extends Closeable {

    void addListener(KeyListener listener);

    void removeListener(KeyListener listener);

    void putValue(Object value, String key);

    Object containsKey(String key, da.d_2<? super Boolean> continuation);

    Object getValue(String key);

    boolean isClosed();

    Object observeValue(String key, da.d_2<? super x_2> continuation);

    Object removeValue(String key, da.d_2<Object> continuation);
}
