/*
 * Robolectric tests of the facebook method-channel calls: login, friends, token refresh, app
 * events and logout. Before each test, the current token, the account and the logged events are
 * cleared. The DartSide and its activity are built after that, so each test starts logged out.
 * Replies to calls are immediate, and outcomes arrive as later facebook messages read by their
 * index.
 */
package in.mellavo.wordsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The `facebook` case: FacebookWrapper and Friends with the Facebook stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    @Before
    public void reset() {
        AccessToken.setCurrentAccessToken(null);
        FacebookSdk.setAccount(null);
        AppEventsLogger.clearLoggedEvents();
    }

    @Test
    public void loginSendsProfileAndFriendsThenEventsAndLogout() throws Exception {
        DartSide dart = new DartSide();
        dart.call("dartChannelInitialized", "{}");
        dart.idle(2000);

        // login answers true at once. The first facebook message reports success 0 with name,
        // email and granted permissions, and the second carries the friends data for api 1.
        assertEquals(true, dart.call("facebook", "{\"a\":\"login\",\"p\":\"public_profile,email,user_friends\"}"));
        JSONObject login = dart.on("facebook", null).get(0);
        assertEquals(0, login.getInt("success"));
        assertEquals("Sam Taylor/sam.taylor@example.com/public_profile,email,user_friends", login.getString("name")
                + "/" + login.getString("email") + "/" + login.getString("permissions"));
        JSONObject friends = dart.on("facebook", null).get(1);
        assertEquals("api 1 friendsData1.json", friends.getString("type") + " " + friends.getInt("apiId") + " "
                + friends.getString("data"));
        assertEquals(true, dart.call("facebook", "{\"a\":\"isLoggedIn\"}"));

        // With a valid token, refresh sends back the same accessToken as the login.
        dart.call("facebook", "{\"a\":\"refreshToken\"}");
        assertEquals(login.getString("accessToken"), dart.on("facebook", null).get(2).getString("accessToken"));
        dart.call("facebook", "{\"a\":\"facebookEvent\",\"eventName\":\"level_up\"}");
        // The revenue string "0.25" is logged as fb_mobile_purchase with that value and currency
        // USD.
        dart.call("facebook", "{\"a\":\"facebookRevenueEvent\",\"rev\":\"0.25\"}");
        List<AppEventsLogger.LoggedEvent> events = AppEventsLogger.getLoggedEvents();
        assertEquals("level_up", events.get(0).name);
        assertEquals("fb_mobile_purchase 0.25 USD", events.get(1).name + " " + events.get(1).valueToSum + " "
                + events.get(1).parameters.getString("fb_currency"));

        dart.call("facebook", "{\"a\":\"logout\"}");
        assertEquals(false, dart.call("facebook", "{\"a\":\"isLoggedIn\"}"));
    }

    @Test
    public void cancelledFailedOrForwardedCancelLoginsFailAndExpiredTokenIsRenewed() throws Exception {
        DartSide dart = new DartSide();
        dart.call("dartChannelInitialized", "{}");
        dart.idle(2000);
        // Three ways to fail: a cancelled login, a failed one, and a cancel result arriving
        // through onActivityResult with the login request code. Each sends success -1 with no
        // accessToken, and these three are the only facebook messages so far.
        LoginManager.cancelNextLogin();
        dart.call("facebook", "{\"a\":\"login\",\"p\":\"public_profile\"}");
        LoginManager.failNextLogin("network down");
        dart.call("facebook", "{\"a\":\"login\",\"p\":\"publish_actions\"}");
        // the Facebook login screen's result, as the activity receives it
        dart.controller.get().onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, new Intent());
        dart.idle(0);
        List<JSONObject> logins = dart.on("facebook", null);
        assertEquals(3, logins.size());
        for (JSONObject login : logins) {
            assertEquals(-1, login.getInt("success"));
            assertFalse(login.has("accessToken"));
        }
        assertEquals(false, dart.call("facebook", "{\"a\":\"isLoggedIn\"}"));

        // A token expired at the epoch. The refresh, message index 3, reports its token string and
        // permissions, and the current token afterwards is no longer expired.
        AccessToken.setCurrentAccessToken(new AccessToken("EAAold", "100000000000001",
                Collections.singleton("public_profile"), new Date(0)));
        dart.call("facebook", "{\"a\":\"refreshToken\"}");
        JSONObject refreshed = dart.on("facebook", null).get(3);
        assertEquals("refreshToken EAAold public_profile", refreshed.getString("type") + " "
                + refreshed.getString("accessToken") + " " + refreshed.getString("permissions"));
        assertTrue(!AccessToken.getCurrentAccessToken().isExpired());
    }
}
