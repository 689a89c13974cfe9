/*
 * A read-only view of one ad session built on SdkComponentsApi. It adds the request config, ad,
 * format, cache entry, view state, placement name, event flow, callbacks and network and unit
 * tokens.
 */
package app.ads.session;

import ad.model.Ad;

import cache.AdCache;

import app.analytics.AdFormat;

import app.utils.ConnectivityDialog;

import app.vast.AdEvent;

import adview.AdCallbacks;
import adview.AdViewState;

import presentation.AdRequest;
import presentation.AdRequestConfig;

public interface ExtendedAdSession extends SdkComponentsApi {
    AdRequestConfig getAdRequestConfig();
    Ad getAdSlot();
    AdFormat getAdFormat();
    AdCache getAdCacheEntry();
    AdViewState getAdViewState();
    String getPlacementName();
    AdRequest getAdRequest();
    kotlinx.coroutines.flow.r_2<AdEvent> getAdEvents();
    ConnectivityDialog getSessionProvider();
    AdCallbacks getAdCallbacks();
    String getAdNetworkToken();
    String getAdUnitToken();
}
