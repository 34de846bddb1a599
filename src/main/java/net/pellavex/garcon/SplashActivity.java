/*
 * First screen of the app. It hands any launch extras to FCMHandler and asks Google Play whether
 * an immediate update is available. Every path leads to standardRoutine: no update, a failed
 * lookup, a failed attempt to start the flow, or a return from the update flow. After a short
 * delay, standardRoutine applies a saved language and opens main, role selection or the tutorial,
 * based on the stored token, the table session and the size of the notification data.
 */
package net.pellavex.garcon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.FCMHandler;
import net.pellavex.garcon.util.LogUtils;
import net.pellavex.garcon.util.SharedPrefs;

/**
 * Init Splash Activity
 */
public class SplashActivity extends BaseActivity {
    private static final String TAG = LogUtils.makeLogTag(SplashActivity.class);

    /**
     * Request code matching the update flow's result in onActivityResult.
     */
    private static final int UPDATE_REQUEST_CODE = 7060;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        Bundle extras = getIntent().getExtras();
        LogUtils.LOGI(TAG, "getIntent().getExtras():" + extras);
        if (extras != null) {
            // Extras are stored only when present; standardRoutine later uses the size of this
            // data to choose the next screen.
            FCMHandler.instance.setActivityFCMData(extras);
            LogUtils.LOGI(TAG, FCMHandler.instance.getFCMData().toString());
        }

        forceUpdate();
    }

    private void standardRoutine() {
        // The next screen is chosen only after a delay of 1500 milliseconds, so preferences are
        // read at that moment, not in onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String language = SharedPrefs.getLanguage(SplashActivity.this);
                // DEFAULT keeps the device locale; any other value is applied before the next
                // activity loads its resources.
                if (!language.equals(Constants.DEFAULT)) {
                    changeLang(language);
                }
                Intent intent;

                String token = SharedPrefs.getToken(SplashActivity.this);
                if (token != null && !token.isEmpty()) {
                    // An active table session goes straight to the main screen
                    if (SharedPrefs.getTableSession(SplashActivity.this) > 0) {
                        intent = new Intent(SplashActivity.this, MainActivity.class);
                    } else {
                        // Without FCM data go select role
                        if (FCMHandler.instance.getFCMData().size() < 2) {
                            intent = new Intent(SplashActivity.this, SelectRoleActivity.class);
                        } else {
                            intent = new Intent(SplashActivity.this, MainActivity.class);
                        }

                    }
                } else if (!SharedPrefs.isShowTutorial(SplashActivity.this)) {
                    intent = new Intent(SplashActivity.this, TutorialActivity.class);
                } else {
                    // Without FCM data go select role
                    if (FCMHandler.instance.getFCMData().size() < 2) {
                        intent = new Intent(SplashActivity.this, SelectRoleActivity.class);
                    } else {
                        intent = new Intent(SplashActivity.this, MainActivity.class);
                    }
                }
                startActivity(intent);
                // Finishing keeps back from returning to the splash screen.
                finish();
            }
        }, 1500);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == UPDATE_REQUEST_CODE) {
            // The result code is not checked, so the app continues whether the update flow
            // completed or was cancelled.
            standardRoutine();
        }
    }

    private void forceUpdate() {
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        final Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(final AppUpdateInfo result) {
                LogUtils.LOGD(TAG, "result.updateAvailability(): %d", result.updateAvailability());

                // Both conditions must hold to start the flow; any other availability state goes
                // straight to the normal routine.
                if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        // For a flexible update, use AppUpdateType.FLEXIBLE
                        && result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                        ) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                                result,
                                AppUpdateType.IMMEDIATE,
                                SplashActivity.this,
                                UPDATE_REQUEST_CODE);

                    } catch (Exception e) {
                        // If the update flow cannot start, startup continues as normal instead of
                        // stopping on this screen.
                        LogUtils.LOGE(TAG, "startUpdateFlowForResult:", e);
                        standardRoutine();
                    }
                } else {
                    // No immediate update available, continue as normal
                    standardRoutine();
                }
            }
        });

        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtils.LOGW(TAG, "appUpdateInfoTask:", e);
                // A failed update lookup also continues startup, so the splash screen never waits
                // on Play.
                standardRoutine();
            }
        });

    }
}
