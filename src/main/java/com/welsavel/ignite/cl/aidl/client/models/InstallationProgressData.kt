/*
 * An internal data class that pairs an AIDLInstallationProgress with an Application and is
 * compared by value.
 */
package com.welsavel.ignite.cl.aidl.client.models

internal data class InstallationProgressData(
        val progress: AIDLInstallationProgress,
        val application: Application
)
