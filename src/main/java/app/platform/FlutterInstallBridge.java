/*
 * Bridges install-prompt calls from the Flutter side to native install handling. onMethodCall
 * splits the comma-separated "args" string and routes on "method". startInstall launches or opens
 * the store page directly for packages listed by updateSources; for any other package it enqueues
 * the download with InstallQueue and sends a "view" message. A view arriving before initStatus 1
 * is held and flushed by onInitStatus. reportTaskState relays progress as "update" messages and
 * releases a package's queue entry on status 2 or 3. All state is static and shared by every
 * caller.
 */
package app.platform;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import app.server.MessageSender;
import support.InstallQueue;

import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

public class FlutterInstallBridge {
    /**
     * Stays false until onInitStatus receives 1; while false, dispatchView holds views instead of
     * sending them.
     */
    private static boolean flutterReady = false;
    private static JSONObject pendingView = null;
    /**
     * Comma-joined list from setPackagesAvailable, returned verbatim for the "packagesAvailable"
     * method.
     */
    private static String packagesAvailable = "";
    private static boolean connected = false;

    /**
     * Packages enqueued by startInstall; an entry is removed only when reportTaskState gets status
     * 2 or 3 for that string. While the set is non-empty, startInstall shows a queue message.
     */
    private static Set<String> queuedPackages = new HashSet<>();
    /**
     * Maps a package to a label. updateSources replaces the whole map. A package found here
     * bypasses the queue in startInstall, and its label becomes the suffix of the tracking event
     * name.
     */
    private static Map<String, String> sourceNames = new HashMap<>();
    /**
     * Last phase 0 or 1 per package, recorded by reportTaskState and read by getInstallPhase.
     */
    private static Map<String, Integer> installPhases = new HashMap<>();

    public static void onMethodCall(MethodCall call, MethodChannel.Result result) {
        final String method = (String) call.argument("method");
        final String data = (String) call.argument("args");

        int initStatus = -1;

        // The -1 limit keeps trailing empty fields, so "pkg,src,50,true," gives five parts and
        // passes the length checks below.
        String[] parts = data.split(",", -1);

        switch (method) {
            case "startInstall":
                // With too few fields the call still reports success but does nothing.
                if (parts.length < 5) {
                    result.success(true);
                    break;
                }

                boolean isModal = false;
                boolean isFirstTap = true;
                try {
                    // parseBoolean does not throw; any text other than "true" (in any case) gives
                    // false, so "1" or "yes" counts as false.
                    isModal = Boolean.parseBoolean(parts[3]);
                    isFirstTap = Boolean.parseBoolean(parts[4]);
                } catch (Exception ignored) {
                }

                // Field order is package, source name, reward, modal flag, first-tap flag.
                startInstall(parts[0], parts[1], parts[2], isModal, isFirstTap);
                result.success(true);
                break;

            case "cancelTask":
                if (parts.length < 2) {
                    result.success(true);
                    break;
                }

                cancelInstall(parts[0], parts[1]);
                result.success(true);
                break;

            case "updateBlacklist":
                updateSources(data);
                result.success(null);
                break;

            case "packagesAvailable":
                result.success(packagesAvailable);
                break;

            case "initStatus":
                if (parts.length < 1) {
                    result.success(null);
                    break;
                }

                try {
                    // An unparsable status leaves -1, which onInitStatus ignores.
                    initStatus = Integer.parseInt(parts[0]);
                } catch (Exception ignored) {
                }
                onInitStatus(initStatus);
                result.success(null);
                break;

            case "initModalView":
                if (parts.length < 2) {
                    break;
                }

                int duration = 0;
                try {
                    // An unparsable duration falls back to 0.
                    duration = Integer.parseInt(parts[1]);
                } catch (Exception ignored) {
                }
                showModalView(parts[0], duration);
                break;

            case "connectionStatus":
                result.success(connected);
                break;
        }
    }

    /**
     * Only status 1 has an effect. flutterReady is set before dispatchView is called so that the
     * held view is sent rather than held again. pendingView is then cleared so it is sent once.
     */
    private static void onInitStatus(int status) {
        switch (status) {
            case 1:
                flutterReady = true;
                if (pendingView != null) {
                    dispatchView(pendingView);
                    pendingView = null;
                }
                break;
        }
    }

    public static void cancelInstall(String packageName, String source) {
        InstallQueue.cancel(packageName);
    }

    /**
     * Sends an "init" message on the same route and controller as the view and update messages,
     * carrying duration, the tablet flag and the given source as "env". A JSON error skips the
     * send silently.
     */
    public static void showModalView(String source, int duration) {
        MessageSender.warmUp();
        try {
            JSONObject initData = new JSONObject();
            initData.put("route", "pspn");
            initData.put("controller", "dtignite");
            initData.put("action", "init");

            JSONObject params = new JSONObject();
            params.put("duration", duration);
            params.put("isTablet", PSUtil.isTablet());
            params.put("env", source);
            params.put("gameId", 22);
            initData.put("initParams", params);
            MessageSender.send(initData.toString(), false, true);
        } catch (Exception ignored) {
        }
    }

    public static void setPackagesAvailable(List<String> packages) {
        // An empty list yields an empty string.
        packagesAvailable = String.join(",", packages);
    }

    public static void setConnected(boolean conn) {
        connected = conn;
    }

