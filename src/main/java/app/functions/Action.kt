/*
 * Names a function type that takes no arguments and returns nothing, used for deferred steps.
 */
package app.functions

internal typealias Action = () -> Unit
