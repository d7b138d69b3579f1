/*
 * Drives RestartApp in Robolectric with an intent naming a target package and activity, a saved
 * bundle and two flags, and checks the outcome. The checks cover the quit request to the running
 * target, a timed relaunch carrying the same extras, the wake lock and the final finish. setUp
 * reports the screen as off, running() fakes the target's process, start() launches and drains due
 * tasks, and idle() advances the virtual clock so delayed callbacks fire.
 */
package com.android.restartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class RestartAppTest {

    /**
     * Every intent extra key used here is this prefix plus a short suffix.
     */
    private static final String PREFIX = "com.android.restartapp.";
    /**
     * Index 0 is the target package and index 1 its activity class; start() passes the whole array
     * as restart_appinfo.
     */
    private static final String[] APP = {"com.example.game", "com.example.game.Main"};

    private Application app;
    private ShadowPowerManager power;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        power = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE));
        // The screen must read as off, because screenOnAtStartFinishesAtOnce shows that an
        // interactive screen makes the activity finish at once.
        power.setIsInteractive(false);
    }

    /**
     * Replaces the fake process list with a single entry whose pkgList holds only pkg.
     */
    private void running(String pkg) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = pkg;
        info.pid = 4321;
        info.pkgList = new String[] {pkg};
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    private ActivityController<RestartApp> start(String[] appInfo) {
        Intent intent = new Intent().setClassName(app.getPackageName(), RestartApp.class.getName());
        Bundle state = new Bundle();
        state.putString("level", "7");
        intent.putExtra(PREFIX + "restart_appinfo", appInfo);
        intent.putExtra(PREFIX + "restart_bundle", state);
        intent.putExtra(PREFIX + "restart_background", true);
        intent.putExtra(PREFIX + "restart_network", true);
        // setup() runs create, start and resume, then idle(0) runs main-looper tasks already due
        // without moving the clock.
        ActivityController<RestartApp> controller = Robolectric.buildActivity(RestartApp.class, intent).setup();
        idle(0);
        return controller;
    }

    /**
     * Moves the paused main-looper clock forward and runs messages that come due, so tests can
     * split time, e.g. 4 s then 1 s, to place an event at 5 s.
     */
    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Pops one intent from the queue of started activities and returns null when it is empty, so
     * each call consumes that intent.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void manifestLetsOtherAppsStartIt() {
        Intent intent = new Intent().setClassName("com.android.restartapp", RestartApp.class.getName());
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertTrue(info.exported);
        assertEquals("RestartApp", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        assertEquals(R.drawable.icon, app.getApplicationInfo().icon);
    }

    @Test
    public void restartsRunningAppWithItsState() {
        running(APP[0]);
        ActivityController<RestartApp> controller = start(APP);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The first started intent targets the app's own activity and carries restart_suicide set
        // to 1.
        Intent quit = nextStarted();
        assertEquals(APP[1], quit.getComponent().getClassName());
        assertEquals(1, quit.getIntExtra(PREFIX + "restart_suicide", 0));

        // Pausing hides the dialog and resuming shows it again, and the dialog object stays the
        // same.
        controller.pause();
        idle(0);
        assertFalse(dialog.isShowing());
        controller.resume();
        idle(0);
        assertTrue(dialog.isShowing());

        // No relaunch by 4 s after start; it happens by 5 s.
        idle(4);
        assertNull(nextStarted());
        idle(1);
        Intent again = nextStarted();
        assertEquals(APP[0], again.getComponent().getPackageName());
        assertEquals(APP[1], again.getComponent().getClassName());
        assertEquals("7", again.getBundleExtra(PREFIX + "restart_bundle").getString("level"));
        assertTrue(again.getBooleanExtra(PREFIX + "restart_background", false));
        assertTrue(again.getBooleanExtra(PREFIX + "restart_network", false));
        assertFalse(again.hasExtra(PREFIX + "restart_suicide"));
        assertFalse(dialog.isShowing());

        // After the relaunch the activity keeps a wake lock and stays open for 10 more seconds,
        // then finishes and releases it.
        assertFalse(controller.get().isFinishing());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        idle(10);
        assertTrue(controller.get().isFinishing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Destroying the activity kills the activity's own process.
        controller.destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    @Config(shadows = ShadowRunningProcess.class)
    public void givesUpWhenOldProcessStays() {
        running(APP[0]);
        ActivityController<RestartApp> controller = start(APP);
        assertEquals(1, nextStarted().getIntExtra(PREFIX + "restart_suicide", 0));
        idle(29);
        assertFalse(controller.get().isFinishing());
        idle(1);
        assertTrue(controller.get().isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void screenOnAtStartFinishesAtOnce() {
        power.setIsInteractive(true);
        running(APP[0]);
        ActivityController<RestartApp> controller = start(APP);
        assertTrue(controller.get().isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void screenTurningOnStopsTheRestart() {
        running(APP[0]);
        ActivityController<RestartApp> controller = start(APP);
        nextStarted();
        // Turning the screen on while the relaunch is pending finishes the activity, and no start
        // follows even 20 s later.
        power.turnScreenOn(true);
        idle(0);
        assertTrue(controller.get().isFinishing());
        idle(20);
        assertNull(nextStarted());
    }

    @Test
    public void missingOrMalformedAppInfoFinishesAtOnce() {
        // A null array and a one-element array both end the activity at once; both runs share one
        // started-intent queue, so one null check covers them.
        assertTrue(start(null).get().isFinishing());
        assertTrue(start(new String[] {APP[0]}).get().isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void appNotRunningStartsNothingAndClosesLater() {
        // The target package is not in the process list, so nothing starts, and the activity still
        // closes at exactly 15 s.
        running("com.example.other");
        ActivityController<RestartApp> controller = start(APP);
        idle(14);
        assertFalse(controller.get().isFinishing());
        idle(1);
        assertTrue(controller.get().isFinishing());
        assertNull(nextStarted());
    }
}
