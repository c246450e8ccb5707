package com.pelbevik.braina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelbevik.braina.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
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

        Activity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertTrue(connect.isFinishing());
        assertEquals(LoginActivity.class.getName(), startedActivities().get(0));
    }

    /** The app's own activities started since the last call, in order (Robolectric hands the newest first). */
    static List<String> startedActivities() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (intent.getComponent() != null)
                names.add(0, intent.getComponent().getClassName());
        return names;
    }
}
