/*
 * Restarts another app's activity, but only while the screen is off. onCreate reads a
 * package/class pair, a bundle and two flags from the launching intent, and it takes a partial
 * wake lock. On resume, the handler sends the target an intent carrying the suicide extra. It then
 * polls every few seconds until the target's process id no longer maps to a uid, and relaunches
 * the target with the same extras. The screen turning on, running out of retries or a timeout
 * finishes the activity, and onDestroy then kills this process.
 */
package com.android.restartapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import java.util.List;

public class RestartApp extends Activity {

    private static final boolean MARK_DEBUG = false;

    private static final boolean MARK_DEBUG_DETAIL = false;

    private static final String KEY_RESTART_BUNDLE = "com.android.restartapp.restart_bundle";

    private static final String KEY_RESTART_APPINFO = "com.android.restartapp.restart_appinfo";

    private static final String KEY_RESTART_BACKGROUND = "com.android.restartapp.restart_background";

    private static final String KEY_RESTART_NETWORK = "com.android.restartapp.restart_network";

    private static final String KEY_RESTART_SUICIDE = "com.android.restartapp.restart_suicide";

    private static final int RESUME_MSG = 10;

    private static final int PAUSE_MSG = 11;

    private static final int RESTART_APP = 0;

    private static final int CLOSE_RESTART = 1;

    private static final boolean DISABLE_WHEN_SCREEN_ON = true;

    /**
     * Counts the polls left after the first one: arg1 counts down 5, 4, …, 0, so a live target is
     * checked six times, at 5, 8, 11, 14, 17 and 20 s after resume, before the activity gives up.
     */
    private static final int RESTART_RETRY = 5;

    /**
     * Holds the package name at [0] and the activity class at [1], and is used only when its
     * length is 2. Setting it to null makes the next RESUME_MSG finish the activity instead of
     * restarting anything.
     */
    String[] mAppInfo;

    Bundle mRestartAppBundle;

    ProgressDialog waitingDialog;

    boolean restartInBackground = false;

    boolean restartNetworkInit = false;

    /**
     * Becomes true once the stop intent and the first poll are queued. A later resume then only
     * shows the dialog again instead of starting a second stop request and poll chain.
     */
    private boolean waitToRestart = false;

    private ScreenIntentReceiver mScreenIntentReceiver = new ScreenIntentReceiver();

