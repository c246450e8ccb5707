/*
 * Signs a user in. The button checks that both fields are filled, disables itself and runs
 * SignInTask. That task posts the user name, password and device id as a form over HTTPS and reads
 * the whole reply. Back on the main thread the reply is judged: null means the request failed, and
 * anything not starting with "lsuccess:" is a refusal. A success is encrypted with a key derived
 * from the password and the IV parsed from the "mba" preference, then committed with the password.
 * AccountInfoGrabber then reloads the account, and the activity finishes with RESULT_OK.
 */
package com.pelbevik.braina.ui.login;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelbevik.braina.App;
import com.pelbevik.braina.PreferenceStore;
import com.pelbevik.braina.R;
import com.pelbevik.braina.SslFactoryProvider;
import com.pelbevik.braina.UiUtils;
import com.pelbevik.braina.util.CryptoUtil;
import com.pelbevik.braina.util.account.AccountInfoGrabber;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sign-in screen. A reply "lsuccess:<user>:<token>" is stored encrypted as "kc", with the key
 * derived from the password (kept as "ps") and the IV from "mba", the way App reads it back.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText userNameInput;
    private EditText passwordInput;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyTheme(this);
        setContentView(R.layout.activity_login);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        getSupportActionBar().setTitle("Sign in");
        userNameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user name is trimmed, but the password is kept exactly as typed, because
                // every character of it changes the derived key.
                String user = userNameInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                if (user.equals("") || password.equals("")) {
                    Toast.makeText(LoginActivity.this, "Please enter user name and password.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Disabling the button keeps a second task from starting while one runs;
                // onPostExecute enables it again on every outcome.
                loginButton.setEnabled(false);
                new SignInTask(user, password).execute();
            }
        });
    }

    /**
     * Runs the request off the main thread and returns the trimmed reply, or null when any step
     * throws, which onPostExecute reports as a connection problem.
     */
    private class SignInTask extends AsyncTask<Void, Void, String> {
        private final String user;
        private final String password;

        SignInTask(String user, String password) {
            this.user = user;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String response = "";
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL("https://portal.example/login/signin.php").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Timeouts are in milliseconds: 5 s to connect and 7 s per read; either one
                // expiring throws into the catch and gives null.
                connection.setReadTimeout(7000);
                connection.setConnectTimeout(5000);
                connection.setSSLSocketFactory(new SslFactoryProvider().createSocketFactory());
                // Uri.Builder percent-encodes each value, so getEncodedQuery gives a body of the
                // form un=...&pw=...&dev=..., as the form content type expects.
                String query = new Uri.Builder()
                        .appendQueryParameter("un", user)
                        .appendQueryParameter("pw", password)
                        .appendQueryParameter("dev", App.getDeviceUuid())
                        .build().getEncodedQuery();
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // Lines are joined without their line breaks, so a reply of several lines arrives
                // as one string before trim.
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = br.readLine()) != null)
                    response += line;
                return response.trim();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // Enabled first, so the user can retry after any of the early returns below.
            loginButton.setEnabled(true);
            if (response == null) {
                Toast.makeText(LoginActivity.this, "Unable to sign in. Please check Internet connection.", Toast.LENGTH_LONG).show();
                return;
            }
            if (!response.startsWith("lsuccess:")) {
                Toast.makeText(LoginActivity.this, "Sign in failed! Please check user name and password.", Toast.LENGTH_LONG).show();
                return;
            }
            SharedPreferences prefs = PreferenceStore.getPrefs();
            // "mba" is the text form of the IV, e.g. "[12, -7, ...]", as App parses it.
            String ivC = prefs.getString("mba", null);
            // Strips the brackets and splits on ", ": "[12, -7]" gives {"12", "-7"}, which parse
            // to the bytes 12 and -7. AccountTest parses the IV the same way to build a matching
            // credential.
            String[] byteValues = ivC.substring(1, ivC.length() - 1).split(", ");
            byte[] iv = new byte[byteValues.length];
            for (int i = 0; i < iv.length; i++)
                iv[i] = Byte.parseByte(byteValues[i]);
            try {
                // The whole reply is encrypted, prefix included; since deriveKey is deterministic,
                // the same password later re-derives the key needed to decrypt it.
                String kc = CryptoUtil.encrypt("AES/CBC/PKCS5Padding", response, CryptoUtil.deriveKey(password), iv);
                // commit writes synchronously, so both values are stored before the account is
                // reloaded below and the activity finishes.
                prefs.edit().putString("ps", password).putString("kc", kc).commit();
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(LoginActivity.this, "Unable to store the sign-in.", Toast.LENGTH_LONG).show();
                return;
            }
            // Reads the credential back, which fills App.userName for the toast, so it has to come
            // after the commit.
            AccountInfoGrabber.init();
            Toast.makeText(LoginActivity.this, "Signed in as " + App.userName, Toast.LENGTH_SHORT).show();
            // RESULT_OK tells a caller that started this screen for a result that the sign-in
            // succeeded.
            setResult(RESULT_OK);
            finish();
        }
    }
}
