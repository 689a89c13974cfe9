/*
 * Maps an orientation request string onto the controller's orientation handler. "portrait" and
 * "landscape" are applied first, whatever allowOrientationChange says. Otherwise, when orientation
 * changes are disallowed, the screen is locked to the orientation the display shows now, worked
 * out from its rotation and pixel size. When changes are allowed, "none" lets the sensor drive
 * orientation and any other value leaves it unchanged.
 */
package activity.coroutines

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.util.DisplayMetrics
import android.view.Surface
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.utility.HyprMXLog

internal fun orientationPropertiesJob(
    paramString: String,
    viewController: HyprMXBaseViewController,
    allowOrientationChange: Boolean
) {
    val orientationHandler = viewController.orientationHandler

    if (paramString == "portrait") {
        orientationHandler.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        return
    }

    if (paramString == "landscape") {
        orientationHandler.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        return
    }

    // Checked only after the two explicit values, so allowOrientationChange never overrides them.
    if (!allowOrientationChange) {
        // Lock the screen to the orientation it currently has
        val activity = viewController.activity
        val rotation = activity.windowManager.defaultDisplay.rotation
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        // Rotation alone doesn't say whether the device's natural orientation is portrait or
        // landscape, but pairing it with the current size does. Example: ROTATION_0 at 1080x1920
        // gives deviceDefaultPortrait true, while a device at ROTATION_0 showing 2560x1600 gives
        // false.
        val deviceDefaultPortrait =
            (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width

        val deviceDefaultLandscape =
            (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height

        @SuppressLint("SwitchIntDef")
        val screenOrientation = when (rotation) {
            // At 0 and 180 degrees the natural orientation is showing; at 180 it is upside down,
            // hence the reverse constants.
            Surface.ROTATION_0 -> if (deviceDefaultPortrait) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            // Example: ROTATION_90 with a 1920x1080 display makes deviceDefaultLandscape true, so
            // the lock is LANDSCAPE; at 90 degrees a taller-than-wide display gives PORTRAIT
            // instead.
            Surface.ROTATION_90 -> if (deviceDefaultLandscape) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            Surface.ROTATION_180 -> if (deviceDefaultPortrait) {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            }

            Surface.ROTATION_270 -> if (deviceDefaultLandscape) {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            }

            else -> {
                // Any rotation outside the four Surface constants logs an error, then falls back
                // to portrait or landscape by deviceDefaultPortrait.
                if (deviceDefaultPortrait) {
                    HyprMXLog.e("Unknown screen orientation. Defaulting to portrait.")
                } else {
                    HyprMXLog.e("Unknown screen orientation. Defaulting to landscape.")
                }

                if (deviceDefaultPortrait) {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
        }
        orientationHandler.setOrientation(screenOrientation)

    } else if (paramString == "none") {
        // Reached only when orientation changes are allowed and the value is "none"; SENSOR lets
        // the device rotate freely.
        orientationHandler.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
    }
}
