/*
 * Puts a window into sticky immersive fullscreen by setting system UI visibility flags on its
 * decor view. On API 28 and later it also asks for layout into the display cutout on the short
 * edges.
 */
package app.ui;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class FullscreenHelper {

    public static void enableFullscreen(Window window) {
        View decorView = window.getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(flags);

        // The layoutInDisplayCutoutMode field exists only from API 28, so older devices skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }
}
