package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/** Stand-in for Play Core's AppUpdateInfo: the store's answer at the time of the check. */
public class AppUpdateInfo {
    private final int availability;
    private final int availableVersionCode;
    private final int installStatus;
    boolean used;

    AppUpdateInfo(int availability, int availableVersionCode, int installStatus) {
        this.availability = availability;
        this.availableVersionCode = availableVersionCode;
        this.installStatus = installStatus;
    }

    public int updateAvailability() {
        return availability;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int installStatus() {
        return installStatus;
    }

    /** Both types while an update is available; only IMMEDIATE resumes one in progress. */
    public boolean isUpdateTypeAllowed(int type) {
        return availability == UpdateAvailability.UPDATE_AVAILABLE
                || (availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS && type == AppUpdateType.IMMEDIATE);
    }
}
