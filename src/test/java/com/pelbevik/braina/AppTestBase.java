package com.pelbevik.braina;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbevik.braina.ui.login.LoginActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * Runs the app under Robolectric against the stand-ins in stubs/. App's static state lives as
 * long as the JVM, as on a phone between starts: each test begins as a fresh start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @Before
    public void freshStart() throws Exception {
        App.status = 0;
        App.pcAddress = "";
        App.serverHost = "";
        App.serverPort = "";
        App.serverName = "";
        App.userName = "";
        App.connected = false;
        App.socket = null;
        App.loggedIn = false;
        App.reconnectCount = 0;
        MainActivity.pendingResponse = "";
        Field theme = UiUtils.class.getDeclaredField("theme");
        theme.setAccessible(true);
        theme.setInt(null, 0);
        StandIns.setPro(false);
        StandIns.setVersion("1.31");
        StandIns.setPcName("Stand-in PC");
        StandIns.setAiDown(false);
        StandIns.clearReceived();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the AsyncTasks started so far have finished and their results are handled. */
    static void awaitBackgroundTasks() throws InterruptedException {
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        waitFor("background tasks", () -> done[0]);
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

    /** Runs the main looper until a stand-in has received a line that starts with prefix. */
    static void received(String prefix) throws InterruptedException {
        waitFor(prefix, () -> StandIns.take(prefix));
    }

    /** The chat screen as a user meets it: the launcher, after its restart in the stored theme. */
    static MainActivity startMain() {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        startedActivities();
        return main;
    }

    /** Signs in on the sign-in screen, as a new user does after the launcher. */
    static void signIn(String user, String password) throws InterruptedException {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        waitFor("sign-in", () -> login.isFinishing() || login.findViewById(R.id.login).isEnabled());
    }

    /** Row i of a list as its adapter binds it. */
    static View row(RecyclerView list, int i) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** The text of the chat's last line, as shown ("" before the first). */
    static String lastChatLine(MainActivity main) {
        RecyclerView chat = main.findViewById(R.id.record_list);
        if (chat.getAdapter().getItemCount() == 0)
            return "";
        return ((TextView) row(chat, chat.getAdapter().getItemCount() - 1).findViewById(R.id.txtMessage)).getText().toString();
    }

    /** The connect screen; with a stored credential, once its device search has answered. */
    static ConnectActivity connectScreen() throws InterruptedException {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        TextView status = connect.findViewById(R.id.txtOD);
        if (App.hasCredentials())
            waitFor("device search", () -> !status.getText().toString().startsWith("Searching"));
        return connect;
    }

    /** Taps a menu item of the screen's toolbar. */
    static void clickMenu(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().findItem(id);
        activity.onOptionsItemSelected(item);
    }
}
