/*
 * Listens in the background for a spoken wake phrase with PocketSphinx and hands control to
 * MainActivity when it is heard. The constructor starts an asynchronous setup that syncs the model
 * assets, builds the recognizer with a keyphrase search named "wakeup" and then starts listening.
 * Partial results are checked for the phrase; a match stops the recognizer and calls
 * MainActivity.startListening, so the context must be a MainActivity. startListening and
 * stopListening toggle the search, and shutdown releases the recognizer.
 */
package com.pelbevik.braina;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

public class WakeWordDetector implements RecognitionListener  {

    private SpeechRecognizer recognizer;
    protected boolean listening = false;
    /**
     * Set true in the constructor right after setup starts; onPostExecute runs later on the main
     * thread, so it sees true unless shutdown was called in between.
     */
    public boolean active = false;
    private Context context;

    public WakeWordDetector(Context context) {
        this.context = context;
        setupRecognizerAsync();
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
                    Assets assets = new Assets(context);
                    // syncAssets copies the bundled model files to a local directory, where
                    // setupRecognizer then looks for the acoustic model and dictionary.
                    File assetDir = assets.syncAssets();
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
        SpeechRecognizerSetup configuration = SpeechRecognizerSetup.defaultSetup();
        configuration.setAcousticModel(new File(assetsDir, "en-us-ptm"));
        configuration.setDictionary(new File(assetsDir, "8585.dic"));
        configuration.setKeywordThreshold(1e-20f);

        recognizer = configuration.getRecognizer();

        recognizer.addListener(this);
        // The name "wakeup" is what startListening passes to select this keyphrase search.
        recognizer.addKeyphraseSearch("wakeup",
                "BRAINA");
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onResult(Hypothesis hypothesis) {
        // A final result only stops the recognizer; the handoff to MainActivity happens in
        // onPartialResult alone.
        recognizer.stop();
        if (hypothesis != null) {
            String text = hypothesis.getHypstr();
            text.contains("BRAINA");
        }
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        if (hypothesis == null)
            return;
        String text = hypothesis.getHypstr();
        if (text.contains("BRAINA"))
        {
            // The recognizer is stopped before the handoff, and MainActivity.startListening is
            // called only when stop() returns true; detection stays stopped until this class's
            // startListening is called again.
            if (recognizer.stop())
            {
                ((MainActivity)context).startListening();
            }
        }

    }

    public void shutdown() {
        if (recognizer != null) {
            recognizer.stop();
            recognizer.shutdown();
        }
        active = false;
    }
    public void startListening() {
        if (recognizer != null) {
            recognizer.startListening("wakeup");
            // listening records only the calls made here; it is not cleared when onPartialResult
            // or onResult stop the recognizer.
            listening = true;
        }
    }
    public void stopListening() {
        if (recognizer != null) {
            recognizer.stop();
            listening = false;
        }
    }
}
