package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenbevel.gesturelock.LockActivity;

import java.util.Collections;

import com.velvalia.app02shc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AESKeySetupTest {

    @Test
    public void okWaitsForFourTouchesThenStoresTheKeyWhereWhsReadsIt() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), AESKeySetup.class).putExtra("did", "GW-1");
        Activity a = Robolectric.buildActivity(AESKeySetup.class, in).setup().get();
        Button ok = (Button) a.findViewById(R.id.right_btn);
        View keyView = ((ViewGroup) ok.getParent().getParent()).getChildAt(1);
        assertTrue(keyView instanceof AESKeySetupView);

        for (int i = 0; i < 4; i++) {
            assertFalse(ok.isEnabled());
            keyView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30 + 50 * i, 200 - 40 * i, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok.isEnabled());
        ok.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String key = shadowOf(a).getResultIntent().getStringExtra("aeskey");
        assertEquals(16, key.length());
        SharedPreferences aes = a.getSharedPreferences("aes", Context.MODE_PRIVATE);
        assertEquals(key, aes.getString("aes_key", null));
        assertTrue(aes.contains("GW-1_saved"));
        assertFalse(aes.getBoolean("GW-1_saved", true));
    }

    @Test
    public void returnFromTheBackgroundShowsTheLockOnlyWithPinlockOnAndAPatternSaved() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("gateway", Context.MODE_PRIVATE).edit().putString("pinlock_enable", "yes").commit();
        assertEquals(null, backAndForth());   // no pattern yet
        ctx.getSharedPreferences("gestrue_lock", Context.MODE_PRIVATE).edit().putString("lock_key", "048").commit();
        assertEquals(LockActivity.class.getName(), backAndForth().getComponent().getClassName());
    }

    // AESKeySetup goes to the background and comes back; returns the activity it then starts
    private static Intent backAndForth() {
        ActivityController<AESKeySetup> c = Robolectric.buildActivity(AESKeySetup.class).setup();
        ActivityManager am = (ActivityManager) c.get().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        c.pause().stop().restart().start().resume();
        return shadowOf(c.get()).getNextStartedActivity();
    }
}
