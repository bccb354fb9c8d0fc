/*
 * Checks that the first MainActivity start in a process deletes picks left in the cache's picked
 * folder, polling since deletion runs off the main thread, and that a later recreation leaves new
 * picks alone.
 */
package kr.co.quasario.field;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** In a class of its own: surefire gives it a JVM of its own, so its start is the first of the process. */
@RunWith(RobolectricTestRunner.class)
public class PickedCleanupTest {
    @Test
    public void firstStartOfProcessDeletesLeftPicksAndRecreationDoesNot() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
        File left = new File(picked, "1-0/photo.jpg");
        // Both must succeed, so the folder must not exist yet.
        assertTrue(left.getParentFile().mkdirs() && left.createNewFile());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 500 && picked.exists(); i++) Thread.sleep(10);
        assertFalse(picked.exists());

        assertTrue(left.getParentFile().mkdirs() && left.createNewFile());
        controller.recreate();
        // A fixed wait gives any deletion time to happen before checking it did not.
        Thread.sleep(200);
        assertTrue(left.exists());
    }
}
