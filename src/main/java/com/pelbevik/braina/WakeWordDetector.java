package com.pelbevik.braina;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

import edu.cmu.pocketsphinx.a_2;
import edu.cmu.pocketsphinx.d;
import edu.cmu.pocketsphinx.e;
import edu.cmu.pocketsphinx.f;
import edu.cmu.pocketsphinx.g;

/**
 * Listens for the keyword "BRAINA" and, when it is heard, hands control to MainActivity's own
 * listening.
 */
public class WakeWordDetector implements e  {

    private f recognizer;
    protected boolean listening = false;
    public boolean active = false;
    private Context context;

    public WakeWordDetector(Context context) {
        this.context = context;
        setupRecognizerAsync();
        // Set before the background setup finishes; listening becomes true only after setup
        // succeeds and startListening runs.
        active = true;
    }

    /**
     * The setup runs off the main thread, and onPostExecute starts listening on the main thread.
     * Listening starts only if no IOException occurred, and a detector shut down meanwhile
     * releases the new recognizer instead. After a failure recognizer stays null, so
     * startListening, stopListening and shutdown do nothing.
     */
    private void setupRecognizerAsync() {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    a_2 assets = new a_2(context);
                    File assetDir = assets.f();
                    setupRecognizer(assetDir);
                    return null;
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception result) {
                if (result == null) {
                    if (active)
                        startListening();
                    else
                        shutdown();
                }

            }
        }.execute();
    }

    private void setupRecognizer(File assetsDir) throws IOException {
        g configuration = g.a();
        configuration.c(new File(assetsDir, "en-us-ptm"));
        configuration.d(new File(assetsDir, "8585.dic"));
        configuration.f(1e-20f);

        recognizer = configuration.b();

        recognizer.h(this);
        // The search name "wakeup" must match the one passed in startListening.
        recognizer.g("wakeup",
                "BRAINA");
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void a(Exception e) {

    }

    @Override
    public void b() {

    }

    @Override
    public void c(d hypothesis) {
        recognizer.i();
        if (hypothesis != null) {
            String text = hypothesis.b();
            text.contains("BRAINA");
        }
    }

    @Override
    public void d(d hypothesis) {
        if (hypothesis == null)
            return;
        String text = hypothesis.b();
        // This is a substring test, so any hypothesis containing "BRAINA" counts as a match.
        if (text.contains("BRAINA"))
        {
            if (recognizer.i())
            {
                ((MainActivity)context).startListening();
            }
        }

    }

    public void shutdown() {
        if (recognizer != null) {
            recognizer.i();
            recognizer.j();
        }
        active = false;
    }
    public void startListening() {
        if (recognizer != null) {
            recognizer.k("wakeup");
            listening = true;
        }
    }
    public void stopListening() {
        if (recognizer != null) {
            recognizer.i();
            listening = false;
        }
    }
}
