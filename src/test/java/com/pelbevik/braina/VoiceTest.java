/*
 * Drives the chat screen's voice features through Robolectric's speech recognizer and
 * text-to-speech shadows and the pocketsphinx Hypothesis class. chat() signs in, stores the PC
 * address and one boolean setting, builds the chat screen and reports the speech engine ready.
 * hear() plays recognizer callbacks, and listening() reads whether the voice panel is shown. The
 * tests cover spoken commands, recognizer errors and silence, the stored voice-output switch,
 * listening again after a spoken reply, and the wake word detector, which is read from
 * MainActivity's private wakeWord field.
 */
package com.pelbevik.braina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import edu.cmu.pocketsphinx.Hypothesis;

/** Jobs 10, 11, 14 and 15: voice input, voice output, conversation mode, the wake word. */
public class VoiceTest extends AppTestBase {
    /** The chat screen of a signed-in user connected to the PC stand-in, with these settings stored. */
    private MainActivity chat(String setting, boolean on) throws InterruptedException {
        startMain();
        signIn("bob", "secret1");
        PreferenceStore.getPrefs().edit().putString("ip", "127.0.0.1").putBoolean(setting, on).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The result is discarded, so the call is made only for its effect on the list of started
        // activities.
        startedActivities();
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        return main;
    }

    /**
     * Always returns the most recently created recognizer, so it tracks whichever chat screen was
     * built last.
     */
    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static boolean listening(MainActivity main) {
        return main.findViewById(R.id.voice_layout).getVisibility() == View.VISIBLE;
    }

    /**
     * Reports end of speech first, then a single recognition result holding text.
     */
    private static void hear(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        recognizer().triggerOnEndOfSpeech();
        recognizer().triggerOnResults(results);
    }

    private static ShadowTextToSpeech tts() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void spokenCommandGoesToThePc() throws Exception {
        MainActivity main = chat("conv", false);
        // The microphone opens the voice panel with a Listening.... prompt. A result closes the
        // panel and sends the text with the ap: prefix.
        main.findViewById(R.id.mic_container).performClick();
        assertTrue(listening(main));
        assertEquals("Listening....", ((TextView) main.findViewById(R.id.voice_input)).getText().toString());
        hear("open notepad");
        assertFalse(listening(main));
        received("pc:ap:open notepad");
        waitFor("reply", () -> lastChatLine(main).equals("open notepad"));
    }

    @Test
    public void recognizerErrorsSilenceAndCancel() throws Exception {
        MainActivity main = chat("conv", false);
        TextView voiceText = main.findViewById(R.id.voice_input);
        main.findViewById(R.id.mic_container).performClick();
        int[] errors = {SpeechRecognizer.ERROR_AUDIO, SpeechRecognizer.ERROR_CLIENT, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS,
                SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_SERVER};
        // For each listed error code, the voice panel shows the text that getErrorMessage returns
        // for that code.
        for (int error : errors) {
            recognizer().triggerOnError(error);
            assertEquals(MainActivity.getErrorMessage(error), voiceText.getText().toString());
        }
        assertEquals("Network error. Please check Internet connection.", MainActivity.getErrorMessage(SpeechRecognizer.ERROR_NETWORK));

        // End of speech with no result closes the panel after a wait and shows the didn't-get-that
        // toast.
        recognizer().triggerOnEndOfSpeech();
        waitFor("silence", () -> !listening(main));
        assertEquals("Sorry, I didn't get that.", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.mic_container).performClick();
        // Cancel closes the panel without waiting.
        main.findViewById(R.id.cancel).performClick();
        assertFalse(listening(main));
    }

