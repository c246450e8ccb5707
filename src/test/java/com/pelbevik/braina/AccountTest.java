/*
 * Checks the account flows against the StandIns services. A sign-in must store its credential only
 * in encrypted form yet read back correctly. A refused or incomplete sign-in must store nothing.
 * The check App runs at start must accept a known token and wipe an unknown one. Logging out must
 * work from both the chat and connect menus once confirmed.
 */
package com.pelbevik.braina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.pelbevik.braina.util.CryptoUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Jobs 2, 3 and 4: sign in, the credential check at start, log out. */
public class AccountTest extends AppTestBase {
    @Test
    public void signInStoresTheCredentialEncrypted() throws Exception {
        startMain();
        signIn("bob", "secret1");
        String stored = PreferenceStore.getPrefs().getString("kc", null);
        assertNotNull(stored);
        // The decrypted credential starts with the user name, so finding "bob" in the stored value
        // would mean plain text was stored.
        assertFalse("stored encrypted", stored.contains("bob"));
        assertTrue(App.hasCredentials());
        String credential = App.loadCredentials();
        assertTrue(credential.startsWith("bob:"));
        assertEquals("bob", App.userName);
        // The login payload is the decrypted credential joined to the device id with "#".
        assertEquals(credential + "#" + App.getDeviceUuid(), App.buildLoginPayload());
    }

    @Test
    public void refusedOrEmptySignInStoresNothing() throws Exception {
        startMain();
        signIn("bob", "wrong");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sign in failed"));
        // An empty user name is rejected before any request, so the toast is the local prompt.
        signIn("", "secret1");
        assertEquals("Please enter user name and password.", ShadowToast.getTextOfLatestToast());
        assertFalse(App.hasCredentials());
    }

    @Test
    public void credentialCheckAtStart() throws Exception {
        startMain();
        signIn("bob", "secret1");
        App app = (App) RuntimeEnvironment.getApplication();
        // Running onCreate again repeats the start-up check with the credential now stored; join
        // waits up to ten seconds for its thread.
        app.onCreate();
        app.loginThread.join(10000);
        assertTrue(App.loggedIn);

        // a token the service does not know is refused and wiped
        String iv = PreferenceStore.getPrefs().getString("mba", null);
        String[] bytes = iv.substring(1, iv.length() - 1).split(", ");
        byte[] ivBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            ivBytes[i] = Byte.parseByte(bytes[i]);
        // Encrypts a reply with an unknown token under the same key and IV, so it decrypts fine
        // and only the service's answer can reject it.
        String unknown = CryptoUtil.encrypt("AES/CBC/PKCS5Padding", "lsuccess:bob:0000", CryptoUtil.deriveKey("secret1"), ivBytes);
        PreferenceStore.getPrefs().edit().putString("kc", unknown).commit();
        app.onCreate();
        app.loginThread.join(10000);
        assertFalse(App.loggedIn);
        assertFalse(App.hasCredentials());
    }

    @Test
    public void logoutFromBothMenusAfterConfirmation() throws Exception {
        MainActivity main = startMain();
        signIn("bob", "secret1");
        clickMenu(main, R.id.action_logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation message includes AccountInfo's summary, which shows the sign-in reached
        // it.
        assertTrue(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Account: bob"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(App.hasCredentials());
        // Confirming logout on the chat screen opens the connect screen.
        assertEquals(ConnectActivity.class.getName(), startedActivities().get(0));

        signIn("bob", "secret1");
        ConnectActivity connect = connectScreen();
        clickMenu(connect, R.id.action_logout);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(App.hasCredentials());
        // The encrypted credential itself is gone from the preferences, not only reported absent.
        assertNull(PreferenceStore.getPrefs().getString("kc", null));
    }
}
