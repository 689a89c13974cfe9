/*
 * Drives the Adjust bridge from the Dart side and checks what reaches the Adjust SDK and what
 * comes back to Dart. The test covers custom install events, plain events with a timing parameter,
 * and attribution built from an install-referrer broadcast plus a deep link. It also covers
 * purchase verification, whose outcome the SDK reports per call.
 */
package in.mellavo.wordsearch;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.purchase.ADJPVerificationState;
import com.adjust.sdk.purchase.AdjustPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Adjust parts: gameSpecific adjust actions, InstallReceiver and the deep link on a new intent. */
@RunWith(RobolectricTestRunner.class)
public class AdjustTest {

    @Before
    public void reset() {
        // The SDK keeps events, attribution and the next verification state in statics, so each
        // test starts from empty events and a NotVerified outcome.
        Adjust.reset();
        AdjustPurchase.setNextState(ADJPVerificationState.ADJPVerificationStateNotVerified);
    }

    @Test
    public void eventsAttributionAndPurchaseVerificationReachAdjustAndDart() throws Exception {
        DartSide dart = new DartSide();
        dart.call("dartChannelInitialized", "{}");
        // Two seconds of idle time lets the start-up work scheduled by the channel initialisation
        // finish before any gameSpecific call.
        dart.idle(2000);
        String install = "{\"a\":\"adjustCustomInstall\",\"refid\":\"r1\",\"syncId\":\"s1\",\"eventName\":\"install\"}";
        assertEquals("true", dart.call("gameSpecific", install));
        // The same custom install is sent twice and both calls answer true. The event count below
        // is 2 after three calls, so the repeat adds no event.
        assertEquals("true", dart.call("gameSpecific", install));
        dart.call("gameSpecific", "{\"a\":\"adjustEvent\",\"refid\":\"r1\",\"eventToken\":\"lv5tok\",\"duration\":\"42\"}");
        assertEquals(2, Adjust.events.size());
        AdjustEvent first = Adjust.events.get(0);
        // The custom install goes out with the token 6zcoie. refid, syncId and eventName land as
        // the partner parameters refid, syncid and evty.
        assertEquals("6zcoie r1 s1 install", first.eventToken + " " + first.partnerParameters.get("refid") + " "
                + first.partnerParameters.get("syncid") + " " + first.partnerParameters.get("evty"));
        // The event's own token is kept, and duration 42 arrives as the callback parameter ts.
        assertEquals("lv5tok 42", Adjust.events.get(1).eventToken + " " + Adjust.events.get(1).callbackParameters.get("ts"));

        // The referrer extra is URL-encoded. Once decoded it carries utm_source, adjust_tracker
        // and adjust_campaign.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dfacebook%26adjust_tracker%3Dtr1%26adjust_campaign%3Dspring"));
        dart.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wordsearch://open?adjust_adgroup=g1")));
        // Idling with zero time runs the work the broadcast and the new intent posted, before
        // attribution is read.
        dart.idle(0);
        // The tracker name joins the source and campaign from the referrer with the ad group from
        // the deep link. The adjust_tracker value tr1 does not appear in it.
        assertEquals("facebook::spring::g1", Adjust.getAttribution().trackerName);

        // This first verification uses the NotVerified state set in reset. The second uses Failed,
        // and Dart receives the two statuses in call order.
        dart.call("gameSpecific", "{\"a\":\"adjustPurchaseVerification\",\"sku\":\"coins\",\"purchaseToken\":\"t\"}");
        AdjustPurchase.setNextState(ADJPVerificationState.ADJPVerificationStateFailed);
        dart.call("gameSpecific", "{\"a\":\"adjustPurchaseVerification\",\"sku\":\"coins\",\"purchaseToken\":\"t\"}");
        assertEquals("Not verified", dart.on("native", "adjustPurchaseVerification").get(0).getString("status"));
        assertEquals("Failed", dart.on("native", "adjustPurchaseVerification").get(1).getString("status"));
    }
}
