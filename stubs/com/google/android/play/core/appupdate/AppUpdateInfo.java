// Stand-in for Play Core's com.google.android.play.core.appupdate.AppUpdateInfo.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    /**
     * Always false, whatever the type or availability.
     */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return false;
    }
}
