/*
 * Lets the user link the phone to a desktop PC by typing its local IP address, and also lists the
 * account's online PCs fetched from a web service. A connect tap stores the address in a shared
 * field and starts PcHandshakeTask on a new thread, which does a line-based TCP exchange on port
 * 5100 and reports a numeric code to messageHandler, which updates the UI on the main thread. On
 * success the address history is saved through PreferenceStore, App's shared fields are updated
 * and the activity finishes. The device list comes from DeviceListTask at start and on refresh,
 * and a failed search falls back to InternetCheckTask so showSearchFailure can pick the error
 * message.
 */
package com.pelbevik.braina;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbevik.braina.data.model.AccountInfo;
import com.pelbevik.braina.data.model.Device;
import com.pelbevik.braina.ui.login.LoginActivity;
import com.dd.processbutton.iml.ActionProcessButton;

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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class ConnectActivity extends AppCompatActivity
{
    private AutoCompleteTextView ipInput;
    /**
     * Set by the connect click handler before the handshake thread starts; the thread and
     * messageHandler both read it later, so it must not change while a handshake runs.
     */
    private String ipAddress = "";
    private TextView infoText;
    private TextView statusText;
    private Button refreshButton;
    private Button aiButton;
    private ActionProcessButton connectButton;
    /**
     * Sent as one line to the PC at the start of the handshake; the reply is then parsed in
     * PcHandshakeTask.
     */
    private String handshakeCommand = "chkconmbapp";
    private PreferenceStore connectionPrefs;
    private ArrayAdapter<String> ipAdapter;
    /**
     * Backs ipAdapter, so entries added here show up as suggestions once notifyDataSetChanged is
     * called.
     */
    private ArrayList<String> ipHistory;
    /**
     * Persisted form of the history; on success the history is merged into it and written back
     * with setIpList.
     */
    private Set<String> ipSet;
    private ActionBar actionBar;
    private Toolbar mainToolbar;
    /**
     * Last list built by showDevices; it is replaced on every call.
     */
    ArrayList<Device> devices;

    /**
     * Upper-cases only the first character and leaves the rest as is, e.g. "acme" gives "Acme";
     * null or empty input gives "".
     */
    private String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * When the delimiter is missing, indexOf returns -1 and the result starts at index
     * delimiter.length() - 1, so callers check for the delimiter first.
     */
    private String substringAfter(String str, String delimiter){
        return str.substring(str.indexOf(delimiter)+delimiter.length());
    }
    /**
     * Throws StringIndexOutOfBoundsException when the delimiter is missing (end index -1), which
     * is why the handshake checks contains(":") and contains("-") before calling it.
     */
    private String substringBefore(String str, String delimiter){
        return str.substring(0,str.indexOf(delimiter));
    }
    /**
     * True when any active network exists, even one that is not yet connected; the handshake uses
     * it to decide whether to send the report.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return (networkInfo != null);
    }
    /**
     * Stricter than isNetworkAvailable: the active network must also report isConnected, which
     * gates the refresh search.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
    /**
     * Built during activity construction on the main thread, so the Handler binds to the main
     * looper and the background handshake can change views only through these codes.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes from PcHandshakeTask: 0 success, 9 outdated PC reply, 1 no or unexpected
            // reply, 2 failure while reading, 3 failure while setting up the streams, 4 failure
            // resolving or connecting; codes without their own case reach default, which prints
            // the number.
            switch (msg.what) {
                case 0:
                    // Adding only when absent keeps the suggestion list free of duplicates even
                    // though the set below would drop them anyway.
                    if (!ipHistory.contains(ipAddress)) {
                        ipHistory.add(ipAddress);
                    }
                    App.pcAddress=ipAddress;
                    App.scheduleUiUpdate((short) 0);
                    App.status = 0;
                    // ipSet may hold entries loaded from preferences, so merging keeps old
                    // addresses and adds the new one before saving.
                    ipSet.addAll(ipHistory);
                    connectionPrefs.setIpList(ipSet);
                    connectButton.setEnabled(true);
                    connectButton.setText("Connect to PC");
                    infoText.setText("");
                    Toast.makeText(ConnectActivity.this, "Connected", Toast.LENGTH_LONG)
                            .show();
                    connectButton.setProgress(100);
                    connectButton.setCompleteText("Connected!");
                    ipInput.setText("");
                    ipAdapter.notifyDataSetChanged();
                    // Leaving the activity on success returns the user to whatever started it,
                    // with App.pcAddress already set.
                    ConnectActivity.this.finish();
                    break;
                case 9:
                    // Reached when the reply starts with "ok:" but holds no further colon, which
                    // this code treats as a PC that needs updating.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConnectActivity.this);
                    builder.setTitle("Old Version on PC!");
                    builder.setMessage(Html.fromHtml("<font color=\"red\">Braina's version installed on your PC is outdated. Please install the latest version to continue using this app.</font>"));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                    // Re-enables the button and resets progress so the user can try again after
                    // closing the dialog.
                    connectButton.setEnabled(true);
                    connectButton.setText("Connect to PC");
                    connectButton.setProgress(0);
                    ipAdapter.notifyDataSetChanged();
                    break;
                case 5:
                    break;
                case 6:
                    connectButton.setEnabled(true);
                    connectButton.setText("Connect to PC");
                    connectButton.setProgress(0);
                    ipAdapter.notifyDataSetChanged();
                    infoText.setText(Html.fromHtml("<h3><font color=\"red\">Unable to connect! Error Code:"
                            + msg.what + "</font></h3>Please ensure that your device is connected to the Internet."));
                    break;
                default:
                    // Any other failure code resets the button and shows the code inline with the
                    // link-enabled infoText, so the number tells which stage failed.
                    connectButton.setEnabled(true);
                    connectButton.setText("Connect to PC");
                    connectButton.setProgress(0);
                    ipAdapter.notifyDataSetChanged();
                    infoText.setText(Html.fromHtml("<h3><font color=\"red\">Unable to connect! Error Code:"
                            + msg.what + "</font></h3>Please ensure that entered IP address is correct, your device and PC are connected to the same WiFi network, <a href=\"http://www.vendor.example/assistant/\">Braina</a> is running on PC and no firewall program is blocking the connection."));
            }
        }
    };
    /**
     * Runs off the main thread because it does blocking DNS, socket and HTTP work; results reach
     * the UI only through messageHandler codes.
     */
    public class PcHandshakeTask implements Runnable {

        @Override
        public void run() {
            try {
                // Waits one second before connecting, which also gives the connect button's
                // loading state time to show.
                Thread.sleep(1000);
                InetAddress serverAddress = InetAddress.getByName(ipAddress);
                // Resolves the typed address and opens a blocking TCP connection; a bad host or
                // refused port throws and ends in code 4.
                Socket socket = new Socket(serverAddress, 5100);
                try {
                    PrintWriter out = new PrintWriter(new BufferedWriter(
                            new OutputStreamWriter(socket.getOutputStream())), true);
                    out.println(handshakeCommand);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    try{
                        // Reads a single reply line; null means the PC closed the socket without
                        // answering and leads to code 1.
                        String message = in.readLine();
                        System.out.println("Message after:"+message+"|");
                        if (message != null && message.startsWith("ok:")) {
                            // Example: reply "ok:ABC-1:data" becomes "ABC-1:data", the part before
                            // the first colon gives machineId "ABC-1", and the "-" check below
                            // cuts it to "ABC" with isPro true; "ok:ABC:data" gives "ABC" with
                            // isPro false.
                            message =  substringAfter(message,"ok:");
                            if(!message.contains(":")){
                                messageHandler.sendEmptyMessage(9);
                                socket.close();
                                out.close();
                                in.close();
                                return;
                            }
                            String machineId=substringBefore(message,":");
                            boolean isPro = false;
                            if(machineId.contains("-")){
                                machineId=substringBefore(machineId,"-");
                                isPro = true;
                            }else{
                                isPro = false;
                            }
                            // commit writes synchronously, so the saved ip, id, pro flag and chat
                            // mode 0 are on disk before success is reported.
                            SharedPreferences.Editor editor = PreferenceStore.getPrefs().edit();
                            editor.putString("ip", ipAddress);
                            editor.putString("id", machineId);
                            editor.putBoolean("isp", isPro);
                            editor.putInt("cmode",0);//set chat mode
                            editor.commit();
                            App.pcAddress = ipAddress;
                            // The report is a form POST of the machine id and the phone's model
                            // and OS version; its failures are ignored so they cannot block the
                            // connection.
                            if (isNetworkAvailable()) {
                                HttpClient httpClient = new DefaultHttpClient();
                                HttpPost httpPost = new HttpPost("https://reports.vendor.example/band.php");
                                String systemVersion = Build.VERSION.RELEASE;
                                String modelName = ConnectActivity.this.getDeviceName();
                                try {
                                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                                    nameValuePairs.add(new BasicNameValuePair("id", machineId));
                                    nameValuePairs.add(new BasicNameValuePair("val", modelName + " - " + systemVersion));
                                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                    httpClient.execute(httpPost);
                                } catch (ClientProtocolException e) {
                                    // reporting failures are ignored
                                } catch (IOException e) {
                                    // reporting failures are ignored
                                }
                            }
                            // Success is signalled only after preferences are saved and the
                            // optional report is done, so the UI finishes with everything stored.
                            messageHandler.sendEmptyMessage(0);
                            socket.close();
                        } else {
                            messageHandler.sendEmptyMessage(1);
                        }
                    }catch (Exception e){
                        // Any exception after the command was sent, including JSON-free parsing
                        // errors, maps to code 2 and its stack trace is printed.
                        messageHandler.sendEmptyMessage(2);
                        e.printStackTrace();
                    }
                    out.close();
                    in.close();
                }catch (Exception e){
                    messageHandler.sendEmptyMessage(3);
                }
            } catch (Exception e) {
                messageHandler.sendEmptyMessage(4);
            }
        }
    }
    /**
     * Avoids doubling the maker's name: manufacturer "acme" with model "acme X1" gives "Acme X1",
     * while model "X1" gives "Acme X1" by joining the two.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Both branches clear the device list with an empty array, show a red message and bring back
     * the refresh button; only the text differs by whether a host lookup succeeded.
     */
    private void showSearchFailure(boolean internetReachable){
        if(internetReachable){
            try {
                JSONArray array = new JSONArray("[]");
                showDevices(array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            statusText.setText("Unable to search devices!");
            statusText.setTextColor(Color.parseColor("#de2209"));
            refreshButton.setVisibility(View.VISIBLE);
        }else {
            try {
                JSONArray array = new JSONArray("[]");
                showDevices(array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            statusText.setText("No Internet connection!");
            statusText.setTextColor(Color.parseColor("#de2209"));
            refreshButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Picks status text and colour from the item count, then builds a new adapter from the parsed
     * Device list; must run on the main thread because it touches views.
     */
    public void showDevices(JSONArray array) {
        if(array.length()>0) {
            statusText.setText("Your Online PC Devices:");
            statusText.setTextColor(Color.parseColor("#2c732d"));
        }else{
            statusText.setText("No Online PC Devices found!");
            statusText.setTextColor(Color.parseColor("#83898E"));
        }
        refreshButton.setVisibility(View.VISIBLE);
        RecyclerView rvDevices = (RecyclerView) ConnectActivity.this.findViewById(R.id.rvDevices);
        devices = Device.fromJsonArray(array);
        DeviceAdapter adapter = new DeviceAdapter(devices,ConnectActivity.this);
        rvDevices.setAdapter(adapter);
        // A new layout manager is set on every call along with the new adapter.
        rvDevices.setLayoutManager(new LinearLayoutManager(this));
    }
    /**
     * Starts the installed app through its launch intent; when none exists, opens the store page
     * for the same package name instead.
     */
    public void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (intent != null) {

            // We found the activity now start the activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // Not installed: open the store page
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(intent);
        }
    }
    @Override
    public void onBackPressed() {
        // Pops fragments only while more than one back-stack entry exists; otherwise decides
        // whether leaving needs confirmation.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 1)
            fm.popBackStack();
        else if (App.status==0 && (App.pcAddress==null ||  App.pcAddress.equals(""))) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle("Really Exit?");
            builder.setMessage("Are you sure you want to exit?");
            builder.setNegativeButton(android.R.string.no, null);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    ConnectActivity.this.finish();
                    // After finishing, the task moves to the background so Yes leaves the app
                    // instead of showing an earlier screen.
                    moveTaskToBack(true);
                }
            });
            builder.create().show();
        }else if (App.status==1 && (App.serverName==null ||  App.serverName.equals(""))) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle("Really Exit?");
            builder.setMessage("Are you sure you want to exit?");
            builder.setNegativeButton(android.R.string.no, null);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    ConnectActivity.this.finish();
                    moveTaskToBack(true);
                }
            });
            builder.create().show();
        }else if (App.status==2) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle("Really Exit?");
            builder.setMessage("Are you sure you want to exit?");
            builder.setNegativeButton(android.R.string.no, null);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    ConnectActivity.this.finish();
                    moveTaskToBack(true);
                }
            });
            builder.create().show();
        }else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so inflated views pick it up.
        UiUtils.applyTheme(this);
        setContentView(R.layout.activity_connect);
        // Registers this instance with App before any views are set up.
        App.setConnectActivity(this);
        mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("Connection Options");
        App.setMode(this,"Connect");
        ipInput = (AutoCompleteTextView) findViewById(R.id.ip_text);
        infoText = (TextView) findViewById(R.id.txtV);
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
        // The help text contains a link, which is clickable only because LinkMovementMethod was
        // set just above.
        infoText.setText(Html.fromHtml("To get the local IP address, goto Tools -> Settings -> Speech Recognition tab from <a href=\"https://www.vendor.example/assistant/\">Braina on PC.</a> Generally, the local network IP address of PC will start with \"192.168\"."));
        infoText.setVisibility(View.VISIBLE);
        statusText = (TextView)findViewById(R.id.txtOD);
        statusText.setVisibility(View.VISIBLE);
        refreshButton=(Button)findViewById(R.id.btnRefreshList);
        // Hidden at start and shown again by showDevices or an error path, so a second search
        // cannot start while one runs.
        refreshButton.setVisibility(View.GONE);
        refreshButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Searches only with a connected network; without one, clears the list and says so
                // straight away without any background task.
                if(isNetworkConnected()){
                    // DeviceListTask posts App.userName, so credentials are reloaded first when
                    // the name is unset.
                    if(App.userName=="" || App.userName==null){
                        App.loadCredentials();
                    }
                    refreshButton.setVisibility(View.GONE);
                    statusText.setText("Searching for online devices...");
                    statusText.setTextColor(Color.parseColor("#83898E"));
                    new DeviceListTask().execute();
                }else if(!isNetworkConnected()) {
                    try {
                        JSONArray array = new JSONArray("[]");
                        showDevices(array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    statusText.setText("No Internet connection!");
                    statusText.setTextColor(Color.parseColor("#de2209"));
                    refreshButton.setVisibility(View.VISIBLE);
                }else{
                    new InternetCheckTask().execute();
                }
            }
        });
        connectionPrefs = new PreferenceStore(this);
        // Suggestions from the saved history appear after one typed character.
        ipInput.setThreshold(1);
        ipHistory = new ArrayList<String>();
        ipSet = new HashSet<String>();
        ipAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, ipHistory);
        // The history and its adapter are attached only when a saved list exists; ipSet then
        // becomes the stored set so later saves add to it.
        if (connectionPrefs.getIpList() != null) {
            ipSet = connectionPrefs.getIpList();
            ipHistory.addAll(ipSet);
            ipInput.setAdapter(ipAdapter);
        }
        ipInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                 }
        });

        connectButton = (ActionProcessButton) findViewById(R.id.btnSignIn);
        // Endless mode shows an animated loader while progress sits between 0 and 100, matching
        // the 50 set on tap and the 100 or 0 set by messageHandler.
        connectButton.setMode(ActionProcessButton.Mode.ENDLESS);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoText.setText("");
                // Trimmed so stray spaces do not break the lookup in PcHandshakeTask.
                ipAddress = ipInput.getText().toString().trim();
                if (!ipAddress.equals("")) {
                    if (!ipAddress.contains(".")) {
                        Toast.makeText(
                                ConnectActivity.this,
                                "Please enter IP address in this format: xxx.xxx.xxx.xxx. For example: 192.168.0.100",
                                Toast.LENGTH_LONG).show();
                        infoText.setText(Html.fromHtml("To get the IP address, goto Tools -> Settings -> Speech Recognition tab from <a href=\"https://www.vendor.example/assistant/\">Braina on PC.</a>"));
                        return;
                    }
                    connectButton.setProgress(50);
                    connectButton.setLoadingText("Connecting...");
                    // Disabled until messageHandler gets a code, which stops a second handshake
                    // thread from starting with the same shared ipAddress.
                    connectButton.setEnabled(false);
                    Thread thread = new Thread(new PcHandshakeTask());
                    thread.start();
                }else{
                    Toast.makeText(
                            ConnectActivity.this,
                            "Please enter IP address.",
                            Toast.LENGTH_LONG).show();
                    infoText.setText(Html.fromHtml("To get the IP address, goto Tools -> Settings -> Speech Recognition tab from <a href=\"https://www.vendor.example/assistant/\">Braina on PC.</a>"));
                }
            }
        });
        aiButton = (Button)findViewById(R.id.btn_CtoAI);
        aiButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                //Switch to AI Mode
                SharedPreferences.Editor editor = PreferenceStore.getPrefs().edit();
                // Chat mode 2 and App.status 2 are saved before leaving, so the back handler and
                // later screens see this mode.
                editor.putInt("cmode",2);//set chat mode
                editor.commit();
                App.status = 2;
                ConnectActivity.this.openApp(ConnectActivity.this,"com.pelbevik.braina_ai_chat_command");
            }
        });
        // Checking credentials
        if(!App.hasCredentials()){
            Intent intent= new Intent(ConnectActivity.this,LoginActivity.class);
            startActivityForResult(intent, 159);
            ConnectActivity.this.finish();
        }else{
            new DeviceListTask().execute();
        }
    }
    /**
     * Runs the host lookup off the main thread and hands the result to showSearchFailure in
     * onPostExecute, which runs on the main thread.
     */
    private class InternetCheckTask extends AsyncTask<Void, Void, Void> {
        boolean reachable = false;
        @Override
        protected Void doInBackground(final Void... params) {
            try {
                InetAddress ipAddress = InetAddress.getByName("google.com");
                reachable = !ipAddress.equals("");
            } catch (Exception e) {
                e.printStackTrace();
                // A failed lookup means no Internet, which selects the "No Internet connection!"
                // message.
                reachable = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            showSearchFailure(reachable);
        }
    }
    /**
     * Posts the user name as form field idu to the device-list service and shows the returned JSON
     * array; any failure on the way ends in the exception handler below.
     */
    private class DeviceListTask extends AsyncTask<Void, Void, Void> {
        String ret ="";

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                URL url = null;
                try {
                    url = new URL("https://devices.vendor.example/getlst.php");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                HttpsURLConnection conn = null;
                try {
                    conn = (HttpsURLConnection) url.openConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    conn.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Both timeouts are 10 seconds, so a silent server turns into an exception and the
                // failure path instead of a hang.
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(10000 /* milliseconds */);
                // A custom socket factory from SslFactoryProvider is used for this connection
                // instead of the default one.
                conn.setSSLSocketFactory(new SslFactoryProvider().createSocketFactory());
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idu", App.userName);

                // Encodes the form body, e.g. idu=name%40mail for "name@mail", matching the
                // urlencoded content type.
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                conn.getResponseCode();
                InputStream inputStream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String buff;
                // Joins all lines with no separator, which keeps a JSON array intact because line
                // breaks inside it are only whitespace.
                while ((buff = reader.readLine()) != null) {
                    ret += buff;
                }
                reader.close();
                conn.disconnect();
                ret = ret.trim();
                if (ret != "") {
                    // Must be a JSON array; anything else throws JSONException and goes to the
                    // failure path.
                    final JSONArray array = new JSONArray(ret);
                    // showDevices touches views, so it is posted to the main thread from this
                    // background method.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDevices(array);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONArray array = new JSONArray("[]");
                                showDevices(array);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // A failed search says so, after checking that the Internet is reachable
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // AsyncTask must be started from the main thread, so the fallback check is
                        // posted there rather than started from this worker.
                        new InternetCheckTask().execute();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {

        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu2, menu);
        return true;
    }

    /**
     * Every item returns true, so the menu event counts as handled whatever was chosen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Intent intent ;
        switch (item.getItemId()) {
            case R.id.action_about:
                intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.action_logout:
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle("Logout Confirmation");
                // The confirmation text includes the current account summary so the user sees
                // which account is signed out.
                builder.setMessage("Are you sure you want to logout?\n"+AccountInfo.getSummary());
                builder.setNegativeButton(android.R.string.no, null);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // After logout a fresh copy of this activity is started, whose onCreate
                        // sends the user to login when no credentials remain.
                        App.logout();
                        final Intent intent = new Intent(ConnectActivity.this, ConnectActivity.class);
                        startActivityForResult(intent, 1);
                    }
                });
                androidx.appcompat.app.AlertDialog alert = builder.create();
                alert.show();
                break;
            case R.id.action_help:
                Intent intent1 = new Intent(this, HelpActivity.class);
                // NEW_TASK starts help in its own task instead of on top of this activity's stack.
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
                break;
            default:
                break;
        }//closing switch option
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
