/*
 * Follows one relay session through App. connect() finds the relay host and port, logs in, asks
 * for the window list and fills the connect screen's device list; after that, a chat message goes
 * to a named PC through the relay. The test then checks that a second connect() closes the first
 * SSLSocket without a later extra login, and that logout() closes the current socket. App's static
 * serverHost, serverPort, status, serverName and socket hold the shared state that the test reads
 * and sets.
 */
package com.pelbevik.braina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import javax.net.ssl.SSLSocket;

import standin.StandIns;

/** Job 21: the relay connection. */
public class RelayTest extends AppTestBase {
    @Test
    public void connectLooksUpTheRelayThenLogsInAndServesIt() throws Exception {
        MainActivity main = startMain();
        signIn("bob", "secret1");
        ConnectActivity connect = connectScreen();
        RecyclerView devices = connect.findViewById(R.id.rvDevices);
        // The adapter is cleared so that the wait below can tell when the relay's two-row list has
        // been installed.
        devices.setAdapter(null);
        App app = (App) RuntimeEnvironment.getApplication();

        app.connect();
        // The lookup finishes in the background, so the test waits for serverHost before checking
        // port 8001.
        waitFor("relay address", () -> App.serverHost.equals(StandIns.RELAY_HOST));
        assertEquals("8001", App.serverPort);
        received("relay:" + App.buildLoginPayload());
        received("relay:activewinlist");
        waitFor("the relay's device list", () -> devices.getAdapter() != null && devices.getAdapter().getItemCount() == 2);
        received("relay:ok");

        // status 1 and serverName Office route the typed message to the relay as
        // sendto:Office:hello.
        App.status = 1;
        App.serverName = "Office";
        ((EditText) main.findViewById(R.id.msg)).setText("hello");
        main.findViewById(R.id.send).performClick();
        received("relay:sendto:Office:hello");
        waitFor("reply", () -> lastChatLine(main).equals("Office got: hello"));

        // A reconnect replaces the connection once; the old reader does not connect again.
        SSLSocket first = App.socket;
        app.connect();
        received("relay:" + App.buildLoginPayload());
        assertTrue(first.isClosed());
        // The six-second sleep and the main-looper idle give the first connection's reader time to
        // act before take shows that no further login was recorded.
        Thread.sleep(6000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(StandIns.take("relay:" + App.buildLoginPayload()));

        SSLSocket second = App.socket;
        App.logout();
        assertTrue(second.isClosed());
    }
}
