package in.mellavo.common.experimental;

import android.app.Activity;

/**
 * Experimental ad-intelligence module; PSUtil.init hands it the activity it runs on.
 */
public class AdIntelligence {
    /**
     * Static, so it holds only the activity from the latest init call.
     */
    private static Activity activity;

    public static void init(Activity act) {
        activity = act;
    }
}
