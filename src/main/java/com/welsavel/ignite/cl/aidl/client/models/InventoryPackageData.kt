/*
 * Pairs a package name with a nullable Int version code, compared by value.
 */
package com.welsavel.ignite.cl.aidl.client.models

data class InventoryPackageData(
        val packageName: String,
        val versionCode: Int?
)
