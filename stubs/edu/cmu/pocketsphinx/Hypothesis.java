/*
 * Stand-in for the keyword recognizer's hypothesis (pocketsphinx, whose native decoder does not run
 * here): the text the decoder heard.
 */
package edu.cmu.pocketsphinx;

public class Hypothesis {
    private final String text;

    public Hypothesis(String text) {
        this.text = text;
    }

    /** The hypothesis text. */
    public String getHypstr() {
        return text;
    }
}
