package com.welsavel.ignite.cl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stand-in for the Ignite install service (another app on the device, not rebuilt), bound by the
 * action com.welsavel.ignite.cl.IgniteRemoteService. It speaks the binder contract the client
 * SDK uses: interface com.welsavel.ignite.cl.aidl.IIgniteServiceAPI (codes FIRST_CALL_TRANSACTION +
 * 0 version, 1 analytics event, 4 authorise, 5 inventory, 6 task info, 7 install, 8 cancel) and
 * answers through the caller's IResultHolder binder, posted to the main looper. Sessions and tasks
 * are kept here and installed packages go to the device; the catalogue, refusals and install
 * failures are set by the hooks.
 */
public class IgniteRemoteService extends Service {
    public static final String DESCRIPTOR = "com.welsavel.ignite.cl.aidl.IIgniteServiceAPI";
    static final String HOLDER = "com.welsavel.ignite.cl.aidl.IResultHolder";
    static final String TOKEN_KEY = "com.welsavel.ignite.service.extras.SESSION_TOKEN";
    /** Codes of the IResultHolder calls used: onMessage, onFailure, onStart/onScheduleSuccess, onProgress, onSuccess. */
    static final int MESSAGE = 0, FAILURE = 4, START = 6, SCHEDULE = 7, PROGRESS = 8, SUCCESS = 9;
    /** Task states, as the SDK's StatusCode. */
    static final int STARTED = 1, FINISHED = 3, FAILED = 4, CANCELLED = 5, QUEUED = 6;
    /** Time between two steps of an install task. */
    public static final long STEP_MS = 100;

    private static final List<String> catalog = new ArrayList<>();
    private static final Set<String> sessions = new HashSet<>();
    private static final Map<String, Task> tasks = new HashMap<>();
    private static boolean authorizationAllowed = true;
    private static int failureCode;
    private static String failureMessage;
    private static int counter;
    private static Consumer<String> device = packageName -> { };

    private static Handler main;
    private final Binder binder = new ApiBinder();

    /** The packages the service offers (its inventory). Default: none. */
    public static void setCatalog(String... packages) {
        catalog.clear();
        java.util.Collections.addAll(catalog, packages);
    }

    /** Whether client id and secret are accepted (they must also be non-empty). Default: true. */
    public static void setAuthorizationAllowed(boolean allowed) {
        authorizationAllowed = allowed;
    }

    /** Makes installs fail with this code after the download; code 0 restores success. */
    public static void setInstallFailure(int code, String message) {
        failureCode = code;
        failureMessage = message;
    }

    /** Ends every session, so the next request is answered with error 14. */
    public static void expireSessions() {
        sessions.clear();
    }

    /** The device's package installer, handed each package the service installs. Default: none. */
    public static void setDevice(Consumer<String> packageInstaller) {
        device = packageInstaller;
    }

