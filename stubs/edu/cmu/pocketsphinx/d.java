/*
 * Stand-in for the keyword recognizer's hypothesis (pocketsphinx, not served): the text the
 * decoder heard.
 */
package edu.cmu.pocketsphinx;

public class d {
    private final String text;

    public d(String text) {
        this.text = text;
    }

    /** The hypothesis text. */
    public String b() {
        return text;
    }
}
