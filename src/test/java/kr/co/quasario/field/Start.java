/*
 * Launches MainActivity under Robolectric through JUnit and prints the app name, the URL the
 * WebView loaded and the content background colour.
 */
package kr.co.quasario.field;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the host on these machines, as the launcher starts it on a phone, and
 * prints what it shows. A start, not a test: the README's start command runs it, outside the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Exit status 0 only when the run passed, so a shell command can tell failure.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        System.out.println("app: " + activity.getString(R.string.app_name));
        System.out.println("loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // The mask drops the alpha byte, so 0xFFF5F7FA prints as #F5F7FA.
        System.out.printf("background: #%06X%n", ((ColorDrawable) content.getBackground()).getColor() & 0xFFFFFF);
    }
}
