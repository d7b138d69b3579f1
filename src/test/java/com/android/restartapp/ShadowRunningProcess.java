/*
 * Stands in for Process.getUidForPid in givesUpWhenOldProcessStays.
 */
package com.android.restartapp;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/** Test shadow: answers Process.getUidForPid as if the old process were still there. */
@Implements(Process.class)
public class ShadowRunningProcess extends ShadowProcess {

    @Implementation
    protected static int getUidForPid(int pid) {
        // Same value for every pid, including the faked one.
        return 10123;
    }
}
