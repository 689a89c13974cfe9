/*
 * Decides, from remote runtime strings, which MAX ad variants may carry Amazon bids, and registers
 * the Amazon SDK for MAX mediation when at least one current variant qualifies.
 * loadAdmonAPSEligibleVariants must run before init: the eligibility lists start empty, so an
 * earlier init returns without registering anything. The three lists and initDone are static, so
 * every instance shares them and sees what any instance last loaded.
 */
package in.mellavo.admon.src.admonNetwork.max.aps;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.MRAIDPolicy;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.src.admonNetwork.max.MaxMediationProvider;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSRuntime;

import java.util.ArrayList;
import java.util.List;

public class MaxMediationAPS {

    private static boolean initDone = false;
    private static List<Integer> apsBNEligibleVariants = new ArrayList<>();
    private static List<Integer> apsITEligibleVariants = new ArrayList<>();
    private static List<Integer> apsRVEligibleVariants = new ArrayList<>();

    public void init(Activity activity){
        // Returns early unless the current banner, interstitial or rewarded variant is listed as
        // eligible, and initDone then stays false.
        if(!isAmazonAdsEnabled()){
            return;
        }
        AdRegistration.getInstance("YOUR_AMAZON_APP_ID", activity);
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
        AdRegistration.setMRAIDSupportedVersions(new String[] { "1.0", "2.0", "3.0" });
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        initDone = true;
        // The test and logging switches are applied only after registration and do not change
        // whether init counts as done.
        if(AdsGameSpecific.shouldEnableAPSTestMode()) {
            AdRegistration.enableTesting(true);
            AdRegistration.enableLogging(true);
        }
        Log.d("wordsearch", "amazon log: init done");
    }

    /**
     * Each call replaces all three lists with fresh parses, so runtime changes only take effect
     * after calling this again.
     */
    public void loadAdmonAPSEligibleVariants(){
        apsBNEligibleVariants = loadAPSRuntimes("aapsev_bn");
        apsITEligibleVariants = loadAPSRuntimes("aapsev_it");
        apsRVEligibleVariants = loadAPSRuntimes("aapsev_rv");
    }

    // Runtime value is a "_"-separated list of eligible variant ids, or "-1" for none
    private List<Integer> loadAPSRuntimes(String runtime){
        List<Integer> data = new ArrayList<>();
        try {
            String runtimeData = PSRuntime.getRawRuntimeString(runtime);
            if (runtimeData != null && !runtimeData.isEmpty()) {
                Log.d("wordsearch", "max log: Checking runtime data aps " + runtimeData);
                if (!runtimeData.equals("-1")) {
                    // For example "3_7" gives [3, 7]; a value made only of separators splits to no
                    // elements and returns the empty list.
                    String[] info = runtimeData.split("_");
                    if (info.length == 0) {
                        return data;
                    }else{
                        for(String s : info){
                            data.add(Integer.parseInt(s));
                        }
                    }
                }
            }
        }catch (Exception e){
            Analytics.logException(e);
        }
        return data;
    }

    /**
     * True if the current MAX variant of any one of the three ad types is in its eligible list.
     */
    public boolean isAmazonAdsEnabled(){
        return isAmazonBannerAdsEnabled() || isAmazonVIAdsEnabled() || isAmazonRVAdsEnabled();
    }

    public boolean isAmazonBannerAdsEnabled(){
        return apsBNEligibleVariants.contains(MaxMediationProvider.getMaxBannerVariant());
    }

    public boolean isAmazonVIAdsEnabled(){
        return apsITEligibleVariants.contains(MaxMediationProvider.getMaxInterstitialVariant());
    }

    public boolean isAmazonRVAdsEnabled(){
        return apsRVEligibleVariants.contains(MaxMediationProvider.getMaxVideoVariant());
    }

    public boolean getInitDone(){
        return initDone;
    }
}
