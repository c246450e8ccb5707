/*
 * Stand-in for the keyword recognizer's asset helper (pocketsphinx, whose native decoder does not
 * run here). There are no model files here: syncAssets() only makes and returns the folder the
 * models would be copied to.
 */
package edu.cmu.pocketsphinx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Assets {
    private final Context context;

    public Assets(Context context) {
        this.context = context;
    }

    /** The folder holding the recognizer's models. */
    public File syncAssets() throws IOException {
        File dir = new File(context.getFilesDir(), "sync");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);
        return dir;
    }
}
