/*
 * Supplies shared session behaviour on top of two abstract accessors, getSession and setSession,
 * so each implementation only stores the session object and builds it in startSession. Each
 * default method reads the session once and does nothing when it is null; most then cast it to l_2
 * to read or change its fields directly. Most changes are guarded by the l_2 field g. endSession
 * sets it, after which registration and obstruction removals skip their work.
 */
package ad.measurement

import android.view.View
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.iab.omid.library.jungroup.adsession.b_2
import com.iab.omid.library.jungroup.adsession.g_2
import com.iab.omid.library.jungroup.adsession.l_2
import java.util.Collections
import org.json.JSONException
import video.VideoEventListener

interface OmSession {

    @Throws(JSONException::class)
    fun startSession(adView: View)

    fun getVideoEvents(videoDuration: Float): VideoEventListener

    /**
     * A second call finds g already true and only reaches setSession(null).
     */
    fun endSession() {
        val session1 = getSession()
        if (session1 == null) {
        } else {
            val sessionImpl = session1 as l_2
            if (!sessionImpl.g) {
                sessionImpl.d.clear()
                if (!sessionImpl.g) {
                    sessionImpl.c.clear()
                }
                // Setting g here is what makes registerAdView and the obstruction removals ignore
                // this session afterwards.
                sessionImpl.g = true
                val publisher = sessionImpl.e
                com.iab.omid.library.jungroup.b.f_2.a.a(publisher.c(), "finishSession")
                val registry = com.iab.omid.library.jungroup.b.a_2.c
                // Read before the two removals, so the block below runs only on the call that
                // turns registry.b() from true to false.
                val hadActiveSessions = registry.b()
                registry.a.remove(sessionImpl)
                registry.b.remove(sessionImpl)
                // Tears down the shared tracking state once the last active session is gone.
                if (hadActiveSessions && !registry.b()) {
                    val manager = com.iab.omid.library.jungroup.b.g_2.a()
                    val walker = com.iab.omid.library.jungroup.walking.b_2.g
                    val handler = com.iab.omid.library.jungroup.walking.b_2.i
                    // The pending callback is removed and the handler reference nulled before the
                    // collections are cleared.
                    if (handler != null) {
                        handler.removeCallbacks(com.iab.omid.library.jungroup.walking.b_2.k)
                        com.iab.omid.library.jungroup.walking.b_2.i = null
                    }
                    walker.a.clear()
                    com.iab.omid.library.jungroup.walking.b_2.h.post(com.iab.omid.library.jungroup.walking.a_2(walker))
                    val stateHolder = com.iab.omid.library.jungroup.b.b_2.d
                    stateHolder.a = false
                    stateHolder.b = false
                    stateHolder.c = null
                    val contentObserver = manager.d
                    contentObserver.a.contentResolver.unregisterContentObserver(contentObserver)
                }
                // Runs whether or not the shared teardown happened, then drops the e reference.
                sessionImpl.e.b()
                sessionImpl.e = null
            }
        }
        // Reached for a null session as well, so implementations see setSession(null) on every
        // endSession.
        setSession(null)
    }

    fun registerAdView(adView: View) {
        val session1 = getSession()
        if (session1 == null) {
        } else {
            val sessionImpl = session1 as l_2
            if (!sessionImpl.g) {
                com.iab.omid.library.jungroup.d.c_2.a(adView, "AdView is null")
                // This is an identity comparison: registering the view that b() already returns
                // does nothing, so repeated calls keep the existing timestamp and state.
                if (sessionImpl.b() !== adView) {
                    sessionImpl.d = com.iab.omid.library.jungroup.e.a_2(adView)
                    val publisher = sessionImpl.e
                    // System.nanoTime is a monotonic clock, so this value is only meaningful
                    // relative to other nanoTime readings.
                    publisher.e = System.nanoTime()
                    publisher.d = com.iab.omid.library.jungroup.publisher.a_2.a_3.AD_STATE_IDLE
                    // Other sessions that were tracking the same view stop tracking it.
                    val sessions = Collections.unmodifiableCollection(com.iab.omid.library.jungroup.b.a_2.c.a)
                    if (sessions != null && !sessions.isEmpty()) {
                        for (other in sessions) {
                            // Compared by identity, so only the very same View instance in another
                            // session is affected.
                            if (other !== sessionImpl && other.b() === adView) {
                                other.d.clear()
                            }
                        }
                    }
                }
            }
        }
    }

    fun removeFriendlyObstruction(friendlyObstruction: View) {
        try {
            val session1 = getSession()
            if (session1 == null) {
            } else {
                val sessionImpl = session1 as l_2
                if (!sessionImpl.g) {
                    if (friendlyObstruction == null) {
                        throw IllegalArgumentException("FriendlyObstruction is null")
                    }
                    // A view that a() does not find leaves c unchanged.
                    val obstruction = sessionImpl.a(friendlyObstruction)
                    if (obstruction != null) {
                        sessionImpl.c.remove(obstruction)
                    }
                }
            }
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error removing registered obstruction with error msg - ${e.localizedMessage}")
        }
    }

    fun addFriendlyObstruction(friendlyObstruction: View, purpose: g_2, reason: String?) {
        try {
            val session1 = getSession()
            if (session1 == null) {
            } else {
                // Checks nothing itself; an IllegalArgumentException from a() is logged and not
                // rethrown, while other exceptions still propagate.
                session1.a(friendlyObstruction, purpose, null)
            }
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error registering obstruction with error msg - ${e.localizedMessage}")
        }
    }

    fun removeAllObstructions() {
        val session1 = getSession()
        if (session1 == null) {
        } else {
            val sessionImpl = session1 as l_2
            if (!sessionImpl.g) {
                // Unlike endSession this only clears c and does not set g, so registerAdView and
                // removals keep working.
                sessionImpl.c.clear()
            }
        }
    }

    /**
     * Implementations own the storage; every default method above goes through this accessor.
     */
    fun getSession(): b_2?

    fun setSession(value: b_2?)
}
