/*
 * Lets callers register a listener whose onResult receives a Result<T>.
 */
package app.callback;

import androidx.annotation.NonNull;

public interface Callback<T> {

  interface Listener<T> {
    void onResult(Result<T> result);
  }

  void register(@NonNull Callback.Listener<T> callback);
}
