/*
 * Receives the Ignite inventory result requested by IgniteInstaller.loadInventory. The package
 * list goes to FlutterInstallBridge.setPackagesAvailable. An error is tracked as inventory_fail
 * with its message, or with an empty string when it has none. Progress, scheduling and start
 * callbacks are ignored.
 */
package app.support;

import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback;
import com.welsavel.ignite.cl.aidl.client.models.AppsPackagesResponse;
import com.welsavel.ignite.cl.aidl.client.models.Progress;
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo;

import app.platform.FlutterInstallBridge;

class InventoryResponseCallback implements IResponseCallback<AppsPackagesResponse, com.welsavel.ignite.cl.aidl.client.models.error.Error, Progress> {

    @Override
    public void onProgress(Progress progress) {
    }

    @Override
    public void onSuccess(AppsPackagesResponse response) {
        FlutterInstallBridge.setPackagesAvailable(response.getPackages());
    }

    @Override
    public void onScheduled(TaskInfo info) { }

    @Override
    public void onError(com.welsavel.ignite.cl.aidl.client.models.error.Error error) {
        String message = error.getMessage();
        FlutterInstallBridge.trackInstallEvent("inventory_fail", "", "", message == null ? "":message, "");
    }

    @Override
    public void onStart(TaskInfo info) { }

}
