/*
 * Exercises the remote mouse screen with made-up touch events on the pad and button views and with
 * text edits in its keyboard field. For each move, click, scroll, press and key it checks the me:
 * command the test expects. mouse() stores the PC address and a sensitivity of 19 before building
 * the screen. touch() builds each event and keeps the gesture's down time in a field between
 * calls. The timing of single and double clicks comes from idling the main looper for set
 * durations.
 */
package com.pelbevik.braina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandIns;

/** Job 17: the remote mouse. */
public class MouseTest extends AppTestBase {
    /**
     * Uptime of the last ACTION_DOWN. Later MOVE and UP events reuse it, so they carry the same
     * gesture start.
     */
    private long downTime;

    /**
     * Passing null stores no address, because putString with null removes the key.
     */
    private MouseActivity mouse(String ip) {
        startMain();
        PreferenceStore.getPrefs().edit().putString("ip", ip).putInt("msent", 19).commit();
        return Robolectric.buildActivity(MouseActivity.class).setup().get();
    }

    /**
     * Builds one MotionEvent with one pointer per y value, ids 0, 1 and so on, with x at 100 + 50
     * × index. For example, ys of 300, 300 gives two fingers at (100, 300) and (150, 300).
     */
    private void touch(View view, int action, float... ys) {
        if (action == MotionEvent.ACTION_DOWN)
            downTime = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 50 * i;
            coords[i].y = ys[i];
        }
        // The pointer count equals ys.length. Meta state, button state, device, edge flags, source
        // and flags are all 0, and both precisions are 1.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, ys.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void padButtonsAndKeyboard() throws Exception {
        MouseActivity mouse = mouse("127.0.0.1");
        received("pc:chkconmbapc");
        View pad = mouse.findViewById(R.id.flTouchPad);

        // A one-finger move from y 100 to 96 is expected as y:-8.0, twice the 4-pixel change, at
        // the stored sensitivity of 19.
        touch(pad, MotionEvent.ACTION_DOWN, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 96);
        received("pc:me:x:0.0,y:-8.0");
        touch(pad, MotionEvent.ACTION_UP, 96);
        // The single click is expected only after 400 ms of idling with no second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        received("pc:me:lc");

        // A second down within 100 ms of the first tap is expected to give a double click instead.
        touch(pad, MotionEvent.ACTION_DOWN, 100);
        touch(pad, MotionEvent.ACTION_UP, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(pad, MotionEvent.ACTION_DOWN, 100);
        received("pc:me:dc");
        touch(pad, MotionEvent.ACTION_UP, 100);

        // Two fingers at y 300 after a touch at 100 expect scroll 1, and moving both back to 100
        // expects -1.
        touch(pad, MotionEvent.ACTION_DOWN, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 300, 300);
        received("pc:me:sc:1");
        touch(pad, MotionEvent.ACTION_MOVE, 100, 100);
        received("pc:me:sc:-1");
        touch(pad, MotionEvent.ACTION_UP, 100);

        // Each button sends a down command on press and an up command on release, expected in the
        // order left down, left up, right down, right up.
        String[] buttons = {"pc:me:ld", "pc:me:lu", "pc:me:rd", "pc:me:ru"};
        int i = 0;
        for (int id : new int[]{R.id.flLeftButton, R.id.flRightButton}) {
            touch(mouse.findViewById(id), MotionEvent.ACTION_DOWN, 10);
            received(buttons[i++]);
            touch(mouse.findViewById(id), MotionEvent.ACTION_UP, 10);
            received(buttons[i++]);
        }
        // A press and release of the left button with no idling between them still sends both
        // commands, down first.
        touch(mouse.findViewById(R.id.flLeftButton), MotionEvent.ACTION_DOWN, 10);
        touch(mouse.findViewById(R.id.flLeftButton), MotionEvent.ACTION_UP, 10);
        received("pc:me:ld");
        received("pc:me:lu");

        // Inserting at index 1 assumes the field already holds at least one character. Typed text
        // goes as sk:, while a deletion and the tab, newline and space characters go as kc: with
        // codes 8, 9, 13 and 32.
        EditText keys = mouse.findViewById(R.id.etAdvancedText);
        keys.getText().insert(1, "hi");
        received("pc:me:sk:hi");
        keys.getText().delete(0, 1);
        received("pc:me:kc:8");
        String[][] special = {{"\t", "9"}, {"\n", "13"}, {" ", "32"}};
        for (String[] key : special) {
            keys.getText().insert(1, key[0]);
            received("pc:me:kc:" + key[1]);
        }
    }

    @Test
    public void oldPcAsksForAnUpdate() throws Exception {
        // With StandIns set to version 1.30, opening the mouse screen shows the Update Braina on
        // PC dialog.
        StandIns.setVersion("1.30");
        mouse("127.0.0.1");
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Braina on PC", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void withoutAPcOrOverTheInternet() throws Exception {
        // Without a stored address, the screen starts the connect screen.
        mouse(null);
        assertTrue(startedActivities().contains(ConnectActivity.class.getName()));

        // With App.status set to 1, a new mouse screen finishes at once, and its toast says the
        // mouse works only over WLAN/WiFi.
        App.status = 1;
        MouseActivity refused = Robolectric.buildActivity(MouseActivity.class).setup().get();
        assertTrue(refused.isFinishing());
        assertEquals("Remote Mouse feature is not available over Internet. Please connect via WLAN/WiFi", ShadowToast.getTextOfLatestToast());
    }
}
