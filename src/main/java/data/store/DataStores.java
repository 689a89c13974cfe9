/*
 * Factory returning a CoroutineDataStore built from z0_2.a().
 */
package data.store;

import coroutines.z0_2;

public final class DataStores {
    public static final DataStore createStore() {
        return new CoroutineDataStore(z0_2.a());
    }
}
