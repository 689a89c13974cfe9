/*
 * Declares postUpdate, which takes four strings and returns a boolean, plus four observe methods;
 * each takes one string key and returns a flow of its own event type.
 */
package app.data;

import com.hyprmx.android.sdk.annotation.RetainMethodSignature;

import kotlinx.coroutines.flow.r_2;

import banner.presenter.BannerEvent;
import event.Event;
import overlay.presenter.BrowserEvent;
import app.webview.WebViewEvent;

public interface AdDataSource {

    @RetainMethodSignature
    boolean postUpdate(String offer, String placement, String adData, String blobData);

    r_2<BannerEvent> observeOffers(String offer);

    r_2<BrowserEvent> observeBanners(String banner);

    r_2<WebViewEvent> observeAssets(String asset);

    r_2<Event> observePlacements(String placement);
}
