/*
 * Handles touches on TextView links. On press it selects the touched clickable span, and on
 * release of a URLSpan it passes the URL to the UrlHandler. Touches outside links clear the
 * selection and fall through to LinkMovementMethod.
 */
package app.utils

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

internal class UrlLinkMovementMethod(private val urlHandler: UrlHandler) : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            var x = event.x.toInt()
            var y = event.y.toInt()

            // Maps the touch into layout coordinates: x=120 with 20 left padding and 30 scrolled
            // becomes 130.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            // Finds the character offset nearest x on the touched line, and the span covering that
            // offset counts as touched.
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            val links = buffer.getSpans(off, off, ClickableSpan::class.java)

            if (links.isNotEmpty()) {
                when (action) {
                    MotionEvent.ACTION_DOWN -> Selection.setSelection(buffer,
                            buffer.getSpanStart(links[0]),
                            buffer.getSpanEnd(links[0]))

                    // Returning true skips super, so the span's own onClick never runs, and
                    // non-URL spans do nothing on release.
                    MotionEvent.ACTION_UP -> if (links[0] is URLSpan) {
                        urlHandler.onLinkedClicked((links[0] as URLSpan).url)
                    }
                }
                return true
            } else {
                Selection.removeSelection(buffer)
            }
        }

        return super.onTouchEvent(widget, buffer, event)
    }
}
