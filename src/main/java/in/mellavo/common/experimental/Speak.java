package in.mellavo.common.experimental;

import android.app.Activity;

/**
 * Experimental speech module; PSUtil.init hands it the activity whose results (request code 100)
 * carry the speech input.
 */
public class Speak {
    /**
     * Static, so each setActivity replaces the activity for every user of the class.
     */
    private static Activity activity;

    public static void setActivity(Activity act) {
        activity = act;
    }
}
