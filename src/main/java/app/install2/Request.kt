package app.install2

/**
 * Marker for the SDK's request executors (modules, install command, session).
 */
interface Request
