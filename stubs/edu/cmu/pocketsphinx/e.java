/*
 * Stand-in for the keyword recognizer's listener (pocketsphinx, not served).
 */
package edu.cmu.pocketsphinx;

public interface e {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    /** An error in the decoder. */
    void a(Exception exception);

    /** The search timed out. */
    void b();

    /** The final hypothesis of a search. */
    void c(d hypothesis);

    /** A partial hypothesis while listening. */
    void d(d hypothesis);
}
