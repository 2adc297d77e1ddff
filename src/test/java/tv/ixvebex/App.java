/*
 * Test helpers that start MainActivity from the package's launch intent, fetch the object its
 * WebView registered as "Android", and read back what a screen did: the next intent it started, a
 * dialog's title, or a WebView's last URL. next builds on sent, so each started intent is read
 * only once.
 */
package tv.ixvebex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as it is joined: the launcher's activity, the bridges its WebViews hold, the intents really sent. */
final class App {

    static MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("tv.ixvebex");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static MainActivity.JsBridge bridge(MainActivity activity) {
        return (MainActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    static Intent sent(Activity activity) {
        // Posted tasks run first, so an intent started from a handler post is already queued; with
        // no intent started this returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the screen that the activity asked for, checking that it is the one expected. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = sent(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
