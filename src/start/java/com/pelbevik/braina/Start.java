/*
 * Drives the app the way a launcher and task stack would, for a fixed time. It resolves the
 * package's launcher activity and creates it. It then repeatedly idles the main looper, launches
 * the activities the app started, and ends finished ones. Controllers are kept in a stack where
 * only the top one is resumed. The run lasts start.seconds (system property, default 5); then it
 * prints the top screen's visible texts, any showing dialog and the last toast, and saves a PNG of
 * the top decor view.
 */
package com.pelbevik.braina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandIns;

/**
 * The README's start, not a test: runs the app the way its host would. Robolectric is the Android
 * host: it creates App from the manifest, this starts the manifest's launcher activity, then each
 * activity that one starts, keeping them as a task stack and running the main looper, with the
 * stand-ins in stubs/ answering for the PC and the vendor's services. It prints the texts of the
 * screen it ends on and writes its screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Controllers from oldest to newest; the last one is the screen on top.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Controllers resumed at least once, so showTop can tell a first resume from a return to a
     * stopped activity.
     */
    private final Set<ActivityController<? extends Activity>> shown = new HashSet<>();
    /**
     * The controller currently resumed, or null between a launch and the next showTop.
     */
    private ActivityController<? extends Activity> resumed;

    @Test
    public void start() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first matching activity; with no launcher activity in the manifest this
        // throws.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launch(launcher.setClassName(app, info.activityInfo.name));
        showTop();
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 5) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric hands the newest start first: launch them oldest first.
            List<Intent> started = new ArrayList<>();
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null)
                started.add(0, next);
            for (Intent intent : started)
                launch(intent);
            // showTop also runs when the resumed activity is finishing, so a screen that calls
            // finish() without starting another hands over to the one beneath it.
            if (!started.isEmpty() || resumed == null || resumed.get().isFinishing())
                showTop();
            // The sleep lets background threads make progress between looper passes; the
            // wall-clock deadline ends the loop even if work keeps arriving.
            Thread.sleep(50);
        }
        Activity screen = top().get();
        System.out.println("== Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("== Last toast: " + ShadowToast.getTextOfLatestToast());
        View root = screen.getWindow().getDecorView();
        // Draws the decor view at its laid-out size; the class's native graphics mode is what
        // makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + png.getAbsolutePath());
    }

    /** Creates the activity on top of the stack; the one resumed under it stops. */
    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws ClassNotFoundException {
        // Intents without an explicit component or aimed at another package, such as a browser
        // view, are reported and skipped.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("== Outside the app (not run here): " + intent);
            return;
        }
        // Only a resumed activity that is still live is paused and stopped here; a finishing one
        // is torn down later by showTop.
        if (resumed != null && !resumed.get().isFinishing())
            resumed.pause().stop();
        resumed = null;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        // New activities stop at started; showTop resumes whichever ends on top, so a burst of
        // starts resumes only the last one.
        controller.create().start().postCreate(null);
    }

    /** Ends finished activities and resumes the one left on top. */
    private void showTop() {
        // Iterates over a copy because finished controllers are removed from the stack inside the
        // loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (!c.get().isFinishing())
                continue;
            // Only the resumed activity needs pausing first; the others were already stopped when
            // something was launched over them.
            if (c == resumed)
                c.pause();
            c.stop().destroy();
            stack.remove(c);
        }
        ActivityController<? extends Activity> top = top();
        if (top == resumed)
            return;
        // A first showing goes through resume and visible to attach its window; a returning
        // activity comes back through restart.
        if (shown.add(top))
            top.resume().visible();
        else
            top.restart().resume();
        resumed = top;
    }

    /**
     * Throws when every activity has finished and the stack is empty.
     */
    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint in brackets, and a view with neither prints
            // nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty())
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        // Recurses into child views; hidden groups are skipped whole by the visibility check at
        // the top.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
