/*
 * Exception carrying only a message, which it passes to BaseException, and marked to be kept for
 * SDK use.
 */
package sdk.core;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;

import errors.BaseException;

@KeepForSdk
public class ApiException extends BaseException {
    @KeepForSdk
    public ApiException(@NonNull String message) {
        super(message);
    }
}
