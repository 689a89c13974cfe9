package app.util

import androidx.annotation.RestrictTo

/** This class is just a dummy class. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal object RestrictedGroup {
    /**
     * Has no body; a call only makes sure this object is loaded.
     */
    @JvmStatic
    fun ensureInitialized() = Unit
}
