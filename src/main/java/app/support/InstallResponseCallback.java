/*
 * Turns Ignite install task callbacks into events and task-state reports for FlutterInstallBridge.
 * Each callback pulls the task id and package name, replaces a null name with "", and reports task
 * state only for a non-empty package. Status values passed on are -1 before completion, 2 on
 * success or when the package is already installed, and 3 on failure. During progress, the SDK's
 * own action code is passed instead. The last argument is a percentage, or -1 where none applies.
 */
package app.support;

import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback;
import com.welsavel.ignite.cl.aidl.client.models.Application;
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress;
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse;
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo;
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError;

import app.platform.FlutterInstallBridge;

import in.mellavo.common.PSUtil;

class InstallResponseCallback implements IResponseCallback<InstallationResponse, InstallationError, InstallationProgress> {

    @Override
    public void onError(com.welsavel.ignite.cl.aidl.client.models.error.InstallationError error) {
        String id = error.getTaskId();
        String message = error.getMessage();
        Application application = error.getApplication();
        if (id == null) { id = ""; }
        String packageName = "";
        if (application != null) {
            packageName = application.getPackageName();
        }
        if (packageName == null) { packageName = ""; }
        String eventName = "download_fail";
        // When FlutterInstallBridge reports phase 1 for the package, the event is install_fail;
        // otherwise it is download_fail.
        if (FlutterInstallBridge.getInstallPhase(packageName) == 1) {
            eventName = "install_fail";
        }
        FlutterInstallBridge.trackInstallEvent(eventName, "", "", message == null ? "":message, packageName);
        if (!packageName.equals("")) {
            int status = 3;
            // A package found installed despite the error is reported with status 2 instead of 3.
            if (PSUtil.isAppInstalled(packageName)) {
                status = 2;
            }
            FlutterInstallBridge.reportTaskState(id, packageName, status, -1);
        }
    }

    @Override
    public void onProgress(InstallationProgress progress) {
        String id = progress.getTaskId();
        // The percentage is truncated by the int cast; for example, 42.9 is reported as 42.
        double percentage = progress.getValue();
        int status = progress.getAction();
        String packageName = progress.getApplication().getPackageName();
        if (packageName != null && !packageName.equals("")) {
            FlutterInstallBridge.reportTaskState(id, packageName, status, (int)percentage);
        }
    }

    @Override
    public void onSuccess(InstallationResponse response) {
        String id = response.getTaskId();
        String packageName = response.getApplication().getPackageName();
        if (packageName == null) { packageName = ""; }
        // Success is tracked even for an empty package name, but state 2 is reported only for a
        // named package.
        FlutterInstallBridge.trackInstallEvent("install_success", "", "", "", packageName);
        if (!packageName.equals("")) {
            FlutterInstallBridge.reportTaskState(id, packageName, 2, -1);
        }
    }

    @Override
    public void onScheduled(TaskInfo info) {
        String id = info.getTaskId();
        Application application = info.getApplication();
        if (application != null) {
            String packageName = application.getPackageName();
            if (packageName != null && !packageName.equals("")) {
                // A task scheduled for a package that is already installed is reported as 2 right
                // away.
                int status = -1;
                if (PSUtil.isAppInstalled(packageName)) {
                    status = 2;
                }
                FlutterInstallBridge.reportTaskState(id, packageName, status, -1);
            }
        }
    }

    @Override
    public void onStart(TaskInfo info) {
        String id = info.getTaskId();
        Application application = info.getApplication();
        if (application != null) {
            String packageName = application.getPackageName();
            if (packageName == null) {
                packageName = "";
            }
            // The download_start event is sent even with an empty package name; only the state
            // report needs one.
            FlutterInstallBridge.trackInstallEvent("download_start", "", "", "", packageName);
            if (packageName != null && !packageName.equals("")) {
                FlutterInstallBridge.reportTaskState(id, packageName, -1, -1);
            }
        }
    }

}
