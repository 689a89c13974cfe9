package app.utils

import app.webview.JsEvaluator

/**
 * Dispatches a custom window event through the JavaScript engine.
 * @param eventName name of the event
 * @param eventDetail event details
 */
internal suspend fun JsEvaluator.dispatchEvent(eventName: String, eventDetail: String) {
    evaluate("window.dispatchEvent(new CustomEvent('$eventName', { detail: '$eventDetail" + "")
}
