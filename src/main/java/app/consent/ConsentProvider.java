/*
 * Declares one asynchronous consent lookup that returns a non-null Task of ConsentResult and takes
 * a freshLoad flag.
 */
package app.consent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import consentdata.ConsentResult;

public interface ConsentProvider {

    @NonNull
    Task<ConsentResult> fetchConsent(boolean freshLoad);
}
