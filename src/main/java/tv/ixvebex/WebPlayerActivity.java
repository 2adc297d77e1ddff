/*
 * Plays a URL full screen in a WebView after first trying to show a Unity ad. onCreate sets up the
 * WebView like VideoActivity does, stores the "url" extra in a field, installs an ad listener,
 * then requests the ad. The listener shows the ad once it is ready and loads url when the ad
 * finishes or fails, so the page appears only through one of those callbacks. Closing takes two
 * back presses.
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

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import androidx.appcompat.app.AppCompatActivity;

public class WebPlayerActivity extends AppCompatActivity {

    /**
     * Never reset, so once the first back press sets it, any later press exits.
     */
    public Boolean backPressedOnce = false;
    public WebView webView;
    /**
     * A field, not a local, so the anonymous ad listener can read it whenever a callback arrives.
     */
    public String url;

    @Override
    public final void onBackPressed() {
        if (backPressedOnce) {
            finish();
        } else {
            backPressedOnce = true;
            Toast.makeText(this, R.string.fechar_player, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_player);

        FullscreenHelper.enableFullscreen(getWindow());


        this.webView = findViewById(R.id.player_webView);

        this.webView.clearCache(true);
        this.webView.setWebChromeClient(new PlayerChromeClient());

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setAppCacheEnabled(true);

        //----------------------------------------------------------------------------UNITY ADS WEBPLAYER--------------------------------------------------//

        this.url = getIntent().getExtras().getString("url");


        // Carrega o player depois do anúncio, ou se ele falhar
        UnityAds.setListener(new IUnityAdsListener() {

            // An error still loads url, so playback goes on without the ad; onUnityAdsFinish does
            // the same for every FinishState, whether skipped or completed.
            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
                webView.loadUrl(url);
            }

            @Override
            public void onUnityAdsStart(String s) {
            }

            @Override
            public void onUnityAdsReady(String s) {
                // s is the id of the placement that became ready.
                UnityAds.show(WebPlayerActivity.this, s);
            }

            @Override
            public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
                // This load is the only one on the finish path, so url stays unloaded until the ad
                // ends.
                webView.loadUrl(url);
            }
        });

        UnityAds.load(getString(R.string.ads_id));
        // Shows at once if the placement is already cached; otherwise onUnityAdsReady shows it
        // after loading.
        if (UnityAds.isReady(getString(R.string.ads_id))) {
            UnityAds.show(this, getString(R.string.ads_id));
        }

    }


    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    public static final class PlayerChromeClient extends WebChromeClient{
        @Override
        public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Delegates unchanged to the default confirm dialog handling.
            return super.onJsConfirm(view, url, message, result);
        }
    }
}