    @Test
    public void voiceOutputOffIsKeptAndSilencesReplies() throws Exception {
        MainActivity main = chat("conv", false);
        ImageView volume = main.findViewById(R.id.volume);
        // The volume switch swaps its icon and stores von false. A new chat screen reads this
        // back, and its reply then produces no spoken text.
        volume.performClick();
        assertEquals(R.drawable.volume_off, shadowOf(volume.getDrawable()).getCreatedFromResId());
        assertFalse(PreferenceStore.getPrefs().getBoolean("von", true));

        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView restartedVolume = restarted.findViewById(R.id.volume);
        assertEquals(R.drawable.volume_off, shadowOf(restartedVolume.getDrawable()).getCreatedFromResId());
        ((EditText) restarted.findViewById(R.id.msg)).setText("quiet please");
        restarted.findViewById(R.id.send).performClick();
        waitFor("reply", () -> lastChatLine(restarted).equals("quiet please"));
        assertNull(tts().getLastSpokenText());

        // Tapping again restores the on icon and stores von true.
        restartedVolume.performClick();
        assertEquals(R.drawable.volume_on, shadowOf(restartedVolume.getDrawable()).getCreatedFromResId());
        assertTrue(PreferenceStore.getPrefs().getBoolean("von", false));
    }

    /**
     * Sends hello and waits for the reply to be spoken. It then reports that utterance done with
     * the chat screen's hash code as its id, and idles so the completion is handled.
     */
    private static void replySpokenAndDone(MainActivity main) throws InterruptedException {
        ((EditText) main.findViewById(R.id.msg)).setText("hello");
        main.findViewById(R.id.send).performClick();
        waitFor("spoken reply", () -> "hello".equals(tts().getLastSpokenText()));
        tts().getUtteranceProgressListener().onDone(String.valueOf(main.hashCode()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void conversationModeListensAgainAfterAReply() throws Exception {
        MainActivity main = chat("conv", true);
        // With conv on, the finished utterance reopens the voice panel.
        replySpokenAndDone(main);
        assertTrue(listening(main));
    }

    @Test
    public void withoutConversationModeNoListeningAfterAReply() throws Exception {
        MainActivity main = chat("conv", false);
        replySpokenAndDone(main);
        assertFalse(listening(main));
    }

    /**
     * Reads MainActivity's private wakeWord field by reflection. A settings toggle can replace the
     * detector, so the last test reads the field again after toggling.
     */
    private static WakeWordDetector detector(MainActivity main) throws Exception {
        Field field = MainActivity.class.getDeclaredField("wakeWord");
        field.setAccessible(true);
        return (WakeWordDetector) field.get(main);
    }

    @Test
    public void wakeWordStartsListening() throws Exception {
        MainActivity main = chat("wword", true);
        WakeWordDetector wakeWord = detector(main);
        // The detector starts in the background, so the test waits for its listening flag.
        waitFor("wake word detector", () -> wakeWord.listening);
        // A partial result without the wake phrase leaves the panel closed, and OK BRAINA then
        // opens it.
        wakeWord.onPartialResult(new Hypothesis("HEY THERE"));
        assertFalse(listening(main));
        wakeWord.onPartialResult(new Hypothesis("OK BRAINA"));
        assertTrue(listening(main));
    }

    @Test
    public void settingsSwitchTurnsTheWakeWordOnAndOff() throws Exception {
        MainActivity main = chat("wword", false);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView hotword = settings.findViewById(R.id.hotword);
        // Tapping the hotword switch stores wword true and starts a detector in the chat screen.
        hotword.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(PreferenceStore.getPrefs().getBoolean("wword", false));
        WakeWordDetector wakeWord = detector(main);
        waitFor("wake word detector", () -> wakeWord != null && wakeWord.listening);

        // Tapping again stores false and stops the detector, clearing both listening and active.
        hotword.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(PreferenceStore.getPrefs().getBoolean("wword", true));
        assertFalse(wakeWord.listening);
        assertFalse(wakeWord.active);

        // On and straight off again: the detector's setup ends after its shutdown
        hotword.performClick();
        hotword.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The detector is read again after the quick on-off toggle, and background tasks are
        // waited out before the test checks that it is not listening.
        WakeWordDetector quick = detector(main);
        awaitBackgroundTasks();
        assertFalse(quick.listening);
    }
}
