/*
 * Opens the screens an overlay can ask for, namely the in-app browser, a Custom Tab, outside app
 * URLs, the share sheet, a calendar event and photo saving, and reports each to an optional
 * OverlayListener. Each action that needs context does nothing while it is null. The in-app
 * browser comes from the adPresenter of the default session config's controller, and a listener
 * attached to its presenter forwards events and updates overlayPresented. When preventDuplicate is
 * true, overlayPresented blocks a second browser of either kind until the in-app browser's close
 * callback or setOverlayPresented clears it.
 */
package overlay.presenter

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import app.ads.session.DefaultSessionConfig
import app.utils.StringUtils
import com.hyprmx.android.sdk.utility.HyprMXLog
import calendar.CalendarEventController

/**
 * Presents the browser overlay for a given application context.
 */
class OverlayBrowserController(
        private var context: Context? = null,
        private val calendarEventController: CalendarEventController = CalendarEventController(),
        private val preventDuplicate: Boolean = false) : ShareCalendarView {

    /**
     * Forwards only; unlike the close callback set in showHyprMXBrowser, it leaves
     * overlayPresented unchanged.
     */
    override fun hyprMXBrowserClosed() {
        listener?.onHyprMXBrowserClosed()
    }

    /**
     * The listener hears onOutsideAppPresented only when openIntentUrl reports that something was
     * opened.
     */
    override fun openOutsideApplication(url: String) {
        context?.let { context ->
            if(StringUtils.openIntentUrl(context, url)) {
                listener?.onOutsideAppPresented()
            }
        }
    }

    /**
     * onOutsideAppPresented fires only when calendarEventController reports success.
     */
    override fun createCalendarEvent(data: String) {
        context?.let { context ->
            if(calendarEventController.createCalendarEvent(data, context)) {
                listener?.onOutsideAppPresented()
            }
        }
    }

    override fun openShareSheet(data: String) {
        context?.let { context ->
            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND
            sharingIntent.putExtra(Intent.EXTRA_TEXT, data)
            sharingIntent.type = "text/plain"
            val chooserIntent = Intent.createChooser(sharingIntent, null)
            // An Application context is not an activity, so starting an activity from it requires
            // FLAG_ACTIVITY_NEW_TASK.
            if(context is Application) {
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(chooserIntent)
            // Reported as soon as the chooser starts, whether or not the user shares.
            listener?.onOutsideAppPresented()
        }
    }

    override suspend fun savePhoto(url: String) {
        // Does nothing if the controller, its application module or sessionUtils is null.
        context?.let { context ->
            DefaultSessionConfig.DEFAULT_CONFIG.controller?.applicationModule?.sessionUtils?.savePhoto(url, context)
        }
    }

    /**
     * Returns without showing anything when there is no adPresenter or the presenter has no url.
     */
    override fun showHyprMXBrowser(placementName: String, baseAdId: String) {
        context?.let { context ->
            val adPresenter = DefaultSessionConfig.DEFAULT_CONFIG.controller?.applicationModule?.adPresenter ?: return

            // overlayPresented is shared with showPlatformBrowser, so an open Custom Tab also
            // blocks this browser.
            if(preventDuplicate && overlayPresented) {
                HyprMXLog.d("HyprMX Overlay already presented.")
                return
            }

            adPresenter.createBrowserPresenter(null, placementName, baseAdId).let { presenter ->
                presenter.url?.let { url ->
                    presenter.context = context
                    // listener is read when each callback runs, so a listener assigned later still
                    // receives events.
                    presenter.setListener(object : PresentationListener {
                        override fun onHyprMXBrowserPresented() {
                            listener?.onHyprMXBrowserPresented()
                            overlayPresented = true
                        }

                        override fun onHyprMXBrowserClosed() {
                            listener?.onHyprMXBrowserClosed()
                            overlayPresented = false
                        }

                        override fun onOutsideAppPresented() {
                            listener?.onOutsideAppPresented()
                        }
                    })
                    // Context and listener are attached before presentBrowser, so callbacks raised
                    // during presentation reach this controller.
                    adPresenter.presentBrowser(context, placementName, url)
                    presenter.onBrowserReady()
                }
            }
        }
    }

    override fun showPlatformBrowser(url: String) {
            context?.let { context ->
                if(preventDuplicate && overlayPresented) {
                    HyprMXLog.d("HyprMX Overlay already presented.")
                    return
                }

                // A plain builder, so the tab uses default styling.
                val builder = CustomTabsIntent.Builder()
                val customTabsIntent = builder.build()
                try {
                    if(context is Application) {
                        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    customTabsIntent.launchUrl(context, Uri.parse(url))

                    listener?.onOutsideAppPresented()
                    // No callback here clears this after the tab closes; with preventDuplicate
                    // set, only setOverlayPresented(false) does.
                    overlayPresented = true
                } catch (ex: ActivityNotFoundException) {
                    HyprMXLog.d("Could not find custom tab activity: ${ex.localizedMessage}")
                } catch (ex: Exception) {
                    HyprMXLog.d("Could not launch custom tab: ${ex.localizedMessage}")
                }
            }
    }

    /**
     * The host implements this to learn when the in-app browser opens or closes and when an
     * outside screen is shown.
     */
    interface OverlayListener {
        fun onHyprMXBrowserPresented()

        fun onOutsideAppPresented()

        fun onHyprMXBrowserClosed()
    }

    /**
     * Apart from the in-app browser's close callback, this is the only path here that clears the
     * guard.
     */
    override fun setOverlayPresented(presented: Boolean) {
        overlayPresented = presented
    }

    var listener: OverlayListener? = null

    /**
     * Marks a browser from this controller as on screen; it is checked only when preventDuplicate
     * is true.
     */
    private var overlayPresented = false
}
