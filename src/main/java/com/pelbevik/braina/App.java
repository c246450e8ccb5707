/*
 * Holds the app-wide connection state and drives it from process start to logout. At start it sets
 * up the preference store, posts the stored login to a portal on a background thread and
 * initialises AccountInfoGrabber. Stored credentials are decrypted from preferences with a key
 * derived from the stored password and an IV kept as text, then cut to the part after "lsuccess:".
 * connect() looks up the relay host when none is known, opens a TLS socket, sends the login
 * payload and starts a ServerReader thread, which turns server lines into MainActivity messages
 * and schedules connect() again after failures. The socket, reader, writer and flags are static
 * and shared by the UI thread, AsyncTasks, timers and the reader thread.
 */
package com.pelbevik.braina;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.pelbevik.braina.util.CryptoUtil;
import com.pelbevik.braina.util.account.AccountInfoGrabber;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Android builds this Application before any activity and calls onCreate on it; the static fields
 * below are how activities, tasks and timers reach the shared state.
 */
public class App extends Application
{
    /**
     * Set true only once the login payload has been sent on a fresh socket; ServerReader keeps
     * reading only while it stays true, and the failure paths below set it false.
     */
    public static boolean connected;
    /**
     * Compared in SocketConnectTask with "Connect" to decide whether MainActivity is asked for the
     * active window list after connecting.
     */
    private static String mode = "";
    private static App instance;
    /**
     * The portal login thread from login(); it makes one request and ends.
     */
    public Thread loginThread;
    private static MainActivity mainActivity;
    private static ConnectActivity connectActivity;
    public static boolean loggedIn = false;
    /**
     * Empty until ServerAddressTask fills it; connect() treats an empty host or port as a cue to
     * look the address up first.
     */
    public static String serverHost = "";
    /**
     * Kept as text and parsed, after trim(), only when the socket is opened.
     */
    public static String serverPort = "";
    public static String pcAddress = "";
    public static  String serverName = "";
    public static  String accountName = "";
    /**
     * The live relay socket. Each ServerReader captures it when built and stops once it no longer
     * matches, so setting this to null or to a new socket is how an old reader is told to end.
     */
    public static SSLSocket socket = null;
    public static String userName = "";

    /**
     * Shared streams of the current socket, opened by SocketConnectTask and closed by it before
     * the next connect; ServerReader swaps in its own reader when it starts.
     */
    public static BufferedReader reader = null;
    public static PrintWriter writer = null;

    /**
     * Set by scheduleUiUpdate before the delayed screen refresh.
     */
    public static short status = 0;

    /**
     * Counts null reads (end of stream) in ServerReader across readers; a "rep:" line resets it to
     * 0, and the third null without such a reset opens ConnectActivity.
     */
    static int reconnectCount = 0;

    /**
     * Only checks that kc is stored; it neither decrypts it nor looks at ps or the IV.
     */
    public static boolean hasCredentials() {
        SharedPreferences prefs = PreferenceStore.getPrefs();
        String keyB64=prefs.getString("kc", null);
        return !(keyB64 == null);
    }