    private PowerManager.WakeLock mWakeLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running with the screen off, so the delayed handler
        // messages still fire. CLOSE_RESTART or onDestroy releases it.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "restartapp");
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
        super.onCreate(savedInstanceState);
        waitingDialog = new ProgressDialog(this);
        waitingDialog.setIndeterminate(true);
        waitingDialog.setCancelable(false);
        Intent restart = getIntent();
        mRestartAppBundle = restart.getBundleExtra(KEY_RESTART_BUNDLE);
        mAppInfo = restart.getStringArrayExtra(KEY_RESTART_APPINFO);
        restartInBackground = restart.getBooleanExtra(KEY_RESTART_BACKGROUND, false);
        restartNetworkInit = restart.getBooleanExtra(KEY_RESTART_NETWORK, false);
        waitToRestart = false;
        // With the screen already on, the restart is skipped: a null mAppInfo makes RESUME_MSG
        // finish at once.
        if (DISABLE_WHEN_SCREEN_ON) {
            if (pm != null) {
                boolean isScreenOn = pm.isScreenOn();
                if (isScreenOn) {
                    mAppInfo = null;
                }
            }
        }
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        // If the screen turns on mid-restart, the receiver cancels all pending work. It is
        // registered here and unregistered in onDestroy.
        registerReceiver(mScreenIntentReceiver, screenFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lifecycle work is posted to the handler rather than done inline, so it runs after the
        // callback returns, in order with the delayed messages.
        mRestartHandler.sendEmptyMessage(RESUME_MSG);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRestartHandler.sendEmptyMessage(PAUSE_MSG);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mScreenIntentReceiver);
        // Drops any pending polls and CLOSE_RESTART so none of them run against a destroyed
        // activity.
        mRestartHandler.removeCallbacksAndMessages(null);
        if (waitingDialog != null) {
            try {
                waitingDialog.dismiss();
            } catch (Exception e) {
                Log.e("RESTARTLOG", "onDestroy error", e);
            }
            waitingDialog = null;
        }
        waitToRestart = false;
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
        // Ends this app's own process after cleanup, so each restart request starts from a fresh
        // process.
        Process.killProcess(Process.myPid());
    }

    private Handler mRestartHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;

                case RESTART_APP: {
                    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                    boolean isScreenOn = false;
                    if (pm != null) {
                        isScreenOn = pm.isScreenOn();
                    }
                    // With the screen on, this poll is abandoned without being rescheduled. The
                    // screen-on receiver finishes the activity.
                    if (isScreenOn) {
                        break;
                    }
                    // The pid comes from the process info captured at resume. A uid that is not
                    // positive is treated as the process having exited, which is the cue to
                    // relaunch.
                    int uid = Process
                            .getUidForPid(((ActivityManager.RunningAppProcessInfo)msg.obj).pid);
                    boolean isRunning = (uid > 0);
                    if (!isRunning) {
                        if (waitingDialog != null && waitingDialog.isShowing()) {
                            try {
                                waitingDialog.dismiss();
                            } catch (Exception e) {
                                Log.e("RESTARTLOG", "handleMessage RESTART_APP error", e);
                            }
                        }
                        Intent startApp = new Intent(Intent.ACTION_MAIN);
                        startApp.setClassName(mAppInfo[0], mAppInfo[1]);
                        // Passes on the original bundle and flags, so the relaunched activity gets
                        // the same extras the restart request carried.
                        startApp.putExtra(KEY_RESTART_BUNDLE, mRestartAppBundle);
                        startApp.putExtra(KEY_RESTART_BACKGROUND, restartInBackground);
                        startApp.putExtra(KEY_RESTART_NETWORK, restartNetworkInit);
                        RestartApp.this.startActivity(startApp);
                    } else {
                        // While the target is still alive, the poll is reposted 3 s later with
                        // arg1 one lower, and CLOSE_RESTART moves to 13 s from now. At 0 the
                        // restart is abandoned and the pending CLOSE_RESTART later finishes the
                        // activity.
                        if (msg.arg1 != 0) {
                            removeMessages(CLOSE_RESTART);
                            Message m = Message.obtain(this, RESTART_APP, msg.arg1 - 1, 0, msg.obj);
                            sendMessageDelayed(m, 3000);
                            sendEmptyMessageDelayed(CLOSE_RESTART, 13000);
                        } else {
                            mAppInfo = null;
                            waitToRestart = false;
                        }
                    }
                    break;
                }

                case CLOSE_RESTART: {
                    // This is the timeout path: the wake lock is released and the activity
                    // finishes, and onDestroy then ends the process.
                    if (mWakeLock != null && mWakeLock.isHeld()) {
                        mWakeLock.release();
                        mWakeLock = null;
                    }
                    RestartApp.this.finish();
                    break;
                }

                case RESUME_MSG:
                // A resume after the restart has started only shows the dialog again; the poll
                // chain already queued keeps running.
                if (waitToRestart) {
                    waitingDialog.show();
                    break;
                }
                if (mAppInfo != null && mAppInfo.length == 2) {
                    String packageName = mAppInfo[0];
                    ActivityManager.RunningAppProcessInfo currentProcess = getRunningProcess(packageName);
                    boolean isRunning = (currentProcess != null);
                    if (isRunning) {
                        waitingDialog.show();
                        if (!waitToRestart) {
                            // When the pid is 0, the stop intent is skipped but polling is still
                            // queued.
                            if (currentProcess != null && currentProcess.pid != 0) {
                                Intent stopApp = new Intent(Intent.ACTION_MAIN);
                                stopApp.setClassName(mAppInfo[0], mAppInfo[1]);
                                stopApp.putExtra(KEY_RESTART_SUICIDE, 1);
                                RestartApp.this.startActivity(stopApp);
                            }
                            Message m = Message.obtain(this, RESTART_APP, RESTART_RETRY, 0,
                                    currentProcess);
                            // The first check comes 5 s later, giving the target time to exit
                            // after the stop intent.
                            sendMessageDelayed(m, 5000);
                            waitToRestart = true;
                        }
                    }
                    // This is the fallback timeout. If polling started, the first poll removes it
                    // and schedules its own. If the target was not running, nothing is launched
                    // and the activity simply finishes after 15 s.
                    mRestartHandler.sendEmptyMessageDelayed(CLOSE_RESTART, 15000);
                } else {
                    RestartApp.this.finish();
                }
                break;

                case PAUSE_MSG: {
                    if (waitingDialog != null && waitingDialog.isShowing()) {
                        try {
                            waitingDialog.dismiss();
                        } catch (Exception e) {
                            Log.e("RESTARTLOG", "onPause error", e);
                        }
                    }
                    break;
                }
            }// switch
        }// handleMessage
    };

    /**
     * Scans the running processes and compares each entry's first pkgList element with
     * packageName, returning the first match. It returns null for a null or empty name, a null
     * process list, or no match.
     */
    ActivityManager.RunningAppProcessInfo getRunningProcess(String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return null;
        }
        ActivityManager.RunningAppProcessInfo target = null;
        ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAP = am
                .getRunningAppProcesses();
        if (runningAP != null) {
            final int N = runningAP.size();
            String pkgname = null;
            for (int j = 0; j < N; j++) {
                target = runningAP.get(j);
                if (target != null) {
                    pkgname = target.pkgList[0];
                }
                if (packageName.equals(pkgname)) {
                    return target;
                }
                // Clearing target on each miss makes a loop that ends without a match return null
                // rather than the last entry.
                target = null;
            }
        }
        return target;
    }

    private class ScreenIntentReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                // The isFinishing check keeps a second screen-on broadcast from finishing the
                // activity twice.
                if (!RestartApp.this.isFinishing()) {
                    mRestartHandler.removeCallbacksAndMessages(null);
                    RestartApp.this.finish();
                }
            }
        }
    }
}
