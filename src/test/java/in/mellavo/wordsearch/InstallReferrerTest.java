/*
 * Robolectric tests of install attribution read at MainActivity startup from the Play Store
 * referrer service. The service and the recorded Firebase events are reset before each test. Each
 * new DartSide is one app launch, so creating a second shows whether the referrer is read again.
 * The install event is logged on the first launch, and the tracking events follow on a timer.
 */
package in.mellavo.wordsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.google.android.finsky.externalreferrer.PlayStoreRegistration;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Install attribution: InstallReferrer, started by MainActivity, against the real Install Referrer library. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    @Before
    public void reset() {
        GetInstallReferrerService.reset();
        FirebaseAnalytics.events.clear();
    }

    @Test
    public void firstLaunchReadsTheStoreReferrerAndTracksItOnce() throws Exception {
        // The referrer, then the click and install times, which the install tracking event joins
        // as 1700000000_1700000100.
        GetInstallReferrerService.setReferrer("utm_source=google&utm_medium=cpc&utm_campaign=spring&utm_term=dGVybQ=="
                + "&utm_content={\"app\":\"a1\",\"t\":\"9\",\"source\":\"{\\\"data\\\":\\\"d1\\\",\\\"nonce\\\":\\\"n1\\\"}\"}",
                1700000000, 1700000100);
        // A current store that accepts the bind, so the referrer can be read.
        PlayStoreRegistration.install(RuntimeEnvironment.getApplication(), PlayStoreRegistration.CURRENT_VERSION, true);
        DartSide dart = new DartSide();
        dart.call("dartChannelInitialized", "{}");
        dart.idle(2000);
        Bundle install = installEvents().get(0).params;
        assertEquals("google/cpc/spring", install.getString("source") + "/" + install.getString("medium")
                + "/" + install.getString("campaign"));
        // a value keeps the "=" it holds, as padded base64 does
        assertEquals("dGVybQ==", install.getString("term"));

        // the counters follow on a 30 s timer of real time, which then marks the referrer as read
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs_misc", 0);
        // Waits up to 90 × 500 ms = 45 s of real time for the flag, then idles once to deliver the
        // tracking messages posted meanwhile.
        for (int i = 0; i < 90 && !prefs.getBoolean("install_referrer", false); i++) {
            Thread.sleep(500);
        }
        dart.idle(0);
        List<String> tracked = new ArrayList<>();
        for (org.json.JSONObject m : dart.on("psUtil", "tracking")) {
            tracked.add(m.getString("data"));
        }
        // Inside a field, each ":" of utm_content becomes "-", so "app":"a1" is tracked as
        // "app"-"a1". The fb_amm event takes data d1, nonce n1, t 9 and app a1 from that content.
        assertTrue(tracked.toString(), tracked.contains("install:google:cpc:playstore_dl:{\"app\"-\"a1\",\"t\"-\"9\","
                + "\"source\"-\"{\\\"data\\\"-\\\"d1\\\",\\\"nonce\\\"-\\\"n1\\\"}\"}:spring:1700000000_1700000100:0:"));
        assertTrue(tracked.toString(), tracked.contains("fb_amm:google:spring:d1:n1:9:a1:0:"));

        // A second launch finds the referrer already read and logs no second install event.
        new DartSide();
        assertEquals(1, installEvents().size());
    }

    @Test
    public void oldOrUnbindableStoreGivesNoReferrer() {
        // An old store version logs "InstallReferrer not supported", and a current one that
        // refuses the bind logs "Unable to connect to the service". Neither logs an install event.
        PlayStoreRegistration.install(RuntimeEnvironment.getApplication(), PlayStoreRegistration.OLD_VERSION, true);
        new DartSide();
        PlayStoreRegistration.install(RuntimeEnvironment.getApplication(), PlayStoreRegistration.CURRENT_VERSION, false);
        new DartSide();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("wordsearch")) {
            logged.add(item.msg);
        }
        assertTrue(logged.contains("InstallReferrer not supported"));
        assertTrue(logged.contains("Unable to connect to the service"));
        assertTrue(installEvents().isEmpty());
    }

    /**
     * Keeps only the recorded Firebase events named install, in the order logged.
     */
    private static List<FirebaseAnalytics.Event> installEvents() {
        List<FirebaseAnalytics.Event> found = new ArrayList<>();
        for (FirebaseAnalytics.Event event : FirebaseAnalytics.events) {
            if (event.name.equals("install")) {
                found.add(event);
            }
        }
        return found;
    }
}
