/*
 * Runs the app's real start-up under Robolectric and reports what it finds rather than checking
 * details. follow walks the chain of activities that start and finish one another, and show dumps
 * the title and visible texts of the screen reached. screenshot renders that screen's decor view
 * to a PNG. The only assertion is that the chain ends on the home screen, after the language
 * screen is passed if it appears.
 */
package com.ixlevik.expensemanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevik.expensemanager.activities.MainActivity;
import com.ixlevik.expensemanager.activities.settings.ActivityLanguage;
import com.ixlevik.expensemanager.activities.settings.Activity_Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app in Robolectric as a user's launcher would (Activity_Navigation),
 * follows the activities it starts, chooses the offered language on a first start, prints what
 * each screen shows and saves a screenshot of the last one to target/start.png.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Starts the intent's activity and follows the activities it starts while it finishes. */
    static Activity follow(Intent intent) {
        Activity activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Stops at the first activity that either started nothing or stays open; a finishing
        // activity that started another is replaced by that one.
        while (next != null && activity.isFinishing()) {
            activity = Robolectric.buildActivity(classOf(next), next).setup().get();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Needs an explicit intent, because the component's class name is loaded to pick which
            // activity to build.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        texts(activity.getWindow().getDecorView());
    }

    private static void texts(View view) {
        // isShown is false when this view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's size after setup has laid it out; createBitmap rejects a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    @Test
    public void start() throws Exception {
        Activity activity = follow(new Intent(RuntimeEnvironment.getApplication(), Activity_Navigation.class));
        show(activity);
        if (activity instanceof ActivityLanguage) {
            // Continuing from the language screen starts the next activity, which is followed the
            // same way as the first.
            activity.findViewById(R.id.btnContinue).performClick();
            activity = follow(shadowOf(activity).getNextStartedActivity());
            show(activity);
        }
        screenshot(activity, new File("target/start.png"));
        // Checked after the screenshot, so the picture is saved even when start-up ends on another
        // screen.
        assertTrue(activity instanceof MainActivity);
    }
}
