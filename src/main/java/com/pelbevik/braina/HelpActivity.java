/*
 * Shows a help screen made of collapsible sections. onCreate applies the theme and sets up the
 * toolbar with an up arrow, then calls addHelpItems, which inflates one help_item view per entry
 * of sectionTitles into main_container. Each view's header shows its title and expands or
 * collapses the content area with an animation. That content is the same-index entry of
 * sectionBodies, rendered from HTML with tappable links. The section texts are instance fields
 * filled in before onCreate runs, and the up arrow is routed to the back action.
 */
package com.pelbevik.braina;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class HelpActivity extends AppCompatActivity {

    /**
     * The toolbar, its action bar and the section container are all assigned in onCreate.
     * addHelpItems reads container, so it can only run after that assignment.
     */
    private Toolbar toolbar;
    private ActionBar actionBar;
    private LinearLayout container;

    /**
     * Titles are matched to sectionBodies by index, so both arrays must list sections in the same
     * order. For example, index 0 pairs Introduction with introHtml and index 6 pairs Errors &
     * Troubleshooting with troubleshootingHtml.
     */
    private String []sectionTitles = new String []{"Introduction","How to connect app with PC over WiFi?","How to give commands?","Dictation mode","Remote mouse control mode","Connect to PC vs Connect to Braina AI Chat","Errors & Troubleshooting"};

    /**
     * Meant to run once per onCreate. A second call would append another full set of sections,
     * since nothing clears container first.
     */
    private void addHelpItems(){
        // The loop is bounded by sectionTitles alone, so a sectionBodies array shorter than the
        // titles throws ArrayIndexOutOfBoundsException below. Extra bodies are simply never
        // shown.
        for(int i=0;i<sectionTitles.length;i++){
            // With a null root, layout attributes on help_item's root element are not applied at
            // inflation. The view gets container's default LayoutParams when addView runs instead.
            View view=LayoutInflater.from(HelpActivity.this).inflate(R.layout.help_item,null,false);
            TextView header=(TextView)view.findViewById(R.id.header_text);
            header.setText(sectionTitles[i]);
            // Each iteration captures its own contentContainer, so a header toggles only the
            // section inflated with it.
            final LinearLayout contentContainer=(LinearLayout)view.findViewById(R.id.content_container);
            // Tapping the header expands or collapses its section
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only VISIBLE counts as expanded; INVISIBLE and GONE both lead to showing. A
                    // section therefore starts out collapsed or expanded according to the
                    // visibility given in help_item.
                    if(contentContainer.getVisibility()==View.VISIBLE){
                        UiUtils.hideWithAnimation(contentContainer,true);
                    }else{
                        UiUtils.showWithAnimation(contentContainer);
                    }
                }
            });
            TextView contentText=(TextView)view.findViewById(R.id.content_text);
            // Without a LinkMovementMethod, the anchors produced by Html.fromHtml would be drawn
            // as links, but tapping them would do nothing.
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
            // Html.fromHtml turns the markup into styled text, with tags such as p, b, br and font
            // color becoming spans or line breaks.
            contentText.setText(Html.fromHtml(sectionBodies[i]));
            container.addView(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so whatever theme it applies is already in place when
        // activity_help is inflated.
        UiUtils.applyTheme(this);
        setContentView(R.layout.activity_help);
        toolbar=(Toolbar)findViewById(R.id.main_toolbar);
        // setSupportActionBar has to come first: before a toolbar is installed,
        // getSupportActionBar can return null and setTitle would throw NullPointerException.
        setSupportActionBar(toolbar);
        actionBar=getSupportActionBar();
        actionBar.setTitle("Help");
        App.setMode(HelpActivity.this,"Connect");
        // Shows the up arrow, whose press arrives in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        new PreferenceStore(HelpActivity.this);
        // Must be assigned before addHelpItems, which adds every inflated section to this
        // container.
        container=(LinearLayout)findViewById(R.id.main_container);
        addHelpItems();
    }

    /**
     * Body of section 0. Every body is HTML for Html.fromHtml, so attribute quotes are escaped and
     * paragraph breaks come from tags rather than from spacing in the string.
     */
    private String introHtml =
            "<p>Braina (Brain Artificial) is an intelligent and cognitive personal assistant software that has amazing natural language understanding capabilities. " +
            "Braina for Android is an app designed to work as an external wireless speech recognition or input program for Braina installed on PC over a WiFi network. " +
            "Please note that this app is a companion app for Braina installed on your Windows computer and cannot work as a stand-alone independent software. " +
            "You can download Braina for PC from this link: <a href=\"https://www.assistant-vendor.example/assistant/\">https://www.assistant-vendor.example/assistant/</a></p>" +
            "<p>To use Braina's standalone chatbot Android app, please install <a href=\"https://ai-chat.example/chat/\">Braina AI Chat</a> app.</p>";



    /**
     * Body of section 1. The red Note label relies on the font color tag, which Html.fromHtml
     * turns into a colour span.
     */
    private String wifiConnectionHtml="Follow the steps given below to connect this app with Braina installed on your PC over WLAN/WiFi:" +
            "<p>1) Ensure that your PC and android device are connected to the same WiFi network. You can also use WiFi hotspot facility to connect devices. Also make sure that Braina is running on your PC.</p> " +
            "<p>2) Now in order to connect, you will need IP address of your PC on the WiFi network. To get the IP, goto Tools menu -> Settings -> Speech Recognition from Braina on PC. " +
            "From the \"Speech Option\" dropdown select \"Use Braina for Android App\". " +
            "<p>3) You will see a list of IP addresses. In the Android app, tap on \"Change IP Address\" icon (besides the mouse icon). Now enter the first IP address on the list and click connect. " +
            "If you get an error, try entering the remaining IP addresses in the list one by one till you get connected.</p> " +
            "<p><font color=\"red\">Note:</font> If there are firewalls in your network, the app might not connect successfully with Braina on your computer.</p>" +
            "<p>Read Frequently Asked Questions: <a href=\"https://www.assistant-vendor.example/assistant/android/faq.html\">https://www.assistant-vendor.example/assistant/android/faq.html</a></p> " +
            "<p><b>Tip:</b> If you have the latest version of Braina on PC, and if the PC is connected to the Internet, you will see your PC device listed under \"Your online PC Devices\". " +
            "Simply tap on the \"Connect via WLAN/WiFi\" button besides your listed PC device to connect automatically without having to follow steps mentioned above.</p>";



    private String voiceCommandHtml="Tap the button with the microphone symbol and speak a command when the microphone symbol turns red. " +
            "Braina will automatically detect end of your speech. Alternatively, you may also type the command and tap the send button.</p>" +
            "<p><font color=\"red\">Note:</font> Your android device should have access to the Internet in order to get accurate speech recognition results. " +
            "Offline speech recognition may not be accurate and may not work for all languages.</p>" +
            "<p>To mute Braina's voice, use the button with a speaker symbol which is on the bottom left side.</p>";

    /**
     * Body of section 3. The command list uses br tags so each command sits on its own line in the
     * TextView.
     */
    private String dictationHtml="Using dictation mode you can directly dictate in third party applications such as Microsoft Word, Notepad etc. on your PC by speaking in your Android device. " +
            "You can switch to dictation mode by tapping the \"D\" icon on the action bar. " +
            "In this mode you can also speak some predefined commands to control various operations. " +
            "For example, while giving a powerpoint presentation you can use \"next\" and \"previous\" commands to navigate through slides.</p>" +
            "<p>To activate dictation mode tap on the microphone button and say \"Dictation mode on\". " +
            "Various dictation mode commands are as follows:</p>" +
            "<b>Next</b> - Navigate to next item<br/>" +
            "<b>Previous</b> - Navigate to previous item<br/>" +
            "<b>Delete that</b> - Deletes last dictated sentence/word<br/>" +
            "<b>Space</b> - Inserts space<br>" +
            "<b>Tab</b> - Inserts Tab<br/>" +
            "<b>Backspace</b> - Removes previous character<br/>" +
            "<b>Show window</b> - Activate Braina's window<br>" +
            "<b>New line</b> - Enter (Inserts a new line)" +
            "<p>Note: These command should be spoken independently (not with the phrase to be dictated). To know about all dictation commands, please visit: <a href=\"https://www.assistant-vendor.example/assistant/dictation-software.html#dictation_commands\">dictation commands</a>";

    private String remoteMouseHtml="You can enter in remote mouse control mode by tapping on the mouse icon on the action bar. " +
            "You can slide finger on your phone's screen to make the PC/Laptop mouse cursor make movement. " +
            "Tap on the touchpad area to click. Tap twice rapidly to double click. " +
            "Special buttons for Left click and Right click are also provided below the mouse touchpad area.</p> " +
            "<p>To use remote keyboard, press the keyboard button.</p>" +
            "<p>You may adjust the mouse cursor speed or sensitivity through the Settings menu.";

    private String connectionModesHtml="" +
            "<p>When you connect by tapping \"Connect via WLAN/WiFi\" button or by entering your local IP address of PC, your Android device connects with the PC running Braina directly over wireless local network. " +
            "This means you can remote control PC wirelessly within the WiFi range. When you connect to Braina AI Chat, your device connects over Internet to our Advanced AI Engine server directly without the need of your PC.</p>" +
            "<p>If you want to execute commands on your PC over Wifi connection or hotspot, use \"Connect via WLAN/WiFi\" option otherwise to chat with Braina Advanced AI system use \"Connect to Braina AI Chat\" option." +
            " Please note that there is limited free quota for Braina AI Chat. Request quota can be purchased from <a href=\"https://account-portal.example/shop/\">https://account-portal.example/shop/</a>. " +
            "Remaining quota can be checked here: <a href=\"https://account-portal.example/quotas/\">https://account-portal.example/quotas/</a></p>" +
            "<p>You must have latest version of Braina on PC to connect via to Braina AI Chat.</p></p>";

    /**
     * Body of section 6. Each message is a bold heading followed by a paragraph explaining it.
     */
    private String troubleshootingHtml="<p><b>No online PC devices found!</b><p><p>This message is displayed, when none of your PC devices can be found. Make sure that Braina is running on PC and PC is connected to the Internet. Try connecting again by tapping the green refresh button besides the error.</p>" +
            "<p><b>Searching for online devices...</b><p><p>This message is displayed when the app is searching for online PC devices. Generally it does not take more than 5 seconds to search for devices. If this message is displayed for long period then there may be some issue and you may need to restart your app to search for PC devices again.</p>" +
            "<p><b>Processing for previous input is not complete yet</b><p><p>This error is displayed when Braina on PC has not completed processing of the previous command and you have given another command. Please make sure that " +
            "no dialogs are open in Braina's window on PC.</p>"+
            "<p><b>Current connection mode is via WiFi but Wifi/Hotspot is not connected!</b></p>" +
            "<p>This message is displayed when your Android device is not connected to a WiFi network. Avoid this message if you are going to connect via Internet.</p>" +
            "<p><b>Unable to search devices!</b></p><p>This message is displayed when there is some error while searching for online PC devices. Tap on the green refresh button on the right side of the error message to retry searching.</p> " +
            "<p>Read Frequently Asked Questions: <a href=\"https://www.assistant-vendor.example/assistant/android/faq.html\">https://www.assistant-vendor.example/assistant/android/faq.html</a></p>";

    /**
     * Instance fields initialise in textual order, so this array must stay below the seven HTML
     * strings. If it were placed above them, every entry would be captured as null.
     */
    private String sectionBodies[]=new String[]{introHtml,wifiConnectionHtml,voiceCommandHtml,dictationHtml,remoteMouseHtml,connectionModesHtml,troubleshootingHtml};

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored and true is always returned, so every menu item counts
        // as handled here.
        super.onOptionsItemSelected(item);
        if(item.getItemId()==android.R.id.home){
            // The up arrow acts like the system back button instead of starting a parent activity.
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Adds nothing beyond the superclass call; the sections are built once in onCreate, not on
        // each resume.
        super.onResume();
    }
}