    /**
     * Decrypts the stored kc value, returns the part after "lsuccess:" and also sets userName to
     * that part's text before the first colon. Without a stored IV both come out empty; a
     * decryption error is only printed, and the still-encrypted text is then cut the same way.
     */
    public static String loadCredentials() {

        String keyB64;
        byte[] iv = null;
        String password;
        String loginUN  = "";

        SharedPreferences prefs = PreferenceStore.getPrefs();
        String ivC = prefs.getString("mba", null);
        keyB64=prefs.getString("kc","notfound");
        password=prefs.getString("ps", "notfound");

        // The early return gives an empty string when kc or ps was never stored.
        if(keyB64=="notfound" || password=="notfound")
            return loginUN;

        // the stored IV is the text form of a byte array, e.g. "[1, 2, 3]"
        if(ivC!=null) {
            try {

                // Strips the brackets and splits on ", ", so "[1, 2, 3]" gives bytes 1, 2, 3; a
                // value that does not parse throws NumberFormatException, which none of the
                // catches below take, so it leaves the method.
                String ivE = ivC.substring(1, ivC.length() - 1);
                String[] byteValues = ivE.split(", ");

                iv = new byte[byteValues.length];
                for (int i = 0, len = iv.length; i < len; i++) {
                    iv[i] = Byte.parseByte(byteValues[i]);
                }


                // The AES key comes from the stored ps value, so the same password and IV must
                // match those used when kc was written.
                SecretKey sKey = CryptoUtil.deriveKey(password);
                keyB64 = CryptoUtil.decrypt("AES/CBC/PKCS5Padding", keyB64, sKey, iv);
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            } catch (InvalidKeySpecException e1) {
                e1.printStackTrace();
            } catch (BadPaddingException e1) {
                e1.printStackTrace();
            } catch (InvalidKeyException e1) {
                e1.printStackTrace();
            } catch (InvalidAlgorithmParameterException e1) {
                e1.printStackTrace();
            } catch (NoSuchPaddingException e1) {
                e1.printStackTrace();
            } catch (IllegalBlockSizeException e1) {
                e1.printStackTrace();
            }
        } else {
            // With no IV the key cannot be decrypted, so it is treated as empty and the method
            // returns an empty name.
            keyB64="";
        }

        if(keyB64!="") {
            // indexOf plus 9 skips the nine characters of "lsuccess:", so a decrypted
            // "lsuccess:bob:abc" becomes "bob:abc".
            keyB64 = keyB64.substring(keyB64.indexOf("lsuccess:")+9, keyB64.length());
        }

        // The text before the first colon is the user name, written to the shared userName as
        // well; "bob:abc" gives "bob".
        loginUN = keyB64.split(":")[0];
        userName = loginUN;
        return keyB64;
    }

    /**
     * Decodes kc exactly as loadCredentials does but leaves userName alone, and returns the
     * decoded text, a "#" and the stored device id, e.g. "bob:abc#" followed by the diu value. An
     * unset diu is appended as the text "null" by string concatenation; a missing kc or ps gives
     * an empty payload.
     */
    public static String buildLoginPayload() {
        String keyB64;
        byte[] iv = null;
        String password;
        String deviceUuid;
        String loginPayload  = "";

        SharedPreferences prefs = PreferenceStore.getPrefs();
        String ivC = prefs.getString("mba", null);
        deviceUuid=prefs.getString("diu", null);
        keyB64=prefs.getString("kc","notfound");
        password=prefs.getString("ps", "notfound");

        if(keyB64=="notfound" || password=="notfound")
            return loginPayload;

        if(ivC!=null) {
            try {

                String ivE = ivC.substring(1, ivC.length() - 1);
                String[] byteValues = ivE.split(", ");

                iv = new byte[byteValues.length];
                for (int i = 0, len = iv.length; i < len; i++) {
                    iv[i] = Byte.parseByte(byteValues[i]);
                }


                SecretKey sKey = CryptoUtil.deriveKey(password);
                keyB64 = CryptoUtil.decrypt("AES/CBC/PKCS5Padding", keyB64, sKey, iv);
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            } catch (InvalidKeySpecException e1) {
                e1.printStackTrace();
            } catch (BadPaddingException e1) {
                e1.printStackTrace();
            } catch (InvalidKeyException e1) {
                e1.printStackTrace();
            } catch (InvalidAlgorithmParameterException e1) {
                e1.printStackTrace();
            } catch (NoSuchPaddingException e1) {
                e1.printStackTrace();
            } catch (IllegalBlockSizeException e1) {
                e1.printStackTrace();
            }
        } else {
            keyB64="";
        }

        if(keyB64!="") {
            keyB64 = keyB64.substring(keyB64.indexOf("lsuccess:")+9, keyB64.length());
        }

        loginPayload=keyB64+"#"+deviceUuid;
        return loginPayload;
    }

    /**
     * Null until onCreate runs; retry timers in ServerReader reach connect() through it.
     */
    public static App getInstance() {
        return instance;
    }

