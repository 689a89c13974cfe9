package app.utils

import android.content.Context
import android.graphics.Color

fun dpToPx(dp: Int, context: Context?): Int {
    return context?.run {
        // Zero or negative dp gives 0; adding 0.5 rounds to nearest, so 3dp at density 1.5 is 4.5
        // and becomes 5.
        val px = if (dp <= 0) 0f else (dp * resources.displayMetrics.density)
        (px + 0.5f).toInt()
    } ?: 0
}

/**
 * The parameter holds pixels; a non-positive value gives 0.
 */
fun pxToDp(dp: Int, context: Context): Float {
    return if (dp <= 0) 0f else (dp / context.resources.displayMetrics.density)
}

fun String.parseColor(): Int {
    // Moves the last two digits to the front, where Color.parseColor expects the alpha
    val color = if (length == 8) {
        // For example "FF000080" becomes "80FF0000", half-transparent red.
        substring(6) + substring(0, 6)
    } else {
        this
    }
    return Color.parseColor("#$color")
}
