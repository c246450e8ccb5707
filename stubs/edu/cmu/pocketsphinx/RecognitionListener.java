/*
 * Stand-in for the keyword recognizer's listener (pocketsphinx, whose native decoder does not run
 * here).
 */
package edu.cmu.pocketsphinx;

public interface RecognitionListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    /** An error in the decoder. */
    void onError(Exception exception);

    /** The search timed out. */
    void onTimeout();

    /** The final hypothesis of a search. */
    void onResult(Hypothesis hypothesis);

    /** A partial hypothesis while listening. */
    void onPartialResult(Hypothesis hypothesis);
}
