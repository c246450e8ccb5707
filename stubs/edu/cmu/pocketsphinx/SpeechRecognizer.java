/*
 * Stand-in for the keyword recognizer (pocketsphinx, whose native decoder does not run here). No
 * microphone or decoder is here, so it hears nothing by itself: it keeps its searches, its listener
 * and whether a search is running. A hypothesis handed to the listener is what drives the app.
 */
package edu.cmu.pocketsphinx;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private final Map<String, String> keyphrases = new HashMap<>();
    private RecognitionListener listener;
    private String running;
    private boolean shut;

    /** Adds the listener that hypotheses go to. */
    public void addListener(RecognitionListener listener) {
        this.listener = listener;
    }

    /** Adds a search named name that spots keyphrase. */
    public void addKeyphraseSearch(String name, String keyphrase) {
        keyphrases.put(name, keyphrase);
    }

    /** Starts the named search. */
    public void startListening(String name) {
        if (shut)
            throw new IllegalStateException("recognizer is shut down");
        if (!keyphrases.containsKey(name))
            throw new IllegalArgumentException("no search " + name);
        running = name;
    }

    /** Stops the running search; false when none was running. */
    public boolean stop() {
        boolean wasRunning = running != null;
        running = null;
        return wasRunning;
    }

    /** Releases the recognizer. */
    public void shutdown() {
        running = null;
        shut = true;
    }
}