    /** Back to a freshly installed service. */
    public static void reset() {
        for (Task task : tasks.values()) {
            main().removeCallbacks(task);
        }
        catalog.clear();
        sessions.clear();
        tasks.clear();
        authorizationAllowed = true;
        failureCode = 0;
        failureMessage = null;
        counter = 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private class ApiBinder extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int call = code - FIRST_CALL_TRANSACTION;
            if (call < 0 || call > 9) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            try {
                switch (call) {
                    case 0:
                        reply.writeNoException();
                        reply.writeString(version());
                        return true;
                    case 1:
                        // an analytics event: nothing to answer
                        return true;
                    case 4:
                        authorize(data.readString(), data.readString(), data.readBundle(), data.readStrongBinder());
                        return true;
                    case 5:
                        inventory(data.readBundle(), data.readBundle(), data.readStrongBinder());
                        return true;
                    case 6:
                        taskInfo(data.readString(), data.readBundle(), data.readStrongBinder());
                        return true;
                    case 7:
                        install(data.readString(), data.readBundle(), data.readBundle(), data.readStrongBinder());
                        return true;
                    case 8:
                        cancel(data.readString(), data.readBundle(), data.readStrongBinder());
                        return true;
                    default:
                        return false;
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    private static String version() throws JSONException {
        JSONArray features = new JSONArray();
        for (char c = 'A'; c <= 'I'; c++) {
            features.put(new JSONObject().put("type", "FEATURE_" + c).put("versionCode", 1)
                    .put("description", "feature " + c));
        }
        return new JSONObject().put("data", new JSONObject().put("sdkVersion", "1.1.0")
                .put("igniteVersion", "5.1.0").put("features", features)).toString();
    }

    private static void authorize(String clientId, String secret, Bundle extras, IBinder holder) throws JSONException {
        if (!authorizationAllowed || isEmpty(clientId) || isEmpty(secret)) {
            reply(holder, FAILURE, error(401, "Client is not authorised: " + clientId, null), null, extras);
            return;
        }
        String token = "session-" + (++counter);
        sessions.add(token);
        reply(holder, MESSAGE, new JSONObject().put("token", token), null, extras);
    }

    /** False, with error 14 sent, when the request carries no live session. */
    private static boolean checkSession(Bundle metadata, IBinder holder, String taskId) throws JSONException {
        if (metadata != null && sessions.contains(metadata.getString(TOKEN_KEY))) {
            return true;
        }
        reply(holder, FAILURE, error(14, "Session expired", null), taskId, metadata);
        return false;
    }

    private static void inventory(Bundle request, Bundle extras, IBinder holder) throws JSONException {
        if (!checkSession(request, holder, null)) {
            return;
        }
        JSONArray packages = new JSONArray();
        for (String name : catalog) {
            packages.put(new JSONObject().put("packageName", name));
        }
        reply(holder, MESSAGE, new JSONObject().put("packages", packages), "inventory-" + (++counter), request);
    }

    private static void taskInfo(String taskId, Bundle metadata, IBinder holder) throws JSONException {
        Task task = tasks.get(taskId);
        if (!checkSession(metadata, holder, taskId)) {
            return;
        }
        if (task == null) {
            reply(holder, FAILURE, error(24, "Task not found: " + taskId, null), taskId, metadata);
        } else {
            send(holder, MESSAGE, task.info().toString());
        }
    }

    private static void install(String request, Bundle metadata, Bundle extras, IBinder holder) throws JSONException {
        if (!checkSession(metadata, holder, null)) {
            return;
        }
        JSONObject application = new JSONObject(request).getJSONObject("data");
        if (application.length() == 0) {
            reply(holder, FAILURE, error(24, "Input Data is not valid", null), null, metadata);
            return;
        }
        Task task = new Task("task-" + (++counter), application, metadata, holder);
        tasks.put(task.id, task);
        send(holder, SCHEDULE, task.info().toString());
        main().postDelayed(task, STEP_MS);
    }

    private static void cancel(String taskId, Bundle metadata, IBinder holder) throws JSONException {
        if (!checkSession(metadata, holder, taskId)) {
            return;
        }
        Task task = tasks.get(taskId);
        if (task == null || task.status == FINISHED || task.status == FAILED || task.status == CANCELLED) {
            reply(holder, FAILURE, error(24, "Task not found: " + taskId, null), taskId, metadata);
            return;
        }
        main().removeCallbacks(task);
        task.status = CANCELLED;
        task.reply(FAILURE, error(CANCELLED, "Task cancelled", task.application));
        reply(holder, MESSAGE, task.info(), taskId, metadata);
    }

    /** One install: queued, started, download 0-100 %, install 0-100 %, then success or failure. */
    private static class Task implements Runnable {
        final String id;
        final JSONObject application;
        final Bundle metadata;
        final IBinder holder;
        int status = QUEUED;
        int step;
        double progressValue;

        Task(String id, JSONObject application, Bundle metadata, IBinder holder) {
            this.id = id;
            this.application = application;
            this.metadata = metadata;
            this.holder = holder;
        }

        JSONObject info() throws JSONException {
            return new JSONObject().put("taskId", id).put("status", status).put("application", application)
                    .put("progressValue", progressValue).put("partnerMetadata", partnerMetadata(metadata));
        }

        void reply(int method, JSONObject data) throws JSONException {
            IgniteRemoteService.reply(holder, method, data, id, metadata);
        }

        @Override
        public void run() {
            try {
                step++;
                if (step == 1) {
                    status = STARTED;
                    send(holder, START, info().toString());
                } else if (step <= 5) {
                    // Progress moves by fixed amounts on each STEP_MS tick, with no transfer
                    // behind it: download reports 0, 25, 50, 75 and 100, and install reports 50
                    // and 100.
                    progress(0, (step - 1) * 25);
                } else if (step <= 7 && failureCode != 0) {
                    progress(1, 50);
                    status = FAILED;
                    reply(FAILURE, error(failureCode, failureMessage, application));
                    return;
                } else if (step <= 7) {
                    progress(1, (step - 5) * 50);
                } else {
                    status = FINISHED;
                    // Nothing is downloaded or installed here. The package name only goes to the
                    // consumer set by setDevice, which does nothing by default, whereas the
                    // service this imitates puts the application on the device.
                    device.accept(application.optString("packageName"));
                    reply(SUCCESS, application);
                    return;
                }
                main().postDelayed(this, STEP_MS);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private void progress(int action, int value) throws JSONException {
            progressValue = value;
            JSONObject progress = new JSONObject().put("value", value).put("action", action).put("status", 0);
            reply(PROGRESS, new JSONObject().put("progress", progress).put("application", application));
        }
    }

    private static JSONObject error(int code, String message, JSONObject application) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).putOpt("application", application);
    }

    private static String partnerMetadata(Bundle metadata) {
        return metadata == null ? null : metadata.getString("partnerMetadata");
    }

    /** Sends the envelope {"data":…, "taskId":…, "partnerMetadata":…} to one holder method. */
    static void reply(IBinder holder, int method, JSONObject data, String taskId, Bundle metadata)
            throws JSONException {
        send(holder, method, new JSONObject().put("data", data).putOpt("taskId", taskId)
                .putOpt("partnerMetadata", partnerMetadata(metadata)).toString());
    }

    /** Calls the client's holder later on the main looper, as a one-way binder call. */
    static void send(IBinder holder, int method, String value) {
        if (holder == null) {
            return;
        }
        main().post(() -> {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(HOLDER);
                data.writeString(value);
                holder.transact(IBinder.FIRST_CALL_TRANSACTION + method, data, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                // The client is gone: nobody to tell.
            } finally {
                data.recycle();
            }
        });
    }

    private static Handler main() {
        if (main == null || main.getLooper() != Looper.getMainLooper()) {
            main = new Handler(Looper.getMainLooper());
        }
        return main;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
