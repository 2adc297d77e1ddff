/*
 * Shows a download page in a WebView with JavaScript and DOM storage enabled, and exposes a
 * JsBridge as the "Android" object. Through it the page's script can hand a video URL either to
 * one pinned download app or to any app that can view it. onCreate reads the page URL and title
 * from the intent extras. It loads the page only when isAssetPage accepts it, and otherwise
 * finishes at once.
 */
package tv.ixvebex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity for handling video download with various download managers
 */
public class DownloadActivity extends AppCompatActivity {

    public WebView webView;
    public String url;
    public String title;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download);

        this.webView = findViewById(R.id.download_webView);
        this.webView.addJavascriptInterface(new JsBridge(), "Android");
        this.webView.requestFocus();

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);

        // getExtras is used without a null check, so the activity must be started with extras.
        // HelpersActivity and InternalActivity both put "url" and "title".
        Bundle extras = getIntent().getExtras();

        extras.getString("videoUrl");
        this.url = extras.getString("url");
        this.title = extras.getString("title");
        if (!isAssetPage(this.url)) {
            finish();
            return;
        }
        this.webView.loadUrl(this.url);
    }

    private static boolean isAssetPage(String pageUrl) {
        if (pageUrl == null) {
            return false;
        }
        Uri uri = Uri.parse(pageUrl);
        String path = uri.getPath();
        String authority = uri.getAuthority();
        return "file".equals(uri.getScheme())
                && (authority == null || authority.isEmpty())
                && path != null
                && path.startsWith("/android_asset/")
                && !path.contains("..");
    }

    /**
     * JavaScript bridge for handling download actions
     */
    public final class JsBridge {

        @JavascriptInterface
        public void abrirAdm(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The intent is typed as video/mp4 and pinned to one package, so only that download
            // app can receive it; the activity title travels as the "title" extra.
            intent.setDataAndType(Uri.parse(url), "video/mp4");
            intent.setPackage("com.dv.adm");
            intent.putExtra("title", DownloadActivity.this.title);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openDown(String url) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
