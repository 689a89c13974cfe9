/*
 * Contract for a closeable key-value store that takes KeyListener registrations and exposes Kotlin
 * suspend-style methods, which take a Continuation and return Object.
 */
package data.store;

import java.io.Closeable;

import kotlin.Unit;

public interface DataStore extends Closeable {

    void addListener(KeyListener listener);

    void removeListener(KeyListener listener);

    void putValue(Object value, String key);

    Object containsKey(String key, kotlin.coroutines.Continuation<? super Boolean> continuation);

    Object getValue(String key);

    boolean isClosed();

    Object observeValue(String key, kotlin.coroutines.Continuation<? super Unit> continuation);

    Object removeValue(String key, kotlin.coroutines.Continuation<Object> continuation);
}
