/*
 * Shows an ad, then loads the video host page in a hidden ad-blocking WebView and waits for the
 * page's script to call PlayerJsBridge.analisaTipoEContinua with the resolved video file. onCreate
 * stores the intent extras in fields and registers a Unity Ads listener that loads url once the ad
 * finishes or fails. If the ad is already ready, it is shown right away. The bridge then routes on
 * type to the built-in player page, an external player app, a casting app or the download page,
 * and each handled branch finishes this activity.
 */
package tv.ixvebex;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import androidx.appcompat.app.AppCompatActivity;

import org.adblockplus.libadblockplus.android.webview.AdblockWebView;

import app.ui.FullscreenHelper;

/**
 * Activity for handling video playback with ad support
 */
public class HelpersActivity extends AppCompatActivity {

    /**
     * Zero serves both as the Base64 flag, where it equals Base64.DEFAULT, and as the
     * PackageManager flag asking for no extra package details.
     */
    public static final int DEFAULT_FLAGS = 0;

    public String url;
    public String type;
    public String posterUrl;
    public String subtitleUrl;
    public String title;
    public String brand;

    public AdblockWebView webView;
    /**
     * Armed by the first back press so that the next press finishes the activity; nothing in this
     * class resets it afterwards.
     */
    public Boolean exitPending = false;

    /**
     * The first press only shows the R.string.cancelar toast; any press after that finishes the
     * activity.
     */
    @Override
    public final void onBackPressed() {
        if (exitPending) {
            finish();
            return;
        }
        exitPending = true;
        Toast.makeText(this, getString(R.string.cancelar), Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_helpers);

        // FLAG_FULLSCREEN hides the status bar at the window level, while enableFullscreen
        // additionally hides navigation through system UI flags.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        FullscreenHelper.enableFullscreen(getWindow());

        this.webView = findViewById(R.id.helpers_webView);
        this.webView.setWebViewClient(new PlayerWebViewClient());
        this.webView.setWebChromeClient(new PlayerChromeClient());
        // The WebView stays GONE throughout this class. The page is loaded only so its script can
        // reach the bridge.
        this.webView.setVisibility(View.GONE);
        this.webView.addJavascriptInterface(new PlayerJsBridge(), "Android");
        // Clearing the cache together with LOAD_NO_CACHE makes every load fetch the host page
        // fresh instead of reusing a stored copy.
        this.webView.clearCache(true);

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Extras has no null check, and type, subtitleUrl and brand are later dereferenced with
        // equals or isEmpty. Callers must therefore supply tipo, legenda and marca with non-null
        // values.
        Bundle extras = getIntent().getExtras();
        this.url = extras.getString("url");
        this.type = extras.getString("tipo");
        this.title = extras.getString("titulo");
        this.posterUrl = extras.getString("imagem");
        this.subtitleUrl = extras.getString("legenda");
        this.brand = extras.getString("marca");

        // Loading url is deferred to the ad callbacks, so the bridge call and any player launch
        // happen only after the ad has finished or errored.
        UnityAds.setListener(new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String placementId) {
                UnityAds.show(HelpersActivity.this, placementId);
            }

            @Override
            public void onUnityAdsStart(String placementId) {}

            @Override
            public final void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
                HelpersActivity.this.webView.loadUrl(HelpersActivity.this.url);
            }

