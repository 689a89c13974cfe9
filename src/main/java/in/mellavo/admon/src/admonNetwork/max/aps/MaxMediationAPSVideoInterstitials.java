/*
 * Mirrors the rewarded video flow for MAX interstitials: the first call asks Amazon for a 320x480
 * video bid, stores the response or error on the ad as a local extra parameter and then loads it,
 * while each later call just loads.
 */
package in.mellavo.admon.src.admonNetwork.max.aps;

import android.util.Log;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.ads.MaxInterstitialAd;

public class MaxMediationAPSVideoInterstitials {

    private boolean initialLoadDone = false;

    public void getAmazonVideoInterstitialBids(MaxInterstitialAd maxVideoInterstitialAd){

        // Only the first load is preceded by an Amazon bid request
        if(!initialLoadDone) {
            // Set before the request goes out, so a second call while the bid is pending loads MAX
            // at once instead of asking Amazon again.
            initialLoadDone = true;
            DTBAdRequest adLoader = new DTBAdRequest();
            adLoader.setSizes(new DTBAdSize.DTBVideo(320, 480, "YOUR_AMAZON_INTERSTITIAL_SLOT_ID"));
            Log.d("wordsearch", "max log: amazon log: getting new bids for amazon interstitial");
            // Either callback must call loadAd; without it the first interstitial would never
            // load, since this call skips the else branch.
            adLoader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    Log.d("wordsearch", "max log: amazon log: vi on fail " + adError);
                    maxVideoInterstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                    maxVideoInterstitialAd.loadAd();
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    Log.d("wordsearch", "max log: amazon log: vi on success " + dtbAdResponse);
                    maxVideoInterstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    maxVideoInterstitialAd.loadAd();
                }
            });
        }else{
            // Later loads reach MAX without a fresh Amazon bid attached by this method.
            maxVideoInterstitialAd.loadAd();
        }
    }
}
