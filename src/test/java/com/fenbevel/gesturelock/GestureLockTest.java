/*
 * Tests the pattern lock on its own, without Host: the string form of a pattern, LockSetupActivity
 * saving a pattern once it is drawn the same way twice, and LockActivity accepting only that
 * pattern. Activities are built with Robolectric and driven by draw, which turns cell numbers into
 * touch events at the centres of the view's square grid.
 */
package com.fenbevel.gesturelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import com.velvalia.app02shc.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

    @Test
    public void patternStringsRoundTrip() {
        // Each digit is a cell numbered row * 3 + column, so 5 is row 1 column 2 and 8 is row 2
        // column 2.
        List<LockPatternView.Cell> p = LockPatternView.stringToPattern("0582");
        assertEquals(4, p.size());
        assertEquals(1, p.get(1).row);
        assertEquals(2, p.get(1).column);
        assertEquals(2, p.get(2).row);
        assertEquals("0582", LockPatternView.patternToString(p));
    }

    @Test
    public void setupSavesWhatTheLockAcceptsAndAWrongPatternIsRefused() {
        Activity setup = Robolectric.buildActivity(LockSetupActivity.class).setup().get();
        LockPatternView v = (LockPatternView) setup.findViewById(R.id.lock_pattern);
        draw(v, 0, 1, 2, 5);
        draw(v, 0, 1, 2, 4);                  // confirmation differs: starts over
        // After the reset the new pattern must be drawn twice; one drawing leaves the setup open.
        draw(v, 0, 4, 8);
        assertFalse(setup.isFinishing());
        draw(v, 0, 4, 8);
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        String saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("gestrue_lock", Context.MODE_PRIVATE).getString("lock_key", null);
        // The pattern is saved as its cell digits, so cells 0, 4 and 8 give 048.
        assertEquals("048", saved);

        Intent in = new Intent(RuntimeEnvironment.getApplication(), LockActivity.class)
                .putExtra("did", "GW-1").putExtra("pw", "secret");
        Activity lock = Robolectric.buildActivity(LockActivity.class, in).setup().get();
        v = (LockPatternView) lock.findViewById(R.id.lock_pattern);
        // A part of the saved pattern is refused, and the lock stays open.
        draw(v, 0, 4);
        assertFalse(lock.isFinishing());
        draw(v, 0, 4, 8);
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        // The DID and password given in the intent come back in the result.
        assertEquals("GW-1", shadowOf(lock).getResultIntent().getStringExtra("did"));
        assertEquals("secret", shadowOf(lock).getResultIntent().getStringExtra("pw"));

        // the lock shown on return from the background is not closed by back
        Activity plain = Robolectric.buildActivity(LockActivity.class).setup().get();
        plain.onBackPressed();
        assertFalse(plain.isFinishing());
        draw((LockPatternView) plain.findViewById(R.id.lock_pattern), 0, 4, 8);
        assertTrue(plain.isFinishing());
        // Opened without extras, the lock still finishes on the right pattern, but the result
        // carries no DID.
        assertNull(shadowOf(plain).getResultIntent().getStringExtra("did"));
    }

    // touches the centres of the given cells (row * 3 + column) in one stroke
    private static void draw(LockPatternView v, int... cells) {
        // The cell size comes from the shorter side, and the grid is centred by half of what is
        // left on each axis. For a 300 by 400 view the size is 100 and y starts at 50, so cell 4
        // is touched at (150, 200).
        float size = Math.min(v.getWidth(), v.getHeight()) / 3f;
        for (int i = 0; i < cells.length; i++) {
            float x = (v.getWidth() - 3 * size) / 2 + (cells[i] % 3 + 0.5f) * size;
            float y = (v.getHeight() - 3 * size) / 2 + (cells[i] / 3 + 0.5f) * size;
            // Only the first cell is a DOWN; the rest are MOVEs, so all the cells form one stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        // The stroke ends with an UP at 0,0, which closes the pattern.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
