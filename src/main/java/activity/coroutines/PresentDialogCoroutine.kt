/*
 * Parses a JSON dialog description with a title, a message and optional buttons, then shows it
 * through the controller's connectivity dialog unless the activity is finishing.
 */
package activity.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.utility.HyprMXLog
import ad.model.DialogData
import app.utils.getStringOrNull
import org.json.JSONException
import org.json.JSONObject

internal fun HyprMXBaseViewController.presentDialog(rawInput: String) {
    HyprMXLog.d("presentDialog")
    val dialogData: DialogData
    try {
        val jsonObject = JSONObject(rawInput)
        val title = jsonObject.getStringOrNull("title")
        val message = jsonObject.getStringOrNull("message")
        // Buttons stay null when the "buttons" array is absent; each element must be an object,
        // and a missing name or script becomes null.
        val buttons: List<DialogData.Button>? = jsonObject.optJSONArray("buttons")?.let { array ->
            ArrayList<DialogData.Button>().apply {
                repeat(array.length()) {
                    val jsonButtonObject = array.getJSONObject(it)
                    jsonButtonObject.getStringOrNull("name").let { name ->
                        val script = jsonButtonObject.getStringOrNull("script")

                        add(DialogData.Button(name, script))
                    }
                }
            }
        }
        dialogData = DialogData(title, message, buttons)
    } catch (jsonException: JSONException) {
        HyprMXLog.e(jsonException.message)
        return
    }
    if (activity.isFinishing) {
        // activity is finishing -> no dialog pop-up
    } else {
        connectivityDialog.show(activity, dialogData)
    }
}
