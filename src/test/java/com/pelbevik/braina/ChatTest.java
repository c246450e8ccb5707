/*
 * Tests the chat screen against the StandIns PC and AI services. Each test starts from chat(),
 * which signs in, stores a chat mode and PC address, and builds a fresh MainActivity so it starts
 * in that state. The helpers type into the message box, then wait for the chat list to reach a
 * line count or for a service to receive a prefixed line, and read the last spoken text. The cases
 * cover the PC's echoed replies and their markers, an unreachable PC, the AI chat and its
 * failures, dictation gating and links in replies.
 */
package com.pelbevik.braina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Jobs 8, 9, 12 and 13: asking the PC and the AI chat, dictation, links in replies. */
public class ChatTest extends AppTestBase {
    /**
     * Kept so a test can drive the lifecycle of the screen that chat() built.
     */
    private ActivityController<MainActivity> controller;

    /** The chat screen of a signed-in user whose last session used this mode and PC. */
    private MainActivity chat(int mode, String ip) throws InterruptedException {
        startMain();
        signIn("bob", "secret1");
        // The mode and address must be committed before the activity is built, since it starts in
        // the state stored here.
        PreferenceStore.getPrefs().edit().putInt("cmode", mode).putString("ip", ip).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains the start log, so later checks see only activities started during the test
        // itself.
        startedActivities();
        return controller.get();
    }

    private static void type(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.msg)).setText(text);
        main.findViewById(R.id.send).performClick();
    }

    private static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Null when nothing has been spoken since the last clear, which replyMarkers relies on.
        return shadowOf(tts).getLastSpokenText();
    }

    private static void awaitReply(MainActivity main, int lines) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.record_list);
        // Counts every line, the user's own included: one question and its reply make 2.
        waitFor("reply", () -> list.getAdapter().getItemCount() == lines);
    }

    @Test
    public void askThePc() throws Exception {
        MainActivity main = chat(0, "127.0.0.1");
        type(main, "what time is it");
        // The PC receives the typed text after "pc:ap:", and the reply shown below echoes it back.
        received("pc:ap:what time is it");
        awaitReply(main, 2);
        assertEquals("what time is it", lastChatLine(main));
        assertEquals("what time is it", spoken());
        // Row 0 is the question and row 1 the reply, which carries the sender title.
        TextView sender = row(main.findViewById(R.id.record_list), 1).findViewById(R.id.title);
        assertEquals(View.VISIBLE, sender.getVisibility());
        assertEquals("Braina :", sender.getText().toString());
    }

    @Test
    public void replyMarkers() throws Exception {
        MainActivity main = chat(0, "127.0.0.1");
        // Text before <spck> is shown and the rest spoken with the <skip> part left out: this
        // reply shows "Shown" and speaks "Spoken part".
        type(main, "Shown<spck>Spoken <skip>not this </skip>part");
        awaitReply(main, 2);
        assertEquals("Shown", lastChatLine(main));
        assertEquals("Spoken part", spoken());

        type(main, "tst:Only a toast");
        waitFor("toast", () -> "Only a toast".equals(ShadowToast.getTextOfLatestToast()));
        // A "tst:" reply only toasts: the question is added but no reply line, so the count is 3
        // after the earlier 2.
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.record_list)).getAdapter().getItemCount());

        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        type(main, "Quiet<dontspeak>");
        // Five lines: the earlier three, this question and its reply, which <dontspeak> keeps
        // silent.
        awaitReply(main, 5);
        assertEquals("Quiet", lastChatLine(main));
        assertNull(spoken());
    }

    @Test
    public void unreachablePcWarnsThenOpensTheConnectScreen() throws Exception {
        // No StandIns PC answers at this address: the first message warns, and the second opens
        // the connect screen.
        MainActivity main = chat(0, "127.0.0.2");
        type(main, "hello");
        waitFor("warning", () -> "Error: Not connected!".equals(ShadowToast.getTextOfLatestToast()));
        type(main, "hello again");
        waitFor("connect screen", () -> startedActivities().contains(ConnectActivity.class.getName()));
    }

    @Test
    public void askTheAiChat() throws Exception {
        MainActivity main = chat(2, null);
        // Pausing and resuming in AI mode, with no PC address stored, must not send the user to
        // the connect screen.
        controller.pause().resume();
        assertFalse(startedActivities().contains(ConnectActivity.class.getName()));
        type(main, "tell me a joke");
        awaitReply(main, 2);
        assertEquals("You asked: tell me a joke", lastChatLine(main));
        assertEquals("You asked: tell me a joke", spoken());

        StandIns.setAiDown(true);
        type(main, "are you there");
        // With the AI down no reply arrives, so once background tasks are done the question is
        // still the last line.
        awaitBackgroundTasks();
        assertEquals("are you there", lastChatLine(main));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check fails before any request, so the toast is already shown
        // when type returns.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(main, "again");
        assertEquals("No Internet connection!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dictationNeedsThePcsProVersion() throws Exception {
        MainActivity main = chat(0, "127.0.0.1");
        clickMenu(main, R.id.d);
        assertEquals("Please upgrade to Pro version on PC to use Dictation feature.", ShadowToast.getTextOfLatestToast());

        StandIns.setPro(true);
        // Connects again after Pro is switched on; the screen built afterwards is the one expected
        // to allow dictation.
        ConnectActivity connect = connectScreen();
        ((TextView) connect.findViewById(R.id.ip_text)).setText("127.0.0.1");
        connect.findViewById(R.id.btnSignIn).performClick();
        waitFor("connection", connect::isFinishing);
        waitFor("status line", () -> lastChatLine(main).startsWith("Connected to"));
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenu(restarted, R.id.d);
        assertEquals("Dictation Mode On", ShadowToast.getTextOfLatestToast());
        type(restarted, "dear sir");
        // In dictation mode the typed text reaches the PC prefixed with "dct:".
        received("pc:ap:dct:dear sir");
        clickMenu(restarted, R.id.d);
        assertEquals("Dictation Mode Off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingALinkInAReplyOpensItOnThePc() throws Exception {
        MainActivity main = chat(0, "127.0.0.1");
        type(main, "See <a href=\"https://example.org/page\">the page</a>");
        awaitReply(main, 2);
        RecyclerView list = main.findViewById(R.id.record_list);
        TextView reply = row(list, 1).findViewById(R.id.txtMessage);
        ClickableSpan[] links = ((Spanned) reply.getText()).getSpans(0, reply.getText().length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // Clears what was received, so only the link's message can match below.
        StandIns.clearReceived();
        links[0].onClick(reply);
        // Tapping the link sends "opn:" plus its address, and the PC's answer appears as the last
        // chat line.
        received("pc:ap:opn:https://example.org/page");
        waitFor("the PC's answer", () -> lastChatLine(main).equals("Opening https://example.org/page"));
    }
}
