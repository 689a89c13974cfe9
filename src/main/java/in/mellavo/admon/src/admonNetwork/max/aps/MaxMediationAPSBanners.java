/*
 * Requests an Amazon banner bid sized for the device, then starts the MAX banner load, handing MAX
 * either the bid response or the error as a local extra parameter. Unlike the video classes, every
 * call sends a new bid request.
 */
package in.mellavo.admon.src.admonNetwork.max.aps;

import android.util.Log;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.ads.MaxAdView;

import in.mellavo.common.PSUtil;

public class MaxMediationAPSBanners {

    private String amazonBannerAdSlotId = "YOUR_AMAZON_BANNER_SLOT_ID";

    public void getAmazonBannerBids(MaxAdView maxAdView) {
        // The slot id field is overwritten for tablets and never set back; both tablet checks must
        // agree so that the slot and the 728x90 size match.
        if(PSUtil.isTablet()){
            amazonBannerAdSlotId = "YOUR_AMAZON_TABLET_BANNER_SLOT_ID";
        }
        int bannerWidth = 320;
        int bannerHeight = 50;
        if( PSUtil.isTablet()){
            bannerWidth = 728;
            bannerHeight = 90;
        }
        DTBAdRequest adLoader = new DTBAdRequest();
        adLoader.setSizes(new DTBAdSize(bannerWidth, bannerHeight, amazonBannerAdSlotId));
        Log.d("wordsearch", "max log: amazon log: getting new bids for amazon banner and cleared previous keywords");
        // Both outcomes end in maxAdView.loadAd, so the MAX load waits for Amazon to answer and
        // happens once per call, with or without a bid.
        adLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                Log.d("wordsearch", "max log: amazon log: banner on fail " + adError);
                maxAdView.setLocalExtraParameter("amazon_ad_error", adError);
                maxAdView.loadAd();
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                Log.d("wordsearch", "max log: amazon log: banner on success " + dtbAdResponse);
                maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                maxAdView.loadAd();
            }
        });
    }
}
