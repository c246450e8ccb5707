/*
 * Drives the main chat screen of a voice assistant client. Typed text, or speech recognized by the
 * platform SpeechRecognizer, becomes a query that sendQuery routes by App.status: status 0 goes to
 * a PC over a new socket, 1 to a relay server name over the shared App.socket, and 2 to an HTTPS
 * chat service. Replies are stored in the static pendingResponse and posted to resultHandler,
 * whose code 9 adds the reply to the RecyclerView and may speak it with TextToSpeech. When the
 * speech finishes in conversation mode, listening starts again. The wake-word detector is stopped
 * while the microphone or speaker is in use and restarted afterwards, and the screen-on and
 * dimming timers restart on every user interaction.
 */
package com.pelbevik.braina;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import com.pelbevik.braina.data.model.AccountInfo;
import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * Acts as its own RecognitionListener, so the speech callbacks below share the listening,
 * resultReceived and resultHandled flags with the UI click handlers.
 */
public class MainActivity extends AppCompatActivity implements RecognitionListener
{
    /**
     * Mirrors whether the text field holds only whitespace; the text watcher updates it and the
     * send button checks it before sending.
     */
    private boolean inputEmpty=true;
    /**
     * Loaded from the isp preference; only when true can the d menu item switch dictation on or
     * off.
     */
    private boolean proVersion=false;
    private boolean voiceOutput = true;
    /**
     * When true, queries get a dct: prefix, PcSocketTask does not wait for a reply, and each
     * recognized phrase immediately restarts listening.
     */
    private boolean dictationMode = false;
    private boolean autoListen = true;
    /**
     * Indexed by the langid preference, default 24, to pick languageCode for the recognizer
     * intent.
     */
    String languageCodes[];

    private RelativeLayout inputLayout, voiceLayout;
    private TextView voiceText;
    private ImageView sendButton;
    private ImageView micButton;
    private ImageView volumeButton;
    private ImageView cancelButton;
    private LinearLayout micContainer;
    private ProgressBar progress;
    private Menu option_menu;


    private SpeechRecognizer speechRecognizer;
    /**
     * Set by onResults so a second result batch in the same session is ignored; reset on
     * ready-for-speech and on end-of-speech.
     */
    private boolean resultHandled=false;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MessageAdapter adapter;
    /**
     * Text that PcSocketTask sends; callers must set it before starting that task, which reads it
     * from another thread.
     */
    String lastQuery = "";
    private EditText inputField;
    private ArrayList<ChatMessage> records;
    private Toolbar toolbar;
    private TextToSpeech textToSpeech;
    private boolean conversationMode;
    private PulsatorLayout pulsator;
    /**
     * Cleared when listening starts and set once a result arrives; the silence timer uses it to
     * decide that nothing was heard.
     */
    private boolean resultReceived;
    private boolean listening;
    private ActionBar actionBar;
    /**
     * Flipped by resultHandler: code 4 alternates it and code 9 sets it true, so two socket
     * failures in a row open the connect screen.
     */
    boolean connected=true;
    String languageCode = "";
    private WakeWordDetector wakeWord;
    boolean wakeWordEnabled = false;
    /**
     * Created at each end of speech and cancelled in onResults.
     */
    Timer silenceTimer;
    private PreferenceStore settings;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UiUtils.applyTheme(this);
        setContentView(R.layout.activity_main);


        // Registered here and unregistered in onDestroy; local broadcasts with action my-event
        // carry a message extra that messageReceiver acts on.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("my-event"));

        SharedPreferences prefs=PreferenceStore.getPrefs();

        wakeWordEnabled = prefs.getBoolean("wword", false);
        App.setMainActivity(this);
        App.setMode(this, "Main");

        // mba and diu are generated only when absent, then kept in preferences across launches.
        String mba = prefs.getString("mba", null);
        String deviceID = prefs.getString("diu", null);

        // The 16 random bytes are stored as Arrays.toString text, a bracketed comma-separated list
        // of sixteen signed values from -128 to 127.
        if(mba == null)
        {
            SharedPreferences.Editor ce = prefs.edit();
            byte[] randomBytes = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(randomBytes);
            ce.putString("mba", Arrays.toString(randomBytes));
            // commit writes synchronously, so the re-read on the next lines sees the value just
            // stored.
            ce.commit();

            mba = prefs.getString("mba", null);
        }

        if(deviceID == null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            // A random UUID string, 36 characters including hyphens.
            ed.putString("diu", UUID.randomUUID().toString());
            ed.commit();

            deviceID = prefs.getString("diu", null);

        }

        // initViews also loads the connection mode into App.status, which the connectivity checks
        // at the end of onCreate depend on.
        initViews();

