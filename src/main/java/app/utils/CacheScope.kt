/*
 * Bundles the context, error listener, network controller and disk cache store that cache work
 * uses.
 */
package app.utils

import android.content.Context
import app.analytics.AdEventListener
import app.network.NetworkController
import app.preload.DiskCacheStore
import kotlinx.coroutines.CoroutineScope

/**
 * Acts as a CoroutineScope by delegating to the given scope, so cancelling that scope also cancels
 * coroutines launched here.
 */
internal class CacheScope(val context: Context,
                          val clientErrorController: AdEventListener,
                          val networkRequestController: NetworkController,
                          val diskLruCacheHelper: DiskCacheStore,
                          scope: CoroutineScope) :
        CoroutineScope by scope
