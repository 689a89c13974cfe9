/*
 * Wraps a list of InventoryPackageData entries as a package list payload.
 */
package com.welsavel.ignite.cl.aidl.client.models

data class ApplicationPackageListData(
    val packages: List<InventoryPackageData>,
)
