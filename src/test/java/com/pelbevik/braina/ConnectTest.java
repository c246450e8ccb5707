/*
 * Drives the connect screen through Robolectric after a sign-in made with the AppTestBase helpers.
 * It checks the device list shown for a user and the connect button on each row, the checks on a
 * typed IP and the failures that can follow, and the switch to AI chat. Each test starts the chat
 * screen first and then opens the connect screen. Results are read from views, toasts, dialogs,
 * the shared PreferenceStore and the message strings passed to received.
 */
package com.pelbevik.braina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 6 and 7: the online PC list, connecting to a PC by IP, switching to AI chat. */
public class ConnectTest extends AppTestBase {
    /**
     * Signs in with the given credentials and returns the connect screen that opens after it. The
     * tests use bob, whose list holds two PCs, and carol, whose list is empty.
     */
    private ConnectActivity openConnect(String user, String password) throws InterruptedException {
        signIn(user, password);
        return connectScreen();
    }

    @Test
    public void onlinePcRowConnectsAndTheChatSaysSo() throws Exception {
        MainActivity main = startMain();
        ConnectActivity connect = openConnect("bob", "secret1");
        assertEquals("Your Online PC Devices:", ((TextView) connect.findViewById(R.id.txtOD)).getText().toString());
        RecyclerView list = connect.findViewById(R.id.rvDevices);
        // bob's list has exactly two rows, the Office desktop and then the Laptop.
        assertEquals(2, list.getAdapter().getItemCount());
        View office = row(list, 0);
        View laptop = row(list, 1);
        // Row labels are numbered from 1 and add the device type in brackets.
        assertEquals("1) Office (Desktop)", ((TextView) office.findViewById(R.id.device_name)).getText().toString());
        assertEquals("2) Laptop (Laptop)", ((TextView) laptop.findViewById(R.id.device_name)).getText().toString());
        // An offline PC's button is relabelled Offline and disabled, so only the online row can be
        // tapped.
        Button offline = laptop.findViewById(R.id.connect_viawifi_button);
        assertEquals("Offline", offline.getText().toString());
        assertFalse(offline.isEnabled());
        Button online = office.findViewById(R.id.connect_viawifi_button);
        assertEquals("Connect\nvia\nWLAN/WiFi", online.getText().toString());
        assertTrue(online.isEnabled());

        // Tapping an online row connects and closes the connect screen, so isFinishing is the
        // signal to wait for before the sent messages are checked.
        online.performClick();
        waitFor("connection", connect::isFinishing);
        received("pc:chkconmbapp");
        received("web:reports.vendor.example/band.php");
        SharedPreferences prefs = PreferenceStore.getPrefs();
        assertEquals("127.0.0.1", prefs.getString("ip", null));
        assertFalse(prefs.getBoolean("isp", true));
        assertEquals(0, prefs.getInt("cmode", -1));
        assertTrue(prefs.getStringSet("ip_list", null).contains("127.0.0.1"));
        // The chat screen reports the connection as its last line, quoting the address and naming
        // the WLAN/WiFi route.
        waitFor("status line", () -> lastChatLine(main).equals("Connected to \"127.0.0.1\" via WLAN/WiFi."));
    }

    @Test
    public void noPcsFoundAndRefreshSearchesAgain() throws Exception {
        startMain();
        ConnectActivity connect = openConnect("carol", "secret2");
        // carol has no PCs, so the header says none were found, the list request carries idu=carol
        // and the Refresh button is shown.
        assertEquals("No Online PC Devices found!", ((TextView) connect.findViewById(R.id.txtOD)).getText().toString());
        received("web:devices.vendor.example/getlst.php {idu=carol}");
        Button refresh = connect.findViewById(R.id.btnRefreshList);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        // Refresh sends the same list request for carol again, and the test then waits for the
        // button to be visible after that repeated search.
        refresh.performClick();
        received("web:devices.vendor.example/getlst.php {idu=carol}");
        waitFor("search again", () -> refresh.getVisibility() == View.VISIBLE);
    }

    @Test
    public void connectErrors() throws Exception {
        startMain();
        ConnectActivity connect = openConnect("bob", "secret1");
        TextView ip = connect.findViewById(R.id.ip_text);
        View button = connect.findViewById(R.id.btnSignIn);
        TextView info = connect.findViewById(R.id.txtV);

        // The IP field is checked before any connection is tried. An empty field gives one toast,
        // and text not in dotted form, such as localhost, gives the format toast.
        button.performClick();
        assertEquals("Please enter IP address.", ShadowToast.getTextOfLatestToast());
        ip.setText("localhost");
        button.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please enter IP address in this format"));

        ip.setText("127.0.0.2");
        button.performClick();
        waitFor("error", () -> info.getText().toString().startsWith("Unable to connect! Error Code:4"));

        StandIns.setPcName(null);
        ip.setText("127.0.0.1");
        button.performClick();
        waitFor("old version dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Old Version on PC!", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertFalse(connect.isFinishing());
        assertFalse(PreferenceStore.getPrefs().contains("ip"));
    }

    @Test
    public void switchToAiChatOpensItsStorePage() throws Exception {
        startMain();
        ConnectActivity connect = openConnect("bob", "secret1");
        // The AI chat button sets both the stored cmode and App.status to 2, and opens the AI chat
        // app's store page with an ACTION_VIEW intent.
        connect.findViewById(R.id.btn_CtoAI).performClick();
        assertEquals(2, PreferenceStore.getPrefs().getInt("cmode", -1));
        assertEquals(2, App.status);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.pelbevik.braina_ai_chat_command", store.getDataString());
    }
}
