package support;

import app.support.IgniteInstaller;

/**
 * Hands the sister-app installs the bridge asks for to the install service, which schedules and
 * runs them, and cancels a task by the id the service reported for it (Dart has it from the
 * task's stateInfo).
 */
public class InstallQueue {

    public static void enqueue(String packageName) {
        IgniteInstaller.install2(packageName);
    }

    /**
     * The id is passed on unchanged, null included, and nothing is returned to the caller.
     */
    public static void cancel(String taskId) {
        IgniteInstaller.cancelTask2(taskId);
    }
}
