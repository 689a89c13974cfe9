package in.mellavo.wordsearch.dev;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * README's start command: runs {@link AppSession} (MainActivity under Robolectric, with stdin as
 * the Dart side) through JUnitCore.
 */
public final class AppConsole {
    private AppConsole() {
    }

    public static void main(String[] args) {
        // Runs through JUnitCore so that AppSession's runner sets up the Robolectric environment
        // first.
        Result result = new JUnitCore().run(AppSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon, so the JVM would not end by itself.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