    /**
     * Returns null when no device id was ever stored.
     */
    public static String getDeviceUuid() {
        SharedPreferences prefs = PreferenceStore.getPrefs();
        return prefs.getString("diu", null);
    }

    /**
     * Removes the stored key and ip, so hasCredentials() turns false and later socket connects
     * stop before opening a socket. commit() writes synchronously, so the removal is done before
     * the socket is dropped below.
     */
    public static void logout() {
        SharedPreferences.Editor prefEdit = PreferenceStore.getPrefs().edit();
        prefEdit.putString("kc",null);
        prefEdit.putString("ip", null);
        prefEdit.commit();

        userName = "";
        connected = false;
        if(socket!=null) {
            // Let go before it is closed, so its reader thread ends without reconnecting
            SSLSocket old = socket;
            socket = null;
            try {
                old.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        pcAddress = null;
        // An empty host makes the next connect() look the relay address up again.
        serverHost = "";
        AccountInfoGrabber.clear();
    }

    /**
     * Starts a thread that posts the decoded key, the device id and the phone maker and model to
     * the portal, then sets loggedIn from the reply: "ok" sets it true, text starting with "fail"
     * sets it false and logs out, anything else sets it false. Any exception, network failures
     * included, is printed and leaves loggedIn as it was.
     */
    private void login() {
        loginThread = new Thread(new Runnable() {
            // These fields are initialised when the Runnable is built on the calling thread, so
            // the IV and device id are read at login() time, not when the thread runs.
            String response = "";
            SharedPreferences prefs = PreferenceStore.getPrefs();
            String ivC = prefs.getString("mba", null);
            String deviceId = prefs.getString("diu", null);

            @Override
            public void run() {
                try {
                    String url = "https://portal.example/login/checkpcl.php";

                    String keyB64;
                    byte[] iv = null;
                    String password;

                    keyB64=prefs.getString("kc","notfound");
                    password=prefs.getString("ps", "notfound");

                    // Without a stored key or password the thread ends with no request and
                    // loggedIn false.
                    if(keyB64=="notfound" || password=="notfound") {
                        loggedIn = false;
                        return;
                    }

                    String challenge;
                    try {
                        // Unlike the static helpers, a missing IV leaves kc undecrypted instead of
                        // emptied, and it is still cut at "lsuccess:" below.
                        if (ivC!=null) {
                            String ivE = ivC.substring(1, ivC.length()-1);
                            String[] byteValues = ivE.split(", ");

                            iv = new byte[byteValues.length];
                            for (int i = 0, len = iv.length; i < len; i++) {
                                iv[i] = Byte.parseByte(byteValues[i]);
                            }
                            SecretKey sKey=CryptoUtil.deriveKey(password);
                            keyB64=CryptoUtil.decrypt("AES/CBC/PKCS5Padding", keyB64,sKey,iv);
                        }
                    } catch (NoSuchAlgorithmException e1) {
                        e1.printStackTrace();
                    } catch (InvalidKeySpecException e1) {
                        e1.printStackTrace();
                    } catch (BadPaddingException e1) {
                        e1.printStackTrace();
                    } catch (InvalidKeyException e1) {
                        e1.printStackTrace();
                    } catch (InvalidAlgorithmParameterException e1) {
                        e1.printStackTrace();
                    } catch (NoSuchPaddingException e1) {
                        e1.printStackTrace();
                    } catch (IllegalBlockSizeException e1) {
                        e1.printStackTrace();
                    }

                    challenge = keyB64.substring(keyB64.indexOf("lsuccess:")+9, keyB64.length());

                    response = "";

                    URL requestUrl;
                    HttpsURLConnection connection;
                    requestUrl = new URL(url);
                    connection = (HttpsURLConnection) requestUrl.openConnection();
                    connection.setRequestMethod("POST");

                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Reads give up after 7 s and connects after 5 s; either timeout lands in the
                    // outer catch.
                    connection.setReadTimeout(7000);
                    connection.setConnectTimeout(5000);
                    userName = challenge.split(":")[0];

                    // TLS sockets come from SslFactoryProvider, the same provider used for the
                    // relay socket and the address lookup.
                    SslFactoryProvider ssl = new SslFactoryProvider();
                    connection.setSSLSocketFactory(ssl.createSocketFactory());

                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("dev", deviceId)
                            .appendQueryParameter("ck", challenge)
                            .appendQueryParameter("cname", Build.MANUFACTURER+" "+Build.MODEL);
                    // Yields a URL-encoded form body of the shape dev=...&ck=...&cname=... for the
                    // POST.
                    String query = builder.build().getEncodedQuery();
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    connection.connect();
                    // getResponseCode sends the request and waits for the status, which is not
                    // checked here; an error status makes getInputStream throw into the outer
                    // catch.
                    connection.getResponseCode();


                    InputStream is=connection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line="";
                    while((line=br.readLine())!=null)
                        response+=line;
                    br.close();
                    connection.disconnect();

                    // Reply lines are joined without separators and trimmed before matching, so
                    // surrounding spaces do not change the outcome.
                    if (response.trim().equals("ok"))
                        loggedIn=true;
                    else if(response.trim().startsWith("fail")) {
                        loggedIn=false;
                        // A "fail" reply also clears the stored key and the connection state.
                        logout();
                    }
                    else
                        loggedIn=false;

                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        loginThread.start();
    }

    public static void setConnectActivity(ConnectActivity act) {
        connectActivity=act;
    }

    /**
     * status is set at once, and the screen refresh follows 1 s later. Each call starts a new
     * Timer, which ends once it has run.
     */
    public static void scheduleUiUpdate(short stat) {
        status=stat;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside the task lets this Timer's thread end after its single
                // run.
                timer.cancel();
                // mainActivity is checked again on the UI thread because setMainActivity may clear
                // it between the post and the run.
                if (mainActivity == null)
                    return;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mainActivity!=null)
                            mainActivity.updateConnectionStatus();
                    }
                });
            }
        }, 1000);
    }

    /**
     * The activity argument is ignored; only the mode text is kept.
     */
    public static void setMode(Activity act, String mod) {
        mode = mod;
    }

    public static void setMainActivity(MainActivity act) {
        mainActivity = act;
    }
    /**
     * The current ServerReader thread; each connect attempt replaces it in onPostExecute.
     */
    Thread readerThread = null;

    /**
     * A missing host or port runs the address lookup first, and the socket connect follows once
     * a host is found.
     */
    public void connect() {
        if(serverHost.equals("")||serverPort.equals("")) {
            new ServerAddressTask().execute();
        }
        else {
            new SocketConnectTask().execute();
        }
    }

    /**
     * Looks for isWifiApEnabled by name among WifiManager's declared methods and calls it by
     * reflection; when no such method exists or the call fails, the result is false.
     */
    public boolean isHotspotOn() {
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        Method[] methods = wm.getClass().getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals("isWifiApEnabled")) {
                try {
                    // The first method of that name decides, and its result is unboxed to the
                    // return value.
                    return (Boolean) m.invoke(wm);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which counts as not
        // connected.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 23 the active network's capabilities decide, and null capabilities, as with no
        // active network, mean not Wi-Fi; older releases ask for the Wi-Fi NetworkInfo directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (nc != null) {
                return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            } else {
                return false;
            }
        } else {
            return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        }
    }

    /**
     * Opens the relay connection off the UI thread: it resolves serverHost, makes a TLS socket to
     * serverPort, reads one greeting line, sends the login payload and an empty line, and marks
     * connected. onPostExecute then starts a fresh ServerReader whatever the outcome, and that
     * reader either reads the socket or, finding connected false, schedules another connect() in 5
     * s.
     */
    private class SocketConnectTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            // An open socket is closed before a new one is made, so repeated connects never hold
            // two sockets. It is let go first, so its reader thread ends without reconnecting, and
            // closed before the reader: that ends the reader's pending read, which holds its lock.
            if(socket!=null && socket.isConnected())
            {
                SSLSocket old = socket;
                socket = null;
                try {
                    old.close();
                    if(reader !=null) {
                        reader.close();
                        reader = null;
                    }
                    if(writer !=null) {
                        writer.close();
                        writer = null;
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                connected = false;
            }

            // With no stored key no socket is made; the reader started afterwards still schedules
            // a retry when connected is false.
            if(!hasCredentials())
                return null;

            String destinationHost = "";
            SslFactoryProvider ssl = new SslFactoryProvider();
            SSLSocketFactory factory = ssl.createSocketFactory();
            try {
                // Resolves the host name to an address; on failure the destination is left empty
                // and connected is marked false.
                destinationHost = InetAddress.getByName(serverHost).getHostAddress();
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
                destinationHost = "";
                connected = false;
            }

            try {
                // parseInt throws on a non-numeric port, and that lands in the outer catch like
                // any connect or handshake failure.
                socket = (SSLSocket) factory.createSocket(destinationHost, Integer.parseInt(serverPort.trim()));
                // Starting the handshake here makes TLS errors surface now, before any data is
                // read.
                socket.startHandshake();
                Log.d("APP:", "handshake done");
                try {
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    // the server's greeting line is read and ignored
                    reader.readLine();
                    String loginPayload = "";

                    writer = new PrintWriter(new BufferedWriter(
                            new OutputStreamWriter(socket.getOutputStream())));

                    loginPayload = buildLoginPayload();

                    // The payload line is followed by an empty line and flushed in one go before
                    // connected turns true.
                    writer.println(loginPayload);
                    writer.println();
                    writer.flush();
                    connected = true;

                    if (mainActivity != null) {
                        // In "Connect" mode MainActivity is asked on the UI thread to send
                        // "activewinlist"; the "actwinlst:" reply is what ServerReader shows in
                        // ConnectActivity.
                        if (mode == "Connect")
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("ConnectSslAsync:", "mActivity.sendtoS(actwinlist)");
                                    mainActivity.sendTextToPc("activewinlist");
                                }
                            });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    connected = false;
                }


            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d("APP:", "handshake false");
                connected = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A blocked socket read does not end on interrupt, so the old reader actually stops
            // through its own-socket check once socket has been replaced.
            if (readerThread != null) {
                readerThread.interrupt();
                readerThread = null;
            }

            // The new reader is built on the main thread after doInBackground, so it captures the
            // socket that was just opened, or null if none was.
            readerThread = new Thread(new ServerReader());
            readerThread.start();
        }
    }

    /**
     * Reads server lines until connected drops. "ping" sends message 18. "rep:" stores the reply
     * and sends message 9. "actwinlst:" carries a JSON array that is shown in ConnectActivity. Any
     * failure sets connected = false and retries connect() after 5 s. A reader whose socket was
     * let go (a reconnect or logout) just ends.
     */
    public static class ServerReader implements Runnable {
            /**
             * Compared with the static socket after each read and in the catch, so this reader
             * knows whether it is still the current one.
             */
            private final SSLSocket own = socket;

            @Override
            public void run() {
                try {
                    if(connected) {

                        // Replaces the shared reader with one on the current socket's stream; the
                        // greeting line was already read by SocketConnectTask.
                        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                        String read;
                        while (connected) {
                            read = reader.readLine();
                            if (own != socket)
                                return;
                            // Each null raises reconnectCount; on the third without a "rep:"
                            // reset, ConnectActivity is opened with request code 1 and this reader
                            // ends without scheduling a retry.
                            if (read == null) {

                                reconnectCount++;
                                if (reconnectCount > 2) {
                                    Intent i = new Intent(mainActivity, ConnectActivity.class);
                                    mainActivity.startActivityForResult(i, 1);
                                    break;
                                }
                                continue;
                            }
                            Log.d("ReadServerAsync Reply:", read);
                            if (read.equals("ping")) {
                                mainActivity.sendMessage(18);
                            } else if (read.startsWith("rep:")) {
                                // Everything after "rep:" becomes MainActivity.pendingResponse, so
                                // "rep:done" stores "done"; a reply also resets reconnectCount.
                                MainActivity.pendingResponse = read.substring(read.indexOf("rep:") + 4, read.length());
                                if (MainActivity.pendingResponse != null) {
                                    mainActivity.sendMessage(9);
                                    reconnectCount = 0;
                                } else {
                                    mainActivity.sendMessage(2);
                                }
                            } else {

                                if (read.trim().startsWith("actwinlst:")) {
                                    try {
                                        String t = read.trim();
                                        // indexOf plus 10 skips the ten characters of
                                        // "actwinlst:"; text that is not a valid JSON array is
                                        // printed and the line dropped, and other unknown lines
                                        // are ignored.
                                        t = t.substring(t.indexOf("actwinlst:") + 10, t.length());
                                        final JSONArray devices = new JSONArray(t);
                                        // connectActivity must have been set through
                                        // setConnectActivity before such a line arrives.
                                        connectActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d("ReadServerThread:", "runOnUiThread");
                                                connectActivity.showDevices(devices);
                                            }
                                        });
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Started while not connected, as after a failed connect, so another
                        // connect() runs in 5 s on a new Timer.
                        Timer t = new Timer();
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                App.getInstance().connect();
                            }
                        }, 5000);
                    }
               }
                catch(Exception ex)
                {
                    if(own != socket)
                        return;
                    connected = false;
                    // The retry goes through getInstance() because this nested class is static and
                    // holds no App reference.
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            App.getInstance().connect();
                        }
                    }, 5000);
                }
        }
    }

    /**
     * Looks up the relay address over HTTPS off the UI thread and, when a host is found, starts
     * connect() again from onPostExecute.
     */
    private class ServerAddressTask extends AsyncTask<Void, Void, Void> {
        /**
         * Collects the response body across lines; the task instance is used for one lookup only.
         */
        String address = "";
        @Override
        protected Void doInBackground(Void... voids) {
            try
            {
                // The lookup reads a body such as "serve:<address>" and strips the prefix into
                // serverHost. The port is always set to 8001. Every exception is dropped, and then
                // serverPort keeps its old value.
                String url = "https://www.vendor.example/app/update/sserve.txt";

                URL requestUrl=null;
                try {
                    requestUrl = new URL(url);
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }

                HttpsURLConnection connection = null;
                try {
                    // The inner catches only print; a null requestUrl or connection then fails on
                    // its next use and ends in the outer catch.
                    connection = (HttpsURLConnection) requestUrl.openConnection();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                try {
                    // POST is set but no body is written; only the reply is read.
                    connection.setRequestMethod("POST");
                } catch (ProtocolException e1) {
                    e1.printStackTrace();
                }
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setReadTimeout(4000);
                connection.setConnectTimeout(5000);

                SslFactoryProvider ssl = new SslFactoryProvider();
                connection.setSSLSocketFactory(ssl.createSocketFactory());

                connection.connect();
                connection.getResponseCode();
                InputStream is=connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line="";
                while((line=br.readLine())!=null)
                    address+=line;
                br.close();
                connection.disconnect();

                // "serve:" is cut only when the trimmed body starts with it, so
                // "serve:relay.example" gives "relay.example"; any other body becomes the host as
                // it is.
                address=address.trim();
                if(address.startsWith("serve:"))
                    address = address.substring(address.indexOf("serve:")+6 , address.length());

                // An empty body still overwrites serverHost with "", which keeps onPostExecute
                // from connecting.
                serverHost = address;
                serverPort = "8001";

            } catch (Exception ex) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The looked-up relay is connected to at once
            if(!serverHost.equals(""))
                connect();
        }
    }


    /**
     * instance is set first so getInstance() answers for everything started below and for later
     * retry timers. PreferenceStore is built with the application before login() and
     * AccountInfoGrabber.init(), so the portal login starts in the background as soon as the
     * process starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        new PreferenceStore(instance);

        login();

        AccountInfoGrabber.init();
    }

    /**
     * Only calls the superclass; no socket, thread or timer is closed here.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
