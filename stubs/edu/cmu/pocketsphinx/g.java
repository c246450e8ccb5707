/*
 * Stand-in for the keyword recognizer's setup (pocketsphinx, not served): it records the model
 * files and threshold and makes the recognizer.
 */
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class g {
    private File acousticModel;
    private File dictionary;
    private float keywordThreshold;

    /** The default setup. */
    public static g a() {
        return new g();
    }

    /** Sets the acoustic model folder. */
    public g c(File acousticModel) {
        this.acousticModel = acousticModel;
        return this;
    }

    /** Sets the dictionary file. */
    public g d(File dictionary) {
        this.dictionary = dictionary;
        return this;
    }

    /** Sets the keyword spotting threshold. */
    public g f(float threshold) {
        this.keywordThreshold = threshold;
        return this;
    }

    /** Makes the recognizer. */
    public f b() throws IOException {
        if (acousticModel == null || dictionary == null)
            throw new IOException("no acoustic model or dictionary set");
        return new f();
    }
}
