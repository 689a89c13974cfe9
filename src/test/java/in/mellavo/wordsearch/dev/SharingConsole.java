/*
 * Runs the cross-game sharing console commands against the Robolectric application. sister
 * registers a sister game and can preload what it shares, query reads a provider as a sister game
 * would, await waits for queued AsyncTask work, and any other command word prints a file from the
 * app's Flutter data folder.
 */
package in.mellavo.wordsearch.dev;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import sister.SisterGameProvider;

/** The console's lines for cross-game sharing: sister, query, await, file (see README). */
final class SharingConsole {
    private SharingConsole() {
    }

    static void handle(String command, String arg, PrintStream out) throws Exception {
        // At most five fields, so the last keeps its spaces; "pkg 3 1700 {} a b" gives pkg, 3,
        // 1700, {} and "a b".
        String[] a = arg.split("\\s+", 5);
        switch (command) {
            case "sister":
                // sister <package> [<gameId> <lastUpdate> <allGamesData> <crossGameProgress>]
                SisterGameProvider provider = SisterApps.install(a[0]);
                if (a.length > 1) {
                    // share takes gameId, allGamesData (a[3]), lastUpdate (a[2]) and progress,
                    // which is empty when omitted.
                    provider.share(Integer.parseInt(a[1]), a[3], Long.parseLong(a[2]), a.length > 4 ? a[4] : "");
                }
                out.println("[console] installed " + a[0] + " with content://" + a[0] + ".PROVIDER");
                break;
            case "query":
                // query <package> <gameId>: what a sister game reads from content://<package>.PROVIDER
                try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                        Uri.parse("content://" + a[0] + ".PROVIDER"), null, null, new String[] {a[1]}, null)) {
                    // ContentResolver.query gives a null cursor when no provider answers the
                    // authority.
                    out.println("[query " + a[0] + "] " + (c == null ? "no provider" : DatabaseUtils.dumpCursorToString(c)));
                }
                break;
            case "await":
                CountDownLatch done = new CountDownLatch(1);
                // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only
                // after every AsyncTask queued before it; the 60 s wait tells whether the queue
                // drained.
                AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
                out.println("[console] background tasks " + (done.await(60, TimeUnit.SECONDS) ? "done" : "still running"));
                break;
            default:
                // Reads app_flutter/flutter-<arg> under the app's data folder whole as UTF-8; a
                // missing file throws to the caller.
                out.println("[file " + arg + "] " + new String(Files.readAllBytes(new File(
                        RuntimeEnvironment.getApplication().getDataDir(), "app_flutter/flutter-" + arg).toPath()), UTF_8));
        }
    }
}