    // Views requested before Flutter reports ready are held back; only the first one is kept.
    private static void dispatchView(JSONObject viewParams) {
        try {
            if (!flutterReady) {
                if (pendingView == null) {
                    pendingView = viewParams;
                }
                return;
            }

            // Same envelope as the init and update messages; only the action and the payload key
            // differ.
            JSONObject view = new JSONObject();

            view.put("route", "pspn");
            view.put("controller", "dtignite");
            view.put("action", "view");
            view.put("viewParams", viewParams);
            MessageSender.send(view.toString(), false, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * The url argument is used throughout as the package name: the map key, the queue key and the
     * value of "packageName". The queue message, enqueue and view steps below run only for
     * packages not found in sourceNames.
     */
    public static void startInstall(String url, String name, String reward, boolean isModal, boolean isFirstTap) {
        // Packages present in sourceNames skip the queue and the view. If installed, the app is
        // launched and "gp_installed_<label>" is tracked; otherwise the store details page opens
        // and "gp_fallback_<label>" is tracked. For example, with {"a.b":"x"} and a.b installed,
        // the event is "gp_installed_x".
        boolean hitBlacklist = sourceNames.containsKey(url);
        if (hitBlacklist) {
            if (PSUtil.isAppInstalled(url)) {
                // The tracking method is "modal" or "other", and the button is "1" on a first tap,
                // else "2".
                trackInstallEvent("gp_installed_" + sourceNames.get(url), name,
                        isModal ? "modal" : "other", isFirstTap ? "1" : "2", url);
                PSUtil.launchAnotherGame(url);
            } else {
                trackInstallEvent("gp_fallback_" + sourceNames.get(url), name,
                        isModal ? "modal" : "other", isFirstTap ? "1" : "2", url);
                PSUtil.openUrl("market://details?id=" + url);
            }

            return;
        }

        // The online check comes after the sourceNames branch, so listed packages are still
        // handled when offline.
        if (!PSUtil.isOnline()) {
            PSUtil.showMessage("Looks like you\u2019re not connected to the internet. Please try again when you\u2019re online.");
            return;
        }

        // The message and "download_queue" event do not stop the flow; the view below is still
        // dispatched.
        if (queuedPackages.size() > 0) {
            if (queuedPackages.contains(url)) {
                PSUtil.showMessage("Download already queued");
            } else {
                PSUtil.showMessage("Another download in progress");
            }

            trackInstallEvent("download_queue", name,
                    isModal ? "modal" : "other", isFirstTap ? "1" : "2", url);
        }

        // Enqueueing does not require the set to be empty, so a different package is added
        // alongside one already queued. A repeat tap that is neither modal nor first only
        // dispatches the view.
        if (!queuedPackages.contains(url) && (isModal || isFirstTap)) {
            queuedPackages.add(url);
            InstallQueue.enqueue(url);
        }

        try {
            JSONObject viewParams = new JSONObject();
            viewParams.put("packageName", url);
            viewParams.put("source", name);
            // A non-numeric reward throws here; the catch below swallows it and no view is sent.
            viewParams.put("reward", Integer.parseInt(reward));
            viewParams.put("fromModal", isModal);
            viewParams.put("singleTap", isFirstTap);
            dispatchView(viewParams);
        } catch (Exception ignored) {
        }
    }

    /**
     * Counter in a fixed category and sub-key; the last two fields are always empty.
     */
    public static void trackInstallEvent(String event, String placement, String method, String button, String pkg) {
        Track.trackCounter("Xpromo",
                "sti_v2", event,
                placement, method, button, pkg, "", "");
    }

    /**
     * Expects "pkg:label" entries separated by commas. An empty string keeps the previous map.
     * Otherwise the map is rebuilt, entries without exactly one colon are skipped, and a repeated
     * package keeps its last label. For example, "a:x,b,c:y:z" yields {a=x}.
     */
    public static void updateSources(String rawData) {
        if (rawData.equals("")) {
            return;
        }

        sourceNames = new HashMap<>();
        String[] entries = rawData.split(",", -1);

        for (String entry : entries) {
            String[] entryParts = entry.split(":", -1);
            if (entryParts.length != 2) {
                continue;
            }

            sourceNames.put(entryParts[0], entryParts[1]);
        }
    }

    public static Integer getInstallPhase(String packageName) {
        if (installPhases.containsKey(packageName)) {
            return installPhases.get(packageName);
        }

        // Packages with no recorded phase 0 or 1 report -1.
        return -1;
    }

    /**
     * The packageName argument goes out as "taskId" and source as "packageName". All bookkeeping
     * below is keyed by source, so source must match the string startInstall put in queuedPackages
     * for status 2 or 3 to release it.
     */
    public static void reportTaskState(String packageName, String source, int status, int progress) {
        try {
            JSONObject stateInfo = new JSONObject();
            stateInfo.put("taskId", packageName);
            stateInfo.put("packageName", source);
            stateInfo.put("phase", status);
            stateInfo.put("progress", progress);

            JSONObject params = new JSONObject();
            params.put("route", "pspn");
            params.put("controller", "dtignite");
            params.put("action", "update");
            params.put("stateInfo", stateInfo);
            MessageSender.send(params.toString(), false, true);
        } catch (Exception ignored) {
        }

        // Bookkeeping runs after the send attempt, even when building the message failed.
        if (status == 0 || status == 1) {
            installPhases.put(source, status);
        }

        // Status 2 or 3 ends the task: the package leaves the queue and its phase is forgotten, so
        // getInstallPhase returns -1 again.
        if (status == 2 || status == 3) {
            queuedPackages.remove(source);
            installPhases.remove(source);
        }
    }
}
