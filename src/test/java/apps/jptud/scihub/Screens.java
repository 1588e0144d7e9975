/*
 * Helpers that drive screens under Robolectric. start builds an activity through its full setup,
 * then runs queued main-looper work. next checks which activity a screen asked for and starts it
 * with that intent. The rest run or advance the looper, fetch the latest dialog, and read what a
 * LoadingScreen's WebView last loaded.
 */
package apps.jptud.scihub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/* Test helper: starts screens as the app starts them and runs the main looper. */
class Screens {

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /* The screen that 'from' started last, started in turn. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with both class names if another activity was started. If nothing was started, the
        // intent is null and the next call throws instead.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    static LoadingScreen lookUp(String input) {
        return start(LoadingScreen.class, new Intent().putExtra("inputData", input));
    }

    static void idle() {
        // Runs only work that is already due; delayed posts need passSeconds, which also moves the
        // clock.
        shadowOf(getMainLooper()).idle();
    }

    static void passSeconds(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static String loaded(LoadingScreen screen) {
        return shadowOf(screen.sciHubWebView).getLastLoadedUrl();
    }
}
