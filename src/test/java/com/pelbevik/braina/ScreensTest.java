/*
 * Checks the screens around the chat. It covers the settings screen loading and storing each
 * control through PreferenceStore, how those settings show after returning to chat, the help
 * sections, the about screen from both menus, and the chat screen's keep-awake and dim timers.
 * assertTheme ties a theme to the toolbar's gradient drawable and the status bar colour.
 * Robolectric's main looper is idled or advanced by hand wherever spinner callbacks, animations or
 * timers must run.
 */
package com.pelbevik.braina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;

/** Jobs 1 (themes), 16, 18, 19 and 20: themes, settings, help, about, screen timers. */
public class ScreensTest extends AppTestBase {
    /**
     * Compares the toolbar background's resource id with the gradient, and the status bar colour
     * with the theme's dark colour.
     */
    private static void assertTheme(MainActivity main, int gradient, int dark) {
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        assertEquals(gradient, shadowOf(toolbar.getBackground()).getCreatedFromResId());
        assertEquals(ContextCompat.getColor(main, dark), main.getWindow().getStatusBarColor());
    }

    @Test
    public void settingsLoadAndStoreEachControl() throws Exception {
        startMain();
        ActivityController<MainActivity> chat = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = chat.get();
        // The theme after start is red, which the theme spinner shows at position 1.
        assertTheme(main, R.drawable.gradiant_red, R.color.redThemeDark);
        // Values stored before the settings screen opens are the ones its controls load.
        PreferenceStore.getPrefs().edit().putBoolean("conv", false).putInt("msent", 30).putInt("langid", 5).commit();
        clickMenu(main, R.id.action_settings);
        assertTrue(startedActivities().contains(SettingActivity.class.getName()));
        // The chat screen is paused and stopped, as when another screen covers it, so that it can
        // be restarted later.
        chat.pause().stop();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        CompoundButton conv = settings.findViewById(R.id.conv_mode);
        assertFalse(conv.isChecked());
        conv.performClick();
        assertTrue(PreferenceStore.getPrefs().getBoolean("conv", false));

        SeekBar sense = settings.findViewById(R.id.mouse_sense);
        TextView senseText = settings.findViewById(R.id.sense_value);
        assertEquals(30, sense.getProgress());
        // The label shows progress plus one: 30 reads 31 and 50 reads 51, while msent stores the
        // raw progress.
        assertEquals("Mouse Sensitivity : 31", senseText.getText().toString());
        sense.setProgress(50);
        assertEquals(50, PreferenceStore.getPrefs().getInt("msent", 0));
        assertEquals("Mouse Sensitivity : 51", senseText.getText().toString());

        Spinner language = settings.findViewById(R.id.lang_spinner);
        assertEquals(5, language.getSelectedItemPosition());
        // A spinner selection reaches its listener only after the main looper idles, so each
        // stored value is read after idle().
        language.setSelection(12);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, PreferenceStore.getPrefs().getInt("langid", 0));

        Spinner theme = settings.findViewById(R.id.theme_spinner);
        assertEquals(1, theme.getSelectedItemPosition());
        // Theme position 0 is stored as current_theme 0, which later shows as the orange gradient.
        theme.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PreferenceStore.getPrefs().getInt("current_theme", 1));

        // The toolbar's home item closes the settings screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        // back on the chat screen: the language is the recognizer's, the theme restarts it
        main.onActivityResult(3, Activity.RESULT_OK, null);
        chat.restart().resume();
        assertTrue(main.isFinishing());
        MainActivity orange = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTheme(orange, R.drawable.gradiant_orange, R.color.orangeThemeDark);
        orange.findViewById(R.id.mic_container).performClick();
        assertEquals("en-AU", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test
    public void helpSectionsExpandAndCollapse() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        LinearLayout sections = help.findViewById(R.id.main_container);
        // Seven sections are built. The fourth, at index 3, is dictation mode, and its content
        // starts collapsed.
        assertEquals(7, sections.getChildCount());
        View dictation = sections.getChildAt(3);
        TextView header = dictation.findViewById(R.id.header_text);
        View content = dictation.findViewById(R.id.content_container);
        assertEquals("Dictation mode", header.getText().toString());
        assertTrue(((TextView) dictation.findViewById(R.id.content_text)).getText().toString().startsWith("Using dictation mode"));
        assertEquals(View.GONE, content.getVisibility());
        header.performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        // Collapsing animates, so the content is GONE only after two seconds of idling.
        header.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, content.getVisibility());
    }

    @Test
    public void aboutFromBothMenus() throws Exception {
        MainActivity main = startMain();
        clickMenu(main, R.id.action_about);
        // Each menu's About item starts AboutActivity as the first activity in the started list.
        assertEquals(AboutActivity.class.getName(), startedActivities().get(0));
        signIn("bob", "secret1");
        ConnectActivity connect = connectScreen();
        clickMenu(connect, R.id.action_about);
        assertEquals(AboutActivity.class.getName(), startedActivities().get(0));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Assistant Remote\nVersion 1.0", ((TextView) about.findViewById(R.id.about_text)).getText().toString());
    }

    @Test
    public void screenStaysOnFiveMinutesAndDimsAfterOne() {
        MainActivity main = startMain();
        // A user interaction sets FLAG_KEEP_SCREEN_ON and leaves no dimming.
        main.onUserInteraction();
        WindowManager.LayoutParams window = main.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0f, window.dimAmount, 0f);

        // After 61 seconds without interaction, brightness is 0 and the dim amount is 1, while the
        // screen is still kept on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        window = main.getWindow().getAttributes();
        assertEquals(0f, window.screenBrightness, 0f);
        assertEquals(1f, window.dimAmount, 0f);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Four more minutes, just past five minutes in all, clear FLAG_KEEP_SCREEN_ON.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Another interaction restores the system brightness, removes the dim and sets the keep-on
        // flag again.
        main.onUserInteraction();
        window = main.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.screenBrightness, 0f);
        assertEquals(0f, window.dimAmount, 0f);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
