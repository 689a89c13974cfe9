/*
 * Decides whether a request may be sent, based on the status codes recorded so far.
 * recordStatusCode clears the failure count on 2xx, 401 or 404; any other code raises the count
 * and sets backoffUntil to installations.a() plus a delay. isRequestAllowed passes when there are
 * no failures or once a() exceeds backoffUntil. All state is guarded by the instance lock.
 */
package network.retry;

import androidx.annotation.GuardedBy;

import com.google.firebase.installations.i_2;

import java.util.concurrent.TimeUnit;

class RetryBackoff {
  private static final long maxBackoffMillis = TimeUnit.HOURS.toMillis(24);
  private static final long shortBackoffMillis = TimeUnit.MINUTES.toMillis(30);
  private final i_2 installations;
  @GuardedBy("this")
  private int failureCount;
  @GuardedBy("this")
  private long backoffUntil;

  RetryBackoff() {
    installations = i_2.c();
  }

  private static boolean isTerminalStatus(int statusCode) {
    return (statusCode >= 200 && statusCode < 300) || statusCode == 401 || statusCode == 404;
  }

  private static boolean isRetryableStatus(int statusCode) {
    return statusCode == 429 || (statusCode >= 500 && statusCode < 600);
  }

  /**
   * 429 and 5xx give min(2^failureCount + installations.e(), 30 minutes in ms), and the count has
   * already been raised, so a first failure uses 2^1. Other codes give 24 hours.
   */
  private synchronized long computeBackoffMillis(int statusCode) {
    if (!isRetryableStatus(statusCode)) {
      return maxBackoffMillis;
    } else {
      return (long) Math.min(Math.pow(2, failureCount) + installations.e(),
          shortBackoffMillis);
    }
  }

  private synchronized void resetFailures() {
    failureCount = 0;
  }

  public synchronized boolean isRequestAllowed() {
    return failureCount == 0 || installations.a() > backoffUntil;
  }

  public synchronized void recordStatusCode(int statusCode) {
    if (isTerminalStatus(statusCode)) {
      resetFailures();
      return;
    }
    failureCount++;
    long millis = computeBackoffMillis(statusCode);
    backoffUntil = installations.a() + millis;
  }
}
