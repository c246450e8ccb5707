/*
 * Stand-in for the keyword recognizer's asset helper (pocketsphinx, not served). There are no
 * model files here: f() only makes and returns the folder the models would be copied to.
 */
package edu.cmu.pocketsphinx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class a_2 {
    private final Context context;

    public a_2(Context context) {
        this.context = context;
    }

    /** The folder holding the recognizer's models. */
    public File f() throws IOException {
        File dir = new File(context.getFilesDir(), "sync");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);
        return dir;
    }
}
