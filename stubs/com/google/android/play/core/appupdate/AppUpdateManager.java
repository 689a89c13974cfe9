package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Core's in-app update manager (the Play Store, not rebuilt). The store answers
 * "no update" unless a test calls setUpdate. A started flow shows nothing: it is recorded, and the
 * result set by setFlowResult (RESULT_OK by default) is passed to the activity's onActivityResult
 * on the main looper. An accepted FLEXIBLE flow then downloads (PENDING, DOWNLOADING, DOWNLOADED
 * to the listeners) and completeUpdate installs it; an accepted IMMEDIATE flow installs at once.
 * The store and its listeners are shared by all managers, as Play broadcasts to every one.
 */
public class AppUpdateManager {
    private static int availability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
    private static int availableVersionCode;
    private static int installStatus = InstallStatus.UNKNOWN;
    private static int flowResult = Activity.RESULT_OK;
    private static Exception checkError;
    private static final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    /** Each started flow as {updateType, requestCode}. */
    public static final List<int[]> flows = new ArrayList<>();

    AppUpdateManager() {
    }

    /** Test hook: what the store offers, e.g. (UpdateAvailability.UPDATE_AVAILABLE, 120). */
    public static void setUpdate(int updateAvailability, int versionCode) {
        availability = updateAvailability;
        availableVersionCode = versionCode;
        installStatus = InstallStatus.UNKNOWN;
    }

    /** Test hook: the activity result the next update flows end with (e.g. RESULT_CANCELED). */
    public static void setFlowResult(int resultCode) {
        flowResult = resultCode;
    }

    /** Test hook: the update check fails with this (null: it succeeds). */
    public static void setUpdateCheckError(Exception e) {
        checkError = e;
    }

    /** Test hook: the store reports this install status (e.g. FAILED) to the listeners. */
    public static void postInstallState(int status) {
        post(() -> setStatus(status));
    }

    /** Test hook: back to "no update", no listeners, no flows. */
    public static void reset() {
        setUpdate(UpdateAvailability.UPDATE_NOT_AVAILABLE, 0);
        flowResult = Activity.RESULT_OK;
        checkError = null;
        listeners.clear();
        flows.clear();
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        Task<AppUpdateInfo> task = new Task<>();
        post(() -> {
            if (checkError != null) {
                task.setException(checkError);
            } else {
                task.setResult(new AppUpdateInfo(availability, availableVersionCode, installStatus));
            }
        });
        return task;
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (info.used || !info.isUpdateTypeAllowed(updateType)) {
            return false;
        }
        info.used = true;
        flows.add(new int[] {updateType, requestCode});
        int result = flowResult;
        post(() -> {
            try {
                Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(activity, requestCode, result, null);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            if (result != Activity.RESULT_OK) {
                return;
            }
            if (updateType == AppUpdateType.FLEXIBLE) {
                setStatus(InstallStatus.PENDING);
                setStatus(InstallStatus.DOWNLOADING);
                setStatus(InstallStatus.DOWNLOADED);
            } else {
                // An accepted IMMEDIATE flow only clears the offer here; with Play, the store
                // installs the update and restarts the app.
                availability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
            }
        });
        return true;
    }

    /** Installs a downloaded update (the real one then restarts the app; this one does not). */
    public void completeUpdate() {
        if (installStatus != InstallStatus.DOWNLOADED) {
            return;
        }
        post(() -> {
            setStatus(InstallStatus.INSTALLING);
            setStatus(InstallStatus.INSTALLED);
            availability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
        });
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    private static void setStatus(int status) {
        installStatus = status;
        for (InstallStateUpdatedListener l : new ArrayList<>(listeners)) {
            l.onStateUpdate(new InstallState(status));
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
