/*
 * Checks that AESKeySetup, once it comes back from the background, starts LockActivity only when
 * the pin lock preference is yes and a pattern is stored. Both preferences are written straight
 * into SharedPreferences. Each round builds a fresh activity and runs it through pause, stop,
 * restart and resume, then returns the next activity it started.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.fenbevel.gesturelock.LockActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CheckPinlockActivityTest {

    @Test
    public void returnFromTheBackgroundShowsTheLockOnlyWithPinlockOnAndAPatternSaved() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("gateway", Context.MODE_PRIVATE).edit().putString("pinlock_enable", "yes").commit();
        // At this point only pinlock_enable is set, so the cycle must start nothing.
        assertEquals(null, backAndForth());   // no pattern yet
        ctx.getSharedPreferences("gestrue_lock", Context.MODE_PRIVATE).edit().putString("lock_key", "048").commit();
        // With lock_key now stored, the same cycle must start LockActivity; a null intent here
        // would throw before the assertion is reached.
        assertEquals(LockActivity.class.getName(), backAndForth().getComponent().getClassName());
    }

    // AESKeySetup goes to the background and comes back; returns the activity it then starts
    private static Intent backAndForth() {
        ActivityController<AESKeySetup> c = Robolectric.buildActivity(AESKeySetup.class).setup();
        ActivityManager am = (ActivityManager) c.get().getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow ActivityManager is given an empty list of running processes, so any
        // foreground check made through it finds no process of this app.
        shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        c.pause().stop().restart().resume();
        return shadowOf(c.get()).getNextStartedActivity();
    }
}
