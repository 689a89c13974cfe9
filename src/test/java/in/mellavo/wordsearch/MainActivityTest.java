/*
 * Checks that MainActivity holds back onStart and onResume until the Dart side reports its channel
 * initialized, then sends each exactly once. It also checks that unknown methods get
 * notImplemented and that psutil getOsVersion answers with the OS release.
 */
package in.mellavo.wordsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startQueuesLifecycleUntilDartIsReadyAndAnswersCalls() throws Exception {
        DartSide dart = new DartSide();
        assertTrue(dart.on("psUtil", null).isEmpty());

        assertEquals("no reply", dart.call("dartChannelInitialized", "{}"));
        dart.idle(10000);
        assertEquals(1, dart.on("psUtil", "onStart").size());
        assertEquals(1, dart.on("psUtil", "onResume").size());

        assertEquals("notImplemented", dart.call("noSuchMethod", "{}"));
        assertEquals(android.os.Build.VERSION.RELEASE, dart.call("psutil", "{\"a\":\"getOsVersion\"}"));
    }
}
