/*
 * Holds one ApplicationSummary in an internal data class with value-based equality.
 */
package com.welsavel.ignite.cl.aidl.client.models

internal data class ApplicationSummaryData(val applicationSummary: ApplicationSummary)
