/*
 * Exercises the xPromoDTIS method channel, which installs sister games through a device install
 * service configured by IgniteRemoteService's static settings. Each test starts MainActivity with
 * or without that service registered, then calls methods such as startInstall or cancelTask. It
 * checks two outputs: the task states sent in pspn update messages and the Xpromo:sti_v2: tracking
 * events. The settings are static, so setUp clears them before each test, and a setting changed
 * mid-test applies to the next connection or install.
 */
package in.mellavo.wordsearch;

import static org.junit.Assert.assertEquals;

import app.platform.GameConstants;

import com.welsavel.ignite.cl.IgniteRemoteService;
import com.welsavel.ignite.cl.IgniteServiceRegistration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** xPromoDTIS: sister-game installs through the device's install service (the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class SisterAppInstallTest {
    /**
     * The tests index package names up to 5, but the catalog offered on connect holds only the
     * first two.
     */
    private static final String[] GAMES = GameConstants.gamePackages;

    @Before
    public void setUp() {
        IgniteRemoteService.reset();
    }

    /** MainActivity up with the install service on the device (or not); its 2 s connect has run. */
    private static DartSide start(boolean serviceInstalled) throws Exception {
        // Registration and catalog must be in place before the activity is built. The 3 s idle
        // then lets the connect attempt finish.
        if (serviceInstalled) {
            IgniteServiceRegistration.install(RuntimeEnvironment.getApplication());
            IgniteRemoteService.setCatalog(GAMES[0], GAMES[1]);
        }
        DartSide dart = new DartSide();
        dart.call("dartChannelInitialized", "{}");
        dart.idle(3000);
        return dart;
    }

    private static Object dtis(DartSide dart, String method, String args) throws Exception {
        // The args travel as one comma-separated string inside the JSON, not as a list.
        return dart.call("xPromoDTIS", new JSONObject().put("method", method).put("args", args).toString());
    }

    /** The task states sent on pspn/dtignite as "taskId phase progress". */
    private static List<String> updates(DartSide dart) {
        List<String> states = new ArrayList<>();
        for (JSONObject m : dart.on("pspn", "update")) {
            JSONObject s = m.optJSONObject("stateInfo");
            states.add(s.optString("taskId") + " " + s.optInt("phase") + " " + s.optInt("progress"));
        }
        return states;
    }

    private static List<String> tracked(DartSide dart) {
        List<String> events = new ArrayList<>();
        for (JSONObject m : dart.on("psUtil", "tracking")) {
            if (m.optString("data").startsWith("Xpromo:sti_v2:")) {
                events.add(m.optString("data").substring("Xpromo:sti_v2:".length()));
            }
        }
        return events;
    }

    @Test
    public void connectsListsTheSisterGamesAndInstallsOne() throws Exception {
        DartSide dart = start(true);
        assertEquals(true, dtis(dart, "connectionStatus", ""));
        assertEquals(GAMES[0] + "," + GAMES[1], dtis(dart, "packagesAvailable", ""));

        // Before any install, initStatus for id 1 answers null.
        assertEquals(null, dtis(dart, "initStatus", "1"));
        assertEquals(true, dtis(dart, "startInstall", GAMES[0] + ",levelEnd,50,false,true"));
        List<JSONObject> views = dart.on("pspn", "view");
        // startInstall also sends a view message, and the latest one names the package being
        // installed.
        assertEquals(GAMES[0], views.get(views.size() - 1).getJSONObject("viewParams").get("packageName"));
        dart.idle(1000);
        // Phase -1 appears twice first. Phase 0 then climbs in steps of 25, phase 1 reports 50 and
        // 100, and phase 2 ends the task. The tracked download_start and install_success events
        // match phases 0 and 2.
        assertEquals(Arrays.asList("task-3 -1 -1", "task-3 -1 -1", "task-3 0 25", "task-3 0 50", "task-3 0 75",
                "task-3 0 100", "task-3 1 50", "task-3 1 100", "task-3 2 -1"), updates(dart));
        assertEquals(Arrays.asList("download_start::::" + GAMES[0] + "::", "install_success::::" + GAMES[0] + "::"),
                tracked(dart));
        // the sister game is on the device now
        assertEquals(Arrays.asList("9"), dart.call("getInstalledApps",
                "{\"bundleIds\":\"" + GAMES[0] + "," + GAMES[1] + "\",\"gameIds\":\"9,11\"}"));
    }

    @Test
    public void cancelTaskStopsTheInstall() throws Exception {
        DartSide dart = start(true);
        dtis(dart, "startInstall", GAMES[1] + ",levelEnd,50,true,false");
        // 250 ms reaches only the first progress step, 25.
        dart.idle(250);
        assertEquals("task-3 0 25", updates(dart).get(updates(dart).size() - 1));

        assertEquals(true, dtis(dart, "cancelTask", "task-3," + GAMES[1]));
        dart.idle(1000);
        // Cancelling ends the task in phase 3 with no further progress.
        assertEquals(Arrays.asList("task-3 -1 -1", "task-3 -1 -1", "task-3 0 25", "task-3 3 -1"), updates(dart));
        assertEquals("download_fail:::Task cancelled:" + GAMES[1] + "::", tracked(dart).get(1));
    }

    @Test
    public void missingOrRefusingServiceLeavesInstallsOff() throws Exception {
        DartSide dart = start(false);
        assertEquals(false, dtis(dart, "connectionStatus", ""));
        // With no service registered, the connection fails with a generic reason.
        assertEquals(Arrays.asList("ignite_fail:::Connection failed to unknown reason.:::"), tracked(dart));

        // Set before the second start, and only setUp resets it, so the second connection is
        // refused. Its tracked reason carries the client id.
        IgniteRemoteService.setAuthorizationAllowed(false);
        dart = start(true);
        assertEquals(false, dtis(dart, "connectionStatus", ""));
        assertEquals(Arrays.asList("ignite_fail:::Client is not authorised- YOUR_IGNITE_CLIENT_ID:::"), tracked(dart));
    }

    @Test
    public void failedInstallIsReportedByItsPhase() throws Exception {
        DartSide dart = start(true);
        IgniteRemoteService.setInstallFailure(31, "Not enough storage");
        dtis(dart, "startInstall", GAMES[3] + ",levelEnd,50,false,true");
        dart.idle(1000);
        List<String> states = updates(dart);
        // Failure code 31 stops the task after phase 1 reaches 50 and ends it in phase 3. The
        // tracked install_fail event carries the service's message.
        assertEquals(Arrays.asList("task-3 1 50", "task-3 3 -1"), states.subList(states.size() - 2, states.size()));
        assertEquals("install_fail:::Not enough storage:" + GAMES[3] + "::", tracked(dart).get(1));

        // Code 0 clears the failure, so the next task, task-4, runs through to phase 2.
        IgniteRemoteService.setInstallFailure(0, null);
        dtis(dart, "startInstall", GAMES[3] + ",levelEnd,50,false,true");
        dart.idle(1000);
        assertEquals("task-4 2 -1", updates(dart).get(updates(dart).size() - 1));
    }

    @Test
    public void expiredSessionIsRenewedOrTheRefusalReported() throws Exception {
        DartSide dart = start(true);
        // With sessions expired but authorisation allowed, the install still completes, as task-4.
        IgniteRemoteService.expireSessions();
        dtis(dart, "startInstall", GAMES[4] + ",levelEnd,50,false,true");
        dart.idle(1000);
        List<String> states = updates(dart);
        assertEquals("task-4 2 -1", states.get(states.size() - 1));

        IgniteRemoteService.expireSessions();
        IgniteRemoteService.setAuthorizationAllowed(false);
        dtis(dart, "startInstall", GAMES[5] + ",levelEnd,50,false,true");
        dart.idle(1000);
        // states.size() points at the first update after the ones already read. Its task id is
        // empty, so it prints as " 3 -1", a phase 3 end with no task id.
        assertEquals(" 3 -1", updates(dart).get(states.size()));
        List<String> events = tracked(dart);
        assertEquals("download_fail:::Client is not authorised- YOUR_IGNITE_CLIENT_ID:" + GAMES[5] + "::",
                events.get(events.size() - 1));
    }
}
