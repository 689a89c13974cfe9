/*
 * Int status constants; InstallationProgress.status defaults to IN_PROGRESS.
 */
package com.welsavel.ignite.cl.aidl.client.models

object StatusCode {
    const val IN_PROGRESS = 0
    const val STARTED = 1
    /**
     * Value 2 is unassigned between STARTED and FINISHED.
     */
    const val FINISHED = 3
    const val FAILED = 4
    const val CANCELLED = 5
    const val QUEUED = 6
    const val POSTPONED = 7
}
