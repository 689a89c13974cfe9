/*
 * AutoValue value class carrying a nullable status, a nullable auth token and an expiry value,
 * created only through its generated builder.
 */
package network.retry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class FetchResult {

  @NonNull
  public static Builder builder() {
    // expiresAt is a required primitive, so presetting it to 0 lets build() succeed when the
    // caller never sets it.
    return new AutoValue_FetchResult.Builder()
        .setExpiresAt(0);
  }

  @Nullable
  public abstract Status status();

  @Nullable
  public abstract String authToken();

  @NonNull
  public abstract long expiresAt();

  public enum Status {
    OK,
    BAD_CONFIG,
    AUTH_ERROR
  }

  @AutoValue.Builder
  public abstract static class Builder {
    @NonNull
    public abstract FetchResult build();

    @NonNull
    public abstract Builder setStatus(@NonNull Status status);

    @NonNull
    public abstract Builder setAuthToken(@NonNull String authToken);

    @NonNull
    public abstract Builder setExpiresAt(long expiresAt);
  }
}