        // When no recognizer is reported available, a toast appears and an explicitly named
        // recognizer service component is tried instead; the listener is attached in either case.
        if(SpeechRecognizer.isRecognitionAvailable(this)){
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        } else{
            Toast.makeText(this, "Speech recognition service is not installed on this device!", Toast.LENGTH_SHORT).show();

            final String RECOGNIZER_PACKAGE_NAME = "com.google.android.googlequicksearchbox";
            final String RECOGNIZER_CLASS_NAME = "com.google.android.voicesearch.serviceapi.GoogleRecognitionService";

            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this, ComponentName.unflattenFromString(RECOGNIZER_PACKAGE_NAME + '/' + RECOGNIZER_CLASS_NAME));

        }

        speechRecognizer.setRecognitionListener(this);

        // The detector is created only when wword was true at start or after a wwee broadcast;
        // later uses are guarded by wakeWordEnabled.
        if(wakeWordEnabled)
        {
            wakeWord = new WakeWordDetector(this);
            wakeWord.startListening();
        }

        // Status 0 talks to a PC on the local network, so WiFi or hotspot is checked; other modes
        // need general Internet connectivity.
        if(App.status == 0)
        {
            if (!App.getInstance().isWifiConnected() && !App.getInstance().isHotspotOn())
                Toast.makeText(App.getInstance(), "Current connection mode is via WiFi but Wifi/Hotspot is not connected!", Toast.LENGTH_LONG).show();
        }
        else
        {
            if (!App.getInstance().isNetworkConnected())
                Toast.makeText(App.getInstance(), "No Internet connection!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Keeps the menu reference for updateConnectionStatus; in status 2 the mouse and d items are
     * hidden, otherwise both are shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        option_menu = menu;

        short status = App.status;
        MenuItem item = menu.findItem(R.id.action_mouse);

        if(status == 2)
        {
            item.setVisible(false);
            option_menu.findItem(R.id.d).setVisible(false);
        }
        else
        {
            item.setVisible(true);

            option_menu.findItem(R.id.d).setVisible(true);
        }

        return true;
    }

    /**
     * Request code 3 marks the settings screen and 1 the connect screen; onActivityResult reloads
     * preferences only for 3.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.action_settings:
                Intent si = new Intent(this, SettingActivity.class);
                startActivityForResult(si, 3);
                break;

            case R.id.action_mouse:


                // Status 1 goes through the Internet relay, where the mouse screen is refused with
                // a toast.
                if(App.status == 1)
                {
                    Toast.makeText(App.getInstance(), "Remote Mouse feature is not available over Internet. Please connect via WLAN/WiFi", Toast.LENGTH_LONG).show();
                }
                else
                {
                    intent = new Intent(getApplicationContext(), MouseActivity.class);
                    startActivity(intent);
                }

                break;

            case R.id.change_ip:
                intent = new Intent(this, ConnectActivity.class);
                startActivityForResult(intent, 1);

                break;

            case R.id.d:

                String m = "Please upgrade to Pro version on PC to use Dictation feature.";

                // Without the pro flag the toggle changes nothing and the upgrade message is
                // shown; with it, the icon tint shows the state, green for on and white for off.
                if(proVersion)
                {
                    if(dictationMode)
                    {
                        item.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        dictationMode = false;
                        m = "Dictation Mode Off";
                    }
                    else
                    {
                        item.getIcon().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                        dictationMode = true;
                        m = "Dictation Mode On";
                    }
                }

                Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
                break;

            case R.id.action_about:
                intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
                break;

            case R.id.action_logout:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Logout Confirmation");
                builder.setMessage("Are you sure you want to logout?\n" + AccountInfo.getSummary());
                builder.setNegativeButton(android.R.string.no, null);
                // On confirmation the session is cleared through App.logout and the connect screen
                // opens with request code 1.
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        App.logout();
                        Intent intent = new Intent(MainActivity.this, ConnectActivity.class);
                        startActivityForResult(intent, 1);
                    }
                });

                builder.create().show();

                break;

            case R.id.action_help:
                intent = new Intent(this, HelpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
        }
        return true;
    }

    /**
     * Reads the stored connection settings first, because the connect screen is opened right away
     * for any status other than 0, then loads flags and wires every view and listener.
     */
    private void initViews()
    {

        pulsator = (PulsatorLayout) findViewById(R.id.pulsator);
        pulsator.start();

        SharedPreferences prefs = PreferenceStore.getPrefs();
        int connectionMode;
        // App.pcAddress and App.status are process-wide and later read by sendQuery, PcSocketTask,
        // onResume and the menu code.
        App.pcAddress = prefs.getString("ip", null);
        connectionMode = prefs.getInt("cmode", 0);
        App.status = (short) connectionMode;

        if(App.status != 0)
        {
            Intent intent = new Intent(this, ConnectActivity.class);
            startActivityForResult(intent, 1);
        }

        // Defaults are voice output on, conversation mode on and pro off; an exception here leaves
        // the fields at their declared values.
        try
        {
            voiceOutput = prefs.getBoolean("von", true);

            conversationMode = prefs.getBoolean("conv", true);

            proVersion = prefs.getBoolean("isp", false);

        }
        catch(Exception ex)
        {
        }

        // Asks for RECORD_AUDIO before the mic button can start a recognizer.
        requestAudioPermission(this);

        //required for Speech Recognition
        micButton=(ImageView)findViewById(R.id.mic);

        //Voice wave animation
        VoiceView voiceWaves = (VoiceView) findViewById(R.id.waves);

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        inputField = (EditText) findViewById(R.id.msg);
        micContainer=(LinearLayout) findViewById(R.id.mic_container);

        findViewById(R.id.logo).setVisibility(View.VISIBLE);

        progress = (ProgressBar) findViewById(R.id.progress);


        settings=new PreferenceStore(this);

        try
        {
            // Initialization is asynchronous; only a successful onInit sets US English and
            // registers the completion listener, so conversation mode cannot restart listening
            // until then.
            textToSpeech = new TextToSpeech(this.getApplicationContext(),new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {

                    if(status != TextToSpeech.ERROR)
                    {
                        textToSpeech.setLanguage(Locale.US);
                        setUtteranceListener();
                    }
                }
            });
        }
        catch(Exception err)
        {
            Toast.makeText(this, "Text to speech unavailable!", Toast.LENGTH_SHORT).show();
        }



        setSupportActionBar(toolbar);

        languageCodes=getResources().getStringArray(R.array.language_code);
        // Example: with no langid stored, index 24 selects the 25th entry of the language_code
        // array.
        int lid=24;
        try{
            lid=prefs.getInt("langid", 24);
        }	catch(Exception err){}
        languageCode = languageCodes[lid];

        //Initialize android action bar
        actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setBackgroundDrawable(UiUtils.getGradientDrawable(this));

        inputLayout=(RelativeLayout)findViewById(R.id.input_layout);
        voiceLayout=(RelativeLayout)findViewById(R.id.voice_layout);
        voiceText=(TextView)findViewById(R.id.voice_input);
        sendButton=(ImageView)findViewById(R.id.send);
        volumeButton=(ImageView)findViewById(R.id.volume);

        if(voiceOutput==false)
            volumeButton.setImageResource(R.drawable.volume_off);

        cancelButton=(ImageView)findViewById(R.id.cancel);
        // Cancel ends the recognition session and restores the text input row.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopListening();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send button acts only when the watcher has seen non-blank text and the
                // trimmed field is still non-empty; lastQuery is set before sendQuery because the
                // PC path sends lastQuery.
                revealView(sendButton);
                if(inputEmpty==false && !inputField.getText().toString().trim().isEmpty())
                {
                    lastQuery = inputField.getText().toString().trim();

                    if(lastQuery != null && !lastQuery.trim().equals(""))
                    {
                        UiUtils.hideKeyboard(MainActivity.this);
                        sendQuery(lastQuery);
                        // Clearing the field fires the watcher, which shows the mic again.
                        inputField.setText("");
                    }
                }
            }
        });

        // The mic toggles: when idle it takes the microphone from the wake-word detector and
        // silences speech before starting recognition; when listening it stops.
        micContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.hideKeyboard(MainActivity.this);
                if(listening==false){
                    if(wakeWordEnabled)
                        wakeWord.stopListening();
                    textToSpeech.stop();
                    startListening();
                } else
                {
                    stopListening();
                }
            }
        });
        // Toggling voice output persists the choice under von and, when turning off, cuts off any
        // speech in progress.
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                revealView(volumeButton);
                if(voiceOutput)
                {
                    voiceOutput=false;
                    volumeButton.setImageResource(R.drawable.volume_off);
                    if(textToSpeech.isSpeaking())
                        textToSpeech.stop();
                } else
                {
                    volumeButton.setImageResource(R.drawable.volume_on);
                    voiceOutput=true;
                }

                SharedPreferences sp = PreferenceStore.getPrefs();
                SharedPreferences.Editor spe = sp.edit();

                spe.putBoolean("von", voiceOutput);
                spe.commit();
            }
        });

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The mic and send controls share one space: any non-whitespace text hides the
                // mic, so "  " keeps it visible while " a" hides it.
                if(!s.toString().trim().isEmpty())
                {
                    micContainer.setVisibility(View.GONE);
                    inputEmpty = false;
                }
                else
                {
                    micContainer.setVisibility(View.VISIBLE);
                    inputEmpty = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // records backs the adapter; each add elsewhere is followed by adapter.refresh so it
        // appears.
        records = new ArrayList<>();

        layoutManager = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.record_list);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter(MainActivity.this, records) ;

        recyclerView.setAdapter(adapter);

    }

    /**
     * Builds the request passed to speechRecognizer.startListening each time listening starts, so
     * it uses the languageCode current at that moment.
     */
    private Intent createRecognizerIntent()
    {
        //prepare for speech recognition
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);


        if(languageCode != "en")
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode);


        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());

        // Only one candidate is requested, which matches onResults reading index 0.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        return  intent;
    }

    /**
     * Plays a one-second circular reveal from the view's centre on Lollipop and later; older
     * versions get no animation. For a 100x40 view the circle grows from radius 0 at (50,20) to
     * hypot(100,40), about 107.7.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void revealView(final View v)
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            int x,y;
            float startRadius, endRadius;

            x=v.getWidth()/2;
            y=v.getHeight()/2;
            startRadius=0;
            endRadius=(float) Math.hypot(v.getWidth(), v.getHeight());
            Animator circularReveal = ViewAnimationUtils.createCircularReveal(v, x, y, startRadius, endRadius);

            circularReveal.setInterpolator(new AccelerateDecelerateInterpolator());

            //now protract the animation
            circularReveal.setDuration(1000);

            circularReveal.start();
        }
    }

    /**
     * Routes TTS completion to onUtteranceDone; if registration fails, a toast warns only when
     * conversation mode is on, since that mode needs the callback.
     */
    private void setUtteranceListener()
    {
        if(textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String s) {
                onUtteranceDone(s);
            }
        }) != TextToSpeech.SUCCESS)
        {
            if(conversationMode)
                Toast.makeText(this, "Cannot start coversation mode!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the wake-word detector so it does not hear the speech, strips HTML to plain text, e.g.
     * "<b>Hi</b>" becomes "Hi", and flushes queued speech. The utterance id is needed for the
     * completion callback to fire.
     */
    private void speakModern(String text)
    {
        if(wakeWordEnabled)
                wakeWord.stopListening();
        String utteranceId = this.hashCode() + "";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            textToSpeech.speak(Html.fromHtml(text).toString(), TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        }
    }
    /**
     * Same job through the older speak overload, which takes the utterance id in the params map;
     * without an id the completion listener is not called.
     */
    private void speakLegacy(String text)
    {
        HashMap<String, String> params = new HashMap();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stdsfringId");
        if(wakeWordEnabled)
            wakeWord.stopListening();
        textToSpeech.speak(Html.fromHtml(text).toString(), TextToSpeech.QUEUE_FLUSH, params);
    }
    /**
     * Requests RECORD_AUDIO with request code 1 only when it is missing and no rationale is due;
     * onRequestPermissionsResult does not act on the outcome.
     */
    public void requestAudioPermission(Activity context)
    {
        String[] requiredPermissions={Manifest.permission.RECORD_AUDIO};

        for (String requiredPermission:requiredPermissions) {
            if(ContextCompat.checkSelfPermission(context, requiredPermission)!= PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(context, requiredPermission)) {
                    ActivityCompat.requestPermissions(context, new String[]{requiredPermission}, 1);
                }
            }
        }
    }

    /**
     * Writes one command over the shared App.socket as a line followed by a blank line, and asks
     * App to reconnect on a write error. Used for handler code 18 and by sendTextToPc.
     */
    private class SocketWriteTask extends AsyncTask<Void, Void, Void>
    {
        String command = "";

        @Override
        protected Void doInBackground(Void... params) {

            try
            {
                PrintWriter pr = new PrintWriter(new BufferedWriter(new OutputStreamWriter(App.socket.getOutputStream())));
                if(!App.hasCredentials()) return null;
                // An empty command sends nothing.
                if(!command.equals("")){
                    pr.println(command);
                    pr.println();
                    pr.flush();

                    // PrintWriter swallows IOExceptions, so checkError after flush is the only
                    // sign that the socket write failed.
                    if(pr.checkError())
                    {
                        App.getInstance().connect();

                        return null;
                    }
                }
            }
            catch(Exception err)
            {
                err.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Runs on a plain thread per query, so results reach the UI only through resultHandler. Opens
     * a new connection, sends ap: plus lastQuery, and in normal mode reads until the PC closes the
     * stream. Example: lastQuery "time" is sent as "ap:time"; in dictation, "hello" arrives as
     * "ap:dct:hello".
     */
    public class PcSocketTask implements Runnable
    {
        @Override
        public void run() {

            InetAddress serverAddr;
            try {
                serverAddr = InetAddress.getByName(App.pcAddress);
                // App.pcAddress is used as the host name or address, and the port is fixed at
                // 5100.
                Socket clientsocket =new Socket(serverAddr,5100);
                try {
                    // Autoflush makes println send the line at once.
                    PrintWriter writer = new PrintWriter(new BufferedWriter
                            (new OutputStreamWriter(clientsocket.getOutputStream())), true);

                    writer.println("ap:" + lastQuery);

                    // In dictation mode no reply is awaited, so the chat gets no response bubble.
                    if(dictationMode == false)
                    {
                        BufferedReader input = new BufferedReader(new InputStreamReader(clientsocket.getInputStream()));

                        try
                        {
                            String line = "";

                            String reply = "";
                            while(true)
                            {
                                // The lines are joined with no separator, so "Hi" then "there"
                                // yields "Hithere", and pendingResponse is set once at the end.
                                line = input.readLine();

                                if(line == null) break;

                                reply = reply + line;
                            }
                            // pendingResponse is written before the message is posted because
                            // handleMessage reads it on the main thread.
                            pendingResponse = reply;

                            if(pendingResponse != null)
                                resultHandler.sendEmptyMessage(9);
                             else
                                resultHandler.sendEmptyMessage(2);

                            input.close();
                        }
                        catch(Exception err)
                        {
                            // Read failures post code 2, which the handler ignores.
                            resultHandler.sendEmptyMessage(2);
                            err.printStackTrace();
                        }
                    }

                    writer.close();
                } catch (Exception e) {
                    // Stream or write failures post 3, which shows a toast about the PC side;
                    // failures to resolve or connect post 4.
                    resultHandler.sendEmptyMessage(3);
                }

                clientsocket.close();
            } catch (Exception e) {
                resultHandler.sendEmptyMessage(4);
            }

        }
    }

    /**
     * Posts the query as a form to the HTTPS chat service with a 10 s connect and 25 s read
     * timeout, sending the rq, dev and ck fields and reading the whole body. A null response marks
     * failure; with no credentials or an empty query, response stays empty and is still posted as
     * code 9.
     */
    private class WebQueryTask extends AsyncTask<Void, Void, Void>
    {
        String response = "";
        String query = "";

        @Override
        protected Void doInBackground(Void... params) {

            try
            {
                if(!App.hasCredentials()) return null;
                if(!query.equals("")){
                    HttpsURLConnection connection=null;
                    URL url = null;
                    try {
                        url= new URL("https://chat-service.example/api/msai.php");
                     } catch (MalformedURLException e1) {
                        e1.printStackTrace();

                    }

                    try
                    {
                        connection=(HttpsURLConnection)url.openConnection();
                    } catch(IOException e)
                    {
                        e.printStackTrace();
                    }

                    try {
                        connection.setRequestMethod("POST");
                    } catch (ProtocolException e1) {
                        e1.printStackTrace();
                    }
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setReadTimeout(25000);
                    connection.setConnectTimeout(10000);

                    connection.setSSLSocketFactory(new SslFactoryProvider().createSocketFactory());
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("rq", query)
                            .appendQueryParameter("dev", App.getDeviceUuid())
                            .appendQueryParameter("ck", App.loadCredentials());

                    // getEncodedQuery yields the url-encoded form body, e.g. a query "what time"
                    // becomes rq=what%20time followed by the dev and ck fields.
                    String buildQuery = builder.build().getEncodedQuery();

                    OutputStream os = null;

                    os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                    writer.write(buildQuery);

                    writer.flush();
                    writer.close();
                    os.close();

                    connection.connect();

                    int responseCode = connection.getResponseCode();

                    String line;
                    InputStream input = connection.getInputStream();

                    BufferedReader in=new BufferedReader(new InputStreamReader(input));

                    while ((line = in.readLine()) != null)
                    {
                        // Lines are joined without separators and the result is trimmed. An
                        // exception leaves no response.
                        response += line;
                    }
                    in.close();
                    connection.disconnect();

                    response = response.trim();
                }
            }
            catch(Exception err)
            {
                err.printStackTrace();
                // Any exception discards the partial response, and onPostExecute turns the null
                // into code 2.
                response = null;
            }

            return null;
        }

        /**
         * Runs on the main thread and posts to resultHandler; success also resets
         * App.reconnectCount, which the relay path counts up.
         */
        @Override
        protected void onPostExecute(Void result) {
            if(response != null)
            {
                pendingResponse = response;
                sendMessage(9);
                App.reconnectCount = 0;
            } else
            {
                sendMessage(2);
            }
        }
    }

    /**
     * Relay path: sends "sendto:<serverName>:<message>" on the shared App.socket, e.g. server
     * office and message hi give "sendto:office:hi". On a write error App.connected is cleared,
     * and a reconnect is tried only when the network is up.
     */
    private class SendMessageTask extends AsyncTask<Void, Void, Void>
    {
        String message = "";

        @Override
        protected Void doInBackground(Void... params) {

            try
            {
                PrintWriter pr = new PrintWriter(new BufferedWriter(new OutputStreamWriter(App.socket.getOutputStream())));

                if(!App.hasCredentials()) return null;

                if(!message.equals("") && !App.serverName.equals(""))
                {
                    pr.println("sendto:" + App.serverName + ":" + message);
                    pr.println();
                    pr.flush();

                    if(pr.checkError())
                    {
                        App.connected = false;
                        if(App.getInstance().isNetworkConnected())
                            App.getInstance().connect();
                        return null;
                    }
                }
            }
            catch(Exception err)
            {
                err.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }


    /**
     * Prefixes opn: and routes by status: 0 sends "ap:opn:<query>" over a new PC socket, and 1
     * uses the relay, or opens the connect screen when no server name is set. Other statuses send
     * nothing.
     */
    final void sendOpenCommand(String query)
    {
        lastQuery = "opn:" + query;

        if(App.status == 0)
        {
            Thread t1 = new Thread(new PcSocketTask());

            t1.start();
        }
        else
            if(App.status == 1)
            {
                if(App.serverName == null || App.serverName.equals(""))
                {
                    Intent intent = new Intent(this, ConnectActivity.class);
                    startActivityForResult(intent, 1);
                }
                else
                {
                    SendMessageTask smt = new SendMessageTask();
                    smt.message = lastQuery;
                    smt.execute();
                }
            }
    }
    /**
     * Adds the user bubble, then routes by App.status. The PC path sends lastQuery rather than
     * query, so callers set lastQuery first; the relay and web paths use query.
     */
    private void sendQuery(String query)
    {
        if(!App.hasCredentials()) return;
        records.add(new ChatMessage(query, true));
        adapter.refresh();
        recyclerView.smoothScrollToPosition(records.size());

        // Example: lastQuery "hello" in dictation becomes "dct:hello"; the bubble added above
        // keeps the plain text.
        if(dictationMode)
            lastQuery = "dct:" + lastQuery;

        if(App.status == 0)
        {
            if(App.pcAddress == null || App.pcAddress.equals(""))
            {
                Intent intent = new Intent(this, ConnectActivity.class);
                startActivityForResult(intent, 1);
            }
            else
            {
                Thread t1 = new Thread(new PcSocketTask());
                t1.start();
            }

        }
        else if(App.status == 1)
        {
            if(App.serverName == null || App.serverName.equals(""))
            {
                Intent intent = new Intent(this, ConnectActivity.class);
                startActivityForResult(intent, 1);
            }
            else
            {
                SendMessageTask smt = new SendMessageTask();
                smt.message = query;

                if(dictationMode)
                    smt.message = "dct:" + smt.message;

                smt.execute();

                // Each non-dictation relay send is counted; on the third, the count exceeds 2 and
                // the connect screen opens. WebQueryTask's success sets it back to zero.
                if(dictationMode == false)
                    App.reconnectCount++;

                if(App.reconnectCount > 2)
                {
                    Intent intent = new Intent(this, ConnectActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        }
        else
        {
            // Status 2 checks connectivity first and returns before any task starts when offline.
            if(App.status == 2)
            {
                if(! App.getInstance().isNetworkConnected())
                {
                    Toast.makeText(App.getInstance(), "No Internet connection!", Toast.LENGTH_LONG).show();
                    return;
                }

                WebQueryTask wqt = new WebQueryTask();
                wqt.query = query;

                wqt.execute();
            }
        }
    }


    /**
     * Takes the microphone from the wake-word detector, swaps the text row for the voice panel,
     * and clears resultReceived so the silence timer can tell whether this session produced a
     * result.
     */
    public void startListening()
    {
        if(wakeWordEnabled)
            if(wakeWord.listening == true)
                wakeWord.stopListening();

        inputLayout.setVisibility(View.GONE);
        voiceLayout.setVisibility(View.VISIBLE);
        voiceText.setText("Listening....");
        Toast.makeText(this, "Listening", Toast.LENGTH_SHORT).show();
        listening = true;

        micButton.setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.SRC_ATOP);
        pulsator.setColor(UiUtils.getThemeColor());
        // Ten pulses every 1.5 s while listening; stopListening switches to four gray pulses every
        // 4 s.
        pulsator.setCount(10);
        pulsator.setDuration(1500);
        pulsator.start();

        resultReceived = false;

        speechRecognizer.startListening(createRecognizerIntent());
    }

    /**
     * Reverses startListening and hands the microphone back to the wake-word detector when it is
     * enabled.
     */
    public void stopListening()
    {
        micButton.setVisibility(View.VISIBLE);
        inputLayout.setVisibility(View.VISIBLE);
        voiceLayout.setVisibility(View.GONE);
        speechRecognizer.stopListening();
        listening = false;

        pulsator.setColor(Color.GRAY);
        pulsator.setCount(4);
        pulsator.setDuration(4000);

        micButton.setColorFilter(ContextCompat.getColor(this, R.color.gray), android.graphics.PorterDuff.Mode.SRC_ATOP);

        progress.setVisibility(View.GONE);

        if(wakeWordEnabled)
            wakeWord.startListening();
    }

    /**
     * Called from the TTS side, so views are touched only inside runOnUiThread. Without
     * conversation mode, the wake-word detector resumes instead.
     */
    public void onUtteranceDone(String utteranceId)
    {
        // In conversation mode listening restarts once the reply has been spoken
        if(conversationMode && autoListen)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(wakeWordEnabled)
                        wakeWord.stopListening();

                    startListening();
                }
            });
        }
        else if(wakeWordEnabled)
        {
            wakeWord.startListening();
        }
    }


    @Override
	public void onReadyForSpeech(Bundle params) {
        // A new session may deliver results again.
        resultHandled = false;
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onRmsChanged(float rmsdB) {
        UiUtils.dpToPx(this, 15);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    /**
     * Shows progress and arms a one-second timer; if recognition is still running with no result
     * by then, listening stops with a "didn't get that" toast.
     */
    @Override
    public void onEndOfSpeech() {

        resultHandled = false;

        if(listening)
            progress.setVisibility(View.VISIBLE);

        voiceText.setText("Recognizing..");
        silenceTimer=new Timer();
        TimerTask timerTask = new TimerTask()
        {
            public void run()
            {
                MainActivity.this.runOnUiThread(new Runnable(){
                    public void run() {
                        if(listening)
                        {
                            if(resultReceived == false)
                            {
                                stopListening();
                                Toast.makeText(MainActivity.this, "Sorry, I didn't get that.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }});
            }
        };
        try {
            if(listening==true)
                silenceTimer.schedule(timerTask, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors other than no-match show their text in the voice panel and hide progress, but
     * listening stays on; no-match stops listening only in dictation mode. The wake-word detector
     * restarts if it is idle.
     */
    @Override
    public void onError(int error) {

        if(error != SpeechRecognizer.ERROR_NO_MATCH)
        {
            if(!getErrorMessage(error).isEmpty())
            {
                voiceText.setText(getErrorMessage(error));
            }
            progress.setVisibility(View.GONE);
        }
        else
        {
            if(dictationMode)
            {
                stopListening();
                Toast.makeText(MainActivity.this, "Sorry, I didn't get that.", Toast.LENGTH_SHORT).show();
            }
        }

        if(wakeWordEnabled)
            if(wakeWord.listening == false)
                wakeWord.startListening();
    }

    /**
     * Maps SpeechRecognizer error codes to messages; unlisted codes such as ERROR_RECOGNIZER_BUSY
     * give an empty string, which onError treats as nothing to show.
     */
    public static String getErrorMessage(int error)
    {
        String errorMessage = "";

        switch (error)
        {
            case SpeechRecognizer.ERROR_AUDIO:
                errorMessage = "Audio recording error";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorMessage = "Client side error";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorMessage = "Insufficient permissions";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorMessage = "Network error. Please check Internet connection.";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorMessage = "Network timeout";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorMessage = "No match";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorMessage = "No speech input";
                break;

            case SpeechRecognizer.ERROR_SERVER:
                errorMessage = "Server error. Please check Internet connection.";
                break;

        }

        return errorMessage;
    }

    /**
     * Takes the first recognition candidate and sets lastQuery before sendQuery, as the PC path
     * needs; resultReceived and the timer cancel stop the silence timer from reporting a miss.
     */
    @Override
    public void onResults(Bundle results)
    {
        if(resultHandled == true)
            return;
        resultHandled = true;

        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String text=list.get(0);

        lastQuery = text;
        sendQuery(text);

        // Dictation records phrase after phrase; otherwise one result ends the session.
        if(! dictationMode)
            stopListening();
        else
            startListening();

        resultReceived = true;
        silenceTimer.cancel();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    // Handles the result codes posted by the network tasks
    Handler resultHandler=new Handler(){

        @Override
        public void handleMessage(Message msg)
        {

            // Code 9: pendingResponse holds the reply. Example: "Done<spck>It is done" shows
            // "Done" and speaks "It is done"; "A<skip>B</skip>C" speaks "AC" while the bubble
            // shows it whole.
            if(msg.what == 9)
            {
                String speakText;

                if(pendingResponse.contains("<spck>"))
                {
                    // The text after <spck> is spoken, the text before it is shown
                    speakText = textAfter(pendingResponse, "<spck>");

                    pendingResponse = textBefore(pendingResponse, "<spck>");

                    // Each pass removes the first skip block; the loop runs while both tags
                    // remain.
                    while(speakText.contains("<skip>") && speakText.contains("</skip>"))
                        speakText = textBefore(speakText, "<skip>") + textAfter(speakText, "</skip>");
                }

                else
                {
                    speakText = pendingResponse;
                    while(speakText.contains("<skip>") && speakText.contains("</skip>"))
                        speakText = textBefore(speakText, "<skip>") + textAfter(speakText, "</skip>");
                }


                // A tst: reply is only toasted, e.g. "tst:Saved" shows "Saved" and adds no bubble;
                // the toasted text also replaces speakText.
                if(pendingResponse.startsWith("tst:"))
                {
                    speakText = textAfter(pendingResponse, "tst:");
                    Toast.makeText(MainActivity.this, speakText, Toast.LENGTH_SHORT).show();
                } else
                {
                    records.add(new ChatMessage(pendingResponse, false));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.refresh();
                            layoutManager.scrollToPositionWithOffset(records.size()-1, UiUtils.dpToPx(MainActivity.this, 20));
                        }
                    });
                }

                connected = true;

                if(voiceOutput == true)
                {
                    // <dontspeak> anywhere in the shown text suppresses speech even with voice
                    // output on.
                    if(!pendingResponse.contains("<dontspeak>"))
                    {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            speakModern(speakText);
                        } else {
                            speakLegacy(speakText);
                        }
                    }
                }


            }

            else if(msg.what == 4)
            {
                // Code 4 alternates: the first connect failure toasts and clears connected, the
                // next opens the connect screen and sets it back, so failures give toast, screen,
                // toast, screen.
                if(! connected)
                {
                    Intent intent = new Intent(MainActivity.this, ConnectActivity.class);
                    startActivityForResult(intent, 1);
                    connected = true;
                } else
                {
                    Toast.makeText(MainActivity.this, "Error: Not connected!", Toast.LENGTH_SHORT).show();

                    connected = false;
                }

            } else if(msg.what == 3)
            {
                Toast.makeText(MainActivity.this, "Error: Please check whether Braina is running on PC.", Toast.LENGTH_SHORT).show();

            } else if(msg.what == 2)
            {
            }
            else if(msg.what == 18)
            {
                // Code 18 answers ok over the shared socket.
                SocketWriteTask sst = new SocketWriteTask();
                sst.command = "ok";
                sst.execute();
            }
        }
    };

    /**
     * Posted by keepScreenOn five minutes ahead; removes the keep-screen-on flag.
     */
    private Runnable clearScreenOnTask =  new Runnable() {
        @Override
        public void run() {

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Posted by resetScreenTimeout one minute ahead; sets window brightness to 0 and dims fully
     * until the next interaction restores it.
     */
    private Runnable dimTask = new Runnable() {
        @Override
        public void run() {

            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = 0F;
            layout.dimAmount = 1f;
            getWindow().setAttributes(layout);
        }
    };

    /**
     * Hand-off between the network tasks and resultHandler; PcSocketTask writes it off the main
     * thread, WebQueryTask on it.
     */
    static String pendingResponse = "";

    /**
     * Returns the text after the first occurrence; callers check contains first. Example:
     * textAfter("a<spck>b", "<spck>") gives "b".
     */
    private String textAfter(String text, String beforeSubText)
    {
        return text.substring(text.indexOf(beforeSubText) + beforeSubText.length());
    }

    /**
     * Returns the text before the first occurrence; indexOf gives -1 when absent, which makes
     * substring throw, so callers check contains first.
     */
    private String textBefore(String text, String afterSubText)
    {
        return text.substring(0, text.indexOf(afterSubText));
    }

    /**
     * data starts listening, wwee creates and starts a new wake-word detector, wwed stops and
     * shuts it down, and other values do nothing.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");

            if(message == "data")
            {
                startListening();
            } else
                if(message == "wwee")
                {
                    wakeWord = new WakeWordDetector(MainActivity.this);
                    wakeWord.startListening();
                    wakeWordEnabled = true;

                } else
                    if(message == "wwed")
                    {
                        wakeWord.stopListening();
                        wakeWord.shutdown();
                        wakeWordEnabled = false;
                    }
        }
    };

    /**
     * Releases the recognizer, wake-word detector and TTS engine and unregisters the receiver from
     * onCreate before the superclass teardown.
     */
    @Override
    public void onDestroy() {

        if(speechRecognizer!=null)
            speechRecognizer.destroy();

        if(wakeWord != null)
            wakeWord.shutdown();

        if(textToSpeech != null)
            textToSpeech.shutdown();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

        super.onDestroy();
    }

    /**
     * Code 1 needs no action; 3 reloads conversation mode and the pro flag after settings; 12
     * carries a recognition result from an activity-based recognizer and sends it over the PC
     * socket whatever App.status is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode) {

            case 1:
                break;

            case 3:
                // Settings screen closed, reload the settings
                SharedPreferences prefs=PreferenceStore.getPrefs();

                conversationMode = prefs.getBoolean("conv", true);
                proVersion = prefs.getBoolean("isp", false);
                break;

            case 12: // Recognition result is contained in data
                if (resultCode == RESULT_OK) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    lastQuery = result.get(0);

                    // Dictation adds dct: and skips the bubble; normal mode shows lastQuery as the
                    // user message.
                    if(dictationMode)
                        lastQuery = "dct:" + lastQuery;

                    if(dictationMode == false)
                    {
                        records.add(new ChatMessage(lastQuery, true));
                        adapter.refresh();
                        recyclerView.smoothScrollToPosition(records.size());
                    }

                    if(App.pcAddress == null || App.pcAddress.equals(""))
                    {
                        Intent intent = new Intent(MainActivity.this, ConnectActivity.class);
                        startActivityForResult(intent, 1);
                    }
                    else
                    {
                        Thread t1 = new Thread(new PcSocketTask());
                        t1.start();
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebinds the list after configuration changes that the activity handles itself.
        adapter.refresh();
    }

    /**
     * Restores system brightness and re-arms the dim task; removing it first keeps at most one
     * pending.
     */
    public void resetScreenTimeout()
    {
        brightnessHandler.removeCallbacks(dimTask);
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        layout.dimAmount = 0f;
        getWindow().setAttributes(layout);

        // 1 * 60 * 1000 gives 60000 ms, one minute.
        brightnessHandler.postDelayed(dimTask, 1 * 60 * 1000);
    }
    /**
     * Keeps the screen on for five minutes, 300000 ms, after the last call; each call restarts the
     * countdown.
     */
    public void keepScreenOn()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        screenOnHandler.removeCallbacks(clearScreenOnTask);

        screenOnHandler.postDelayed(clearScreenOnTask, 5 * 60 * 1000);
    }

    /**
     * Plain main-thread handlers used only to hold delayed runnables; handleMessage does nothing.
     */
    private Handler screenOnHandler = new Handler()
    {
        public void handleMessage(Message msg){}
    };

    private Handler brightnessHandler = new Handler()
    {
        public void handleMessage(Message msg){}
    };

    /**
     * Posts a result code to resultHandler, as WebQueryTask's onPostExecute does.
     */
    void sendMessage(int code)
    {
        resultHandler.sendEmptyMessage(code);
    }

    /**
     * Reapplies the theme, restarts the screen timers, reloads the language so a settings change
     * applies to the next listening session, and restarts wake-word listening.
     */
    @Override
    protected void onResume() {

        super.onResume();

        UiUtils.switchTheme(this, settings.getTheme());
        keepScreenOn();
        resetScreenTimeout();

        SharedPreferences prefs=PreferenceStore.getPrefs();
        short status = App.status;

        int lid=24;
        try{
            lid=prefs.getInt("langid", 24);
        }	catch(Exception err){}
        languageCode = languageCodes[lid];

        if(wakeWordEnabled)
        {
            if(!wakeWord.listening)
            {
                wakeWord.startListening();
            }
        }


        // Each resume opens the connect screen when the chosen mode has no target. The AI chat
        // (status 2) needs none; any other status always goes there.
        if(status == 1)
        {
            if(App.serverName == null || App.serverName.equals(""))
            {
                Intent intent = new Intent(this, ConnectActivity.class);
                startActivity(intent);
            }
        } else
            if(status == 0)
            {
                if(App.pcAddress == null || App.pcAddress.equals(""))
                {
                    Intent intent = new Intent(this, ConnectActivity.class);
                    startActivity(intent);
                }
            }
            else if(status != 2)
            {
                Intent intent = new Intent(this, ConnectActivity.class);
                startActivity(intent);
            }

        if(wakeWordEnabled)
        {
            if(wakeWord!=null)
                if(wakeWord.active)
                    wakeWord.startListening();
        }

    }



    /**
     * Stops speech and, when the detector is active, its listening while the activity is hidden;
     * onResume restarts it.
     */
    @Override
    public void onPause() {
        if(textToSpeech!=null)
            textToSpeech.stop();

        if(wakeWordEnabled)
        {
            if(wakeWord!=null)
                if(wakeWord.active)
                    wakeWord.stopListening();
        }

        super.onPause();
    }
    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Cancels both pending screen tasks so they do not fire on a stopped window; onResume re-arms
     * them.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        cancelScreenOnTimer();
        cancelDimTimer();
    }

    /**
     * Each touch or key press restarts both the five-minute keep-on and the one-minute dim
     * countdowns.
     */
    @Override
    public void onUserInteraction(){
        keepScreenOn();
        resetScreenTimeout();
    }

    /**
     * Sends a raw line to the PC over the shared socket through SocketWriteTask.
     */
    public void sendTextToPc(String str)
    {
        SocketWriteTask sw = new SocketWriteTask();
        sw.command = str;
        sw.execute();
    }

    /**
     * Code 1 is the one requestAudioPermission uses; the grant result itself is not acted on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1)
            return;
    }

    public void cancelDimTimer()
    {
        brightnessHandler.removeCallbacks(dimTask);
    }

    public void cancelScreenOnTimer()
    {
        screenOnHandler.removeCallbacks(clearScreenOnTask);
    }

    /**
     * Expects option_menu to be set by onCreateOptionsMenu. Sets menu visibility for the current
     * status and adds an HTML status note as a reply bubble; a status outside 0 to 2 adds an empty
     * note.
     */
    public void updateConnectionStatus()
     {
        short status = App.status;
        String m = "";

        if(status == 0)
        {
            option_menu.findItem(R.id.action_mouse).setVisible(true);
            option_menu.findItem(R.id.d).setVisible(true);
            m = "<small><i>Connected to \"<span style=\"color:red\">" + App.pcAddress + "</span>\" via <b>WLAN/WiFi</b>.</i></small>";
        } else
            if(status == 1)
            {
                option_menu.findItem(R.id.action_mouse).setVisible(false);
                option_menu.findItem(R.id.d).setVisible(true);
                m = "<small><i>Connected to \"<span style=\"color:red\">" + App.accountName + "</span>\" via <b>Internet.</b></i></small>";
            } else
                if(status == 2)
                {
                    option_menu.findItem(R.id.action_mouse).setVisible(false);
                    option_menu.findItem(R.id.d).setVisible(false);
                    m = "<small><i>Connected to \"<span style=\"color:red\">Braina AI Chat</span>\" via <b>Internet.</b></i></small>";
                }

        records.add(new ChatMessage(m, false));
        adapter.refresh();
        recyclerView.smoothScrollToPosition(records.size());
    }

}
