package app.utils

import android.content.Context
import android.widget.Toast
import com.hyprmx.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manages displaying a [Toast]
 */
internal class FailureToastHandler : FailureToastHandlerApi {

    /**
     * Shows a toast with a loading failure message.
     */
    override suspend fun showFailureToast(context: Context) {
        // Toasts must be created and shown on the main thread, so callers may invoke this from any
        // dispatcher.
        withContext(Dispatchers.Main) {
            // Create and show a toast
            val toast = Toast.makeText(context, context.getString(R.string.m), Toast.LENGTH_SHORT)
            toast.show()
        }
    }
}
