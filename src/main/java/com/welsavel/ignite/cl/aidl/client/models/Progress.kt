package com.welsavel.ignite.cl.aidl.client.models

/**
 * Progress of a task: action is the phase (0 download, 1 install), value the percentage.
 */
interface Progress {
    /**
     * value is a percentage of the phase named by action.
     */
    val value: Double
    val action: Int
    val partnerMetaData: String?
}
