/*
 * Pairs onLoaded, given a listener and an ad string, with release.
 */
package app.data;

public interface LoadCallback<T extends BaseEvent> {
    void release();
    void onLoaded(EventListener<T> listener, String ad);
}
