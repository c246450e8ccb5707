/*
 * Stand-in for the keyword recognizer's setup (pocketsphinx, whose native decoder does not run
 * here): it records the model files and threshold and makes the recognizer.
 */
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class SpeechRecognizerSetup {
    private File acousticModel;
    private File dictionary;
    private float keywordThreshold;

    /** The default setup. */
    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    /** Sets the acoustic model folder. */
    public SpeechRecognizerSetup setAcousticModel(File acousticModel) {
        this.acousticModel = acousticModel;
        return this;
    }

    /** Sets the dictionary file. */
    public SpeechRecognizerSetup setDictionary(File dictionary) {
        this.dictionary = dictionary;
        return this;
    }

    /** Sets the keyword spotting threshold. */
    public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
        this.keywordThreshold = threshold;
        return this;
    }

    /** Makes the recognizer. */
    public SpeechRecognizer getRecognizer() throws IOException {
        if (acousticModel == null || dictionary == null)
            throw new IOException("no acoustic model or dictionary set");
        return new SpeechRecognizer();
    }
}
