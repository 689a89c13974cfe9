package support;

import java.util.HashMap;
import java.util.Map;

import app.support.IgniteInstaller;

/**
 * Hands the sister-app installs the bridge asks for to the install service, which schedules and
 * runs them. A task's id arrives with the states the service reports for its package, and cancel
 * goes to that task.
 */
public class InstallQueue {
    private static final Map<String, String> taskIds = new HashMap<>();

    public static void enqueue(String packageName) {
        IgniteInstaller.install2(packageName);
    }

    public static void cancel(String packageName) {
        String taskId = taskIds.get(packageName);
        if (taskId != null) {
            IgniteInstaller.cancelTask2(taskId);
        }
    }

    /**
     * States 2 (installed) and 3 (failed) end the package's task.
     */
    public static void onTaskState(String taskId, String packageName, int status) {
        if (status == 2 || status == 3) {
            taskIds.remove(packageName);
        } else if (!taskId.isEmpty()) {
            taskIds.put(packageName, taskId);
        }
    }
}
