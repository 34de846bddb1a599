// Stand-in for Play Core's com.google.android.play.core.appupdate.AppUpdateManager.
// There is no store here: the update check always answers that no update is available.
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE), null);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType,
            Activity activity, int requestCode) {
        return false;
    }
}