            @Override
            public final void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
                HelpersActivity.this.webView.loadUrl(HelpersActivity.this.url);
            }
        });

        // If the placement is already loaded, it is shown at once; otherwise onUnityAdsReady shows
        // it when loading completes. Both paths end in the finish or error callback that loads
        // url.
        UnityAds.load(getString(R.string.ads_id));
        if (UnityAds.isReady(getString(R.string.ads_id))) {
            UnityAds.show(HelpersActivity.this, getString(R.string.ads_id));
        }
    }

    /**
     * Launches the video player with the given parameters
     */
    public static void launchPlayer(HelpersActivity activity, String video1, String video2, String video3, String base) {
        // Each video and the poster are percent-encoded with Uri.encode, but base is appended raw
        // because callers only pass "no" or "yes". "yes" is used when video1 holds a
        // Base64-encoded source, as in the stream branch.
        String playerUrl = "file:///android_asset/www/player.html?video1=" + Uri.encode(video1) + "&video2=" + Uri.encode(video2)
                + "&video3=" + Uri.encode(video3) + "&poster=" + Uri.encode(activity.posterUrl) + "&base=" + base;

        // The subtitle is added only when subtitleUrl is non-empty and not the literal "false";
        // every branch in this class uses the same test.
        if (!activity.subtitleUrl.isEmpty() && !activity.subtitleUrl.equals("false")) {
            playerUrl += "&sub=yes&sub_url=" + Uri.encode(activity.subtitleUrl);
        }

        // id_time is the text after "/v/" (fembed) or "/e/" (stream) in the page url, with a
        // prefix; for example, a url ending in /v/abc gives id_time=feurlabc. If the separator is
        // absent, split returns one element and parts[1] throws ArrayIndexOutOfBoundsException.
        if (activity.type.equals("fembed")) {
            String[] parts = activity.url.split("/v/");
            playerUrl += "&id_time=" + "feurl" + parts[1];
        } else if (activity.type.equals("stream")) {
            String[] parts = activity.url.split("/e/");
            playerUrl += "&id_time=" + "stream" + parts[1];
        }

        // With CLEAR_TOP, NEW_TASK and NO_HISTORY, VideoActivity is not kept in history once the
        // user leaves it, and this activity finishes right after starting it.
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra("url", playerUrl);
        Toast.makeText(activity, "Abrindo Player", Toast.LENGTH_LONG).show();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * JavaScript bridge for player communication
     */
    public final class PlayerJsBridge {

        /**
         * Called by the page's script on a WebView background thread rather than the UI thread,
         * with the resolved file and two extra sources. data1 and data2 are used only by the
         * fembed branch. If type matches none of the branches, nothing happens and the activity
         * stays open.
         */
        @SuppressLint("WrongConstant")
        @JavascriptInterface
        public void analisaTipoEContinua(String file, String data1, String data2) {
            // For brand "stream", the HTML entity "&amp;" is turned back into "&"; for example,
            // "a?x=1&amp;y=2" becomes "a?x=1&y=2".
            if (HelpersActivity.this.brand.equals("stream")) {
                file = file.replace("&amp;", "&");
            }

            if (HelpersActivity.this.type.equals("fembed")) {
                launchPlayer(HelpersActivity.this, file, data1, data2, "no");
            } else if (HelpersActivity.this.type.equals("stream")) {
                // The stream source is Base64-encoded with DEFAULT flags, which can insert line
                // breaks in long output. It is passed as video1 with base "yes" and empty second
                // and third sources.
                String encodedUrl = Base64.encodeToString(file.getBytes(), DEFAULT_FLAGS);
                launchPlayer(HelpersActivity.this, encodedUrl, "", "", "yes");
            } else if (HelpersActivity.this.type.equals("mx")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(file), "video/mp4");
                intent.putExtra("title", "Ixvebex - " + HelpersActivity.this.title);
                // The headers extra is a flat array of alternating names and values. Referer is
                // only the host part of the file URL, and User-Agent is a fixed desktop browser
                // string.
                intent.putExtra("headers", new String[]{
                        "Referer", Uri.parse(file).getHost(),
                        "User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 12.6; rv:105.0) Gecko/20100101 Firefox/105.0"
                });
                // The subtitle arrays are parallel: index 0 of subs, subs.name and subs.filename
                // describe the same track, and subs.enable lists the same Uri. A subtitle URL
                // without a scheme, such as "subs/a.srt", throws IllegalStateException out of the
                // bridge call before any player starts.
                if (!HelpersActivity.this.subtitleUrl.isEmpty() && !HelpersActivity.this.subtitleUrl.equals("false")) {
                    Uri uri = Uri.parse(HelpersActivity.this.subtitleUrl);
                    if (uri.getScheme() == null) {
                        throw new IllegalStateException("Scheme is missed " + uri);
                    }
                    Parcelable[] parcelables = { uri };
                    String[] filename = { HelpersActivity.this.title + ".srt" };
                    String[] name = { "Portuguese" };
                    intent.putExtra("subs", parcelables);
                    intent.putExtra("subs.name", name);
                    intent.putExtra("subs.filename", filename);
                    intent.putExtra("subs.enable", parcelables);
                }
                intent.setPackage("com.mxtech.videoplayer.ad");
                Toast.makeText(HelpersActivity.this, "Abrindo MXPlayer", Toast.LENGTH_LONG).show();
                // If the target package is missing, only a toast is shown; the activity finishes
                // in both cases.
                try {
                    HelpersActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(HelpersActivity.this, "Você precisa do aplicativo MX Player instalado em seu dispositivo!", Toast.LENGTH_LONG).show();
                }
                HelpersActivity.this.finish();
            } else if (HelpersActivity.this.type.equals("cast")) {
                // Any exception while building or starting this intent, including
                // ActivityNotFoundException when the package is absent, falls back to opening the
                // app's store listing.
                try {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(file), "video/mp4");
                    intent.setPackage("com.instantbits.cast.webvideo");
                    intent.putExtra("title", "Ixvebex - " + HelpersActivity.this.title);
                    // Here the headers travel in a Bundle under the HTTP_HEADERS extra, unlike the
                    // flat string array used in the mx branch.
                    bundle.putString("Referer", Uri.parse(file).getHost());
                    bundle.putString("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 12.6; rv:105.0) Gecko/20100101 Firefox/105.0");
                    intent.putExtra("android.media.intent.extra.HTTP_HEADERS", bundle);
                    if (!HelpersActivity.this.subtitleUrl.isEmpty() && !HelpersActivity.this.subtitleUrl.equals("false")) {
                        intent.putExtra("subtitle", HelpersActivity.this.subtitleUrl);
                    }
                    Toast.makeText(HelpersActivity.this, "Abrindo Player Externo", Toast.LENGTH_LONG).show();
                    HelpersActivity.this.startActivity(intent);
                    HelpersActivity.this.finish();
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.instantbits.cast.webvideo"));
                    Toast.makeText(HelpersActivity.this, "Você precisa do aplicativo Web Video Cast instalado em seu dispositivo para espelhar em sua TV!!", Toast.LENGTH_LONG).show();
                    HelpersActivity.this.startActivity(intent);
                    HelpersActivity.this.finish();
                }
            } else if (HelpersActivity.this.type.equals("down")) {
                // The source is Base64-encoded into the download page URL and the title is
                // percent-encoded. base=yes is sent as for the stream player, whose source is
                // likewise encoded.
                String encodedUrl = Base64.encodeToString(file.getBytes(), DEFAULT_FLAGS);

                String downloadUrl = "file:///android_asset/www/download.html?video=" + encodedUrl + "&title=" + Uri.encode(HelpersActivity.this.title) + "&base=" + "yes";
                String status;
                try {
                    // getPackageInfo succeeds only when the download app package is installed. The
                    // outcome becomes the status query value, "true" or "false".
                    HelpersActivity.this.getPackageManager().getPackageInfo("com.dv.adm", DEFAULT_FLAGS);
                    status = "true";
                } catch (PackageManager.NameNotFoundException e) {
                    status = "false";
                }
                downloadUrl += "&status=" + status;
                if (!HelpersActivity.this.subtitleUrl.isEmpty() && !HelpersActivity.this.subtitleUrl.equals("false")) {
                    downloadUrl += "&sub=yes&sub_url=" + Uri.encode(HelpersActivity.this.subtitleUrl);
                }

                Intent intent = new Intent(HelpersActivity.this, DownloadActivity.class);
                intent.putExtra("url", downloadUrl);
                intent.putExtra("title", HelpersActivity.this.title);
                HelpersActivity.this.startActivity(intent);
                HelpersActivity.this.finish();
            }
        }
    }

    /**
     * WebViewClient for player page navigation
     */
    public final class PlayerWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        /**
         * Every navigation is consumed here by returning true. URLs that do not contain
         * "data:text/html" are reloaded in this same WebView, while ones that do are dropped, so
         * no navigation is handed to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.contains("data:text/html")) {
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * WebChromeClient for handling JavaScript dialogs
     */
    public final class PlayerChromeClient extends WebChromeClient {

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }
    }
}
