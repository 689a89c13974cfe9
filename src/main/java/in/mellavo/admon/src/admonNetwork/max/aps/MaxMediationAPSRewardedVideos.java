/*
 * Precedes the first MAX rewarded ad load with an Amazon 320x480 video bid, passing the response
 * or error to MAX as a local extra parameter; every later call loads directly. Each instance
 * tracks its own first load.
 */
package in.mellavo.admon.src.admonNetwork.max.aps;

import android.util.Log;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.ads.MaxRewardedAd;

public class MaxMediationAPSRewardedVideos {

    /**
     * Per instance, not static, so a new instance asks Amazon for a bid again.
     */
    private boolean initialLoadDone = false;

    public void getAmazonRewardedVideoBids(MaxRewardedAd maxRewardedAd){

        // Only the first load is preceded by an Amazon bid request
        if(!initialLoadDone) {
            // Set before the request goes out, so a second call while the bid is still pending
            // loads MAX at once instead of asking Amazon again.
            initialLoadDone = true;
            DTBAdRequest adLoader = new DTBAdRequest();
            adLoader.setSizes(new DTBAdSize.DTBVideo(320, 480, "YOUR_AMAZON_REWARDED_SLOT_ID"));
            Log.d("wordsearch", "max log: amazon log: getting new bids for amazon reward video");
            // Both callbacks must call loadAd; the first rewarded ad is loaded only from here.
            adLoader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    Log.d("wordsearch", "max log: amazon log: rv on fail " + adError);
                    maxRewardedAd.setLocalExtraParameter("amazon_ad_error", adError);
                    maxRewardedAd.loadAd();
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    Log.d("wordsearch", "max log: amazon log: rv on success " + dtbAdResponse);
                    maxRewardedAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    maxRewardedAd.loadAd();
                }
            });
        }else{
            // Later loads reach MAX with no new Amazon bid attached by this method.
            maxRewardedAd.loadAd();
        }
    }
}
