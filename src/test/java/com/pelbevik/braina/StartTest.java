/*
 * Builds the launcher chat screen from nothing and checks its action bar and core views. It then
 * checks that the screen finishes, starting itself again in the stored theme and then the connect
 * screen. The connect screen, built with no signed-in user, finishes at once and starts the login
 * screen.
 */
package com.pelbevik.braina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelbevik.braina.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Job 1: the launcher shows the chat screen, restarts once in the stored theme, then asks for a PC and a sign-in. */
public class StartTest extends AppTestBase {
    @Test
    public void launcherShowsChatThenConnectAndSignIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.getSupportActionBar());
        for (int id : new int[]{R.id.record_list, R.id.mic, R.id.msg, R.id.send})
            assertNotNull(main.findViewById(id));
        assertTrue("restarts in the stored theme", main.isFinishing());
        List<String> started = startedActivities();
        assertEquals(MainActivity.class.getName(), started.get(0));
        assertEquals(ConnectActivity.class.getName(), started.get(1));

        // No sign-in happens in this test, so the connect screen hands over to LoginActivity.
        Activity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertTrue(connect.isFinishing());
        assertEquals(LoginActivity.class.getName(), startedActivities().get(0));
    }
}
