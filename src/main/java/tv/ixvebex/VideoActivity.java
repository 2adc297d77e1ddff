/*
 * Shows one page full screen in a WebView, loading the URL from the "url" extra with caching
 * disabled. Closing takes two back presses: the first only sets exitPending and shows a toast, the
 * second finishes. Unlike the menu WebView, file URLs here may not reach other files or origins.
 */
package tv.ixvebex;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.ui.FullscreenHelper;

import androidx.appcompat.app.AppCompatActivity;

public class VideoActivity extends AppCompatActivity {

    /**
     * Never reset, so once the first back press sets it, any later press exits.
     */
    public Boolean exitPending = false;

    @Override
    public final void onBackPressed() {
        if (exitPending) {
            finish();
        } else {
            exitPending = true;
            Toast.makeText(this, R.string.fechar_player, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_player);

        FullscreenHelper.enableFullscreen(getWindow());


        WebView webView = findViewById(R.id.player_webView);

        // Clearing the cache together with LOAD_NO_CACHE makes each open fetch the page fresh.
        webView.clearCache(true);
        webView.setWebChromeClient(new VideoActivity.VideoChromeClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setAppCacheEnabled(true);

        // Requires the launching intent to carry extras with a "url" string.
        webView.loadUrl(getIntent().getExtras().getString("url"));
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    public static final class VideoChromeClient extends WebChromeClient{
        @Override
        public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }
    }
}
