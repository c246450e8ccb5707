/*
 * Groups view animations, dp conversion, keyboard hiding and theme handling for the activities.
 * The theme helpers share the static theme field: switchTheme records a new id and restarts the
 * activity, while applyTheme, getThemeColor and getGradientDrawable read it. Those readers treat 1
 * as one theme and every other value, including the starting 0, as the other. The expand and
 * collapse animations change the view's layout height on each frame and run one millisecond per dp
 * of height.
 */
package com.pelbevik.braina;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

public class UiUtils {
    /**
     * Only switchTheme assigns it, so until that is called it stays 0 and the non-1 branches are
     * used.
     */
    private static int theme;
    public static void switchTheme(Activity activity, int themeId) {
        // The same id returns early so the activity is not restarted for no change; otherwise the
        // current activity finishes and a new instance of the same class starts.
        if (theme == themeId)
            return;
        theme = themeId;
        activity.finish();
        Intent intent = new Intent(activity, activity.getClass());
        activity.startActivity(intent);
    }

    public static void hideWithAnimation(final View v, final boolean gone) {
        // prepare the animation
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the view is hidden: INVISIBLE keeps its space, and GONE
                // removes it, as chosen by gone.
                if (interpolatedTime == 1) {
                    if (!gone)
                        v.setVisibility(View.INVISIBLE);
                    else
                        v.setVisibility(View.GONE);
                } else {
                    // Height shrinks linearly; for example, 200 px at interpolatedTime 0.25
                    // becomes 200 - 50 = 150 px.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        // Duration is height divided by density, so 300 px at density 2.0 runs 150 ms; a view
        // never measured has height 0 and gets a zero duration.
        v.startAnimation(a);
    }
    /**
     * 80 dp at density 2.0 gives 160 px; the cast truncates any fraction toward zero.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                        context.getResources().getDisplayMetrics());
    }
    public static void showWithAnimation(final View v) {
        // Measures at the parent's current width and unbounded height to learn the full content
        // height before showing the view, so the parent must already be laid out.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        final int initialHeight = v.getMeasuredHeight();

        // Starting visible at 1 px lets the animation grow the view from almost nothing; on the
        // last frame the height returns to WRAP_CONTENT so later content changes resize it.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int)(initialHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }


    /**
     * Theme 1 gets the red gradient and any other value the orange one, matching the choice in
     * applyTheme.
     */
    public static Drawable getGradientDrawable(Context context) {
        if (theme != 1)
            return ContextCompat.getDrawable(context, R.drawable.gradiant_orange);
        else
            return ContextCompat.getDrawable(context, R.drawable.gradiant_red);
    }

    public static int getThemeColor() {
        String color;
        // Theme 1 gets the first colour and any other value the second; MessageAdapter uses this
        // for user bubbles.
        if (theme == 1)
            color = "#1005A1";
        else
            color = "#FFF44506";
        return Color.parseColor(color);
    }


    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            // getCurrentFocus is null when no view has focus, and the resulting
            // NullPointerException is caught, so the call then does nothing.
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NullPointerException ignored) { }
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyTheme(Activity activity){
        // setTheme has to run before the activity's views are inflated; the status bar colour is
        // set only from Lollipop on, where setStatusBarColor exists.
        if (theme != 1){
            activity.setTheme(R.style.orangeTheme);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
            Window window = activity.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(activity,R.color.orangeThemeDark));
        }
        else{
            activity.setTheme(R.style.redTheme);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
            Window window = activity.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.redThemeDark));
        }
    }
}
