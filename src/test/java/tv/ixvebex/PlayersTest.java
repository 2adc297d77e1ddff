/*
 * Tests the screens past the main page: the web player, HelpersActivity with its hidden WebView
 * and bridge, VideoActivity, the MX Player and Web Video Cast intents, and DownloadActivity.
 * helpers goes through MainActivity's bridge, so the extras are those the app builds. page fetches
 * the helper's bridge, whose analisaTipoEContinua takes the video URLs found and, by tipo, picks
 * the screen or app to start.
 */
package tv.ixvebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ixvebex.App.bridge;
import static tv.ixvebex.App.launch;
import static tv.ixvebex.App.loaded;
import static tv.ixvebex.App.next;
import static tv.ixvebex.App.sent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screens that play or download a title: jobs 3, 4, 11 and 14. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    /**
     * The User-Agent that the MX Player intent must carry in its headers extra.
     */
    private static final String AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 12.6; rv:105.0) Gecko/20100101 Firefox/105.0";

    /** Opens the helper page through the main page's bridge; stream picks AbrirSHelpers, else abrirFHelpers. */
    private static HelpersActivity helpers(String marca, String tipo, String url, String legenda) {
        MainActivity main = launch();
        if (marca.equals("stream")) {
            bridge(main).AbrirSHelpers(tipo, url, "Filme", "https://img.test/p.jpg", legenda);
        } else {
            bridge(main).abrirFHelpers(tipo, url, "Filme", "https://img.test/p.jpg", legenda);
        }
        HelpersActivity activity = next(main, HelpersActivity.class);
        assertEquals(url, loaded(activity.webView));
        // The helper page is loaded but hidden as GONE; only its bridge calls move the flow on.
        assertEquals(View.GONE, activity.webView.getVisibility());
        return activity;
    }

    private static HelpersActivity.PlayerJsBridge page(HelpersActivity activity) {
        return (HelpersActivity.PlayerJsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    /**
     * The first back only warns with a toast and keeps the screen, and the second back finishes
     * it.
     */
    private static void backWarnsThenCloses(Activity activity, String warning) {
        activity.onBackPressed();
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // job 3
    @Test
    public void webPlayerLoadsTheUrlAfterTheAd() {
        MainActivity main = launch();
        bridge(main).abrirWebPlayer("https://player.test/x");
        WebPlayerActivity player = next(main, WebPlayerActivity.class);
        assertEquals("https://player.test/x", loaded(player.webView));
        backWarnsThenCloses(player, "Pressione voltar novamente para fechar o player");
    }

    // jobs 4 and 14
    @Test
    public void fembedOpensThePlayerPage() {
        HelpersActivity activity = helpers("fembed", "fembed", "https://fembed.test/v/abc", "false");
        // The second URL holds ?, = and &, and their encoding as %3F, %3D and %26 shows that each
        // link is encoded as one whole query value.
        page(activity).analisaTipoEContinua("https://v.test/1.mp4", "https://v.test/2?a=1&b=2", "");
        assertTrue(activity.isFinishing());
        VideoActivity video = next(activity, VideoActivity.class);
        assertEquals("file:///android_asset/www/player.html?video1=https%3A%2F%2Fv.test%2F1.mp4&video2=https%3A%2F%2Fv.test%2F2%3Fa%3D1%26b%3D2"
                + "&video3=&poster=https%3A%2F%2Fimg.test%2Fp.jpg&base=no&id_time=feurlabc", loaded((WebView) video.findViewById(R.id.player_webView)));
        backWarnsThenCloses(video, "Pressione voltar novamente para fechar o player");
    }

    @Test
    public void streamSendsTheVideoInBase64WithItsSubtitle() {
        HelpersActivity activity = helpers("stream", "stream", "https://stream.test/e/xyz", "https://sub.test/a.vtt");
        // The page hands over the URL HTML-escaped. The test expects &amp; to be turned back into
        // & before Base64 encoding. Base64.DEFAULT ends with a newline, which Uri.encode then
        // escapes along with the rest, and base=yes plus the subtitle fields are added.
        page(activity).analisaTipoEContinua("https://v.test/a?x=1&amp;y=2", "", "");
        String encoded = Base64.encodeToString("https://v.test/a?x=1&y=2".getBytes(), Base64.DEFAULT);
        assertEquals("file:///android_asset/www/player.html?video1=" + Uri.encode(encoded) + "&video2=&video3=&poster=https%3A%2F%2Fimg.test%2Fp.jpg"
                + "&base=yes&sub=yes&sub_url=https%3A%2F%2Fsub.test%2Fa.vtt&id_time=streamxyz", sent(activity).getStringExtra("url"));
    }

    @Test
    public void mxPlayerGetsHeadersAndSubtitles() {
        HelpersActivity activity = helpers("fembed", "mx", "https://fembed.test/v/abc", "https://sub.test/a.srt");
        page(activity).analisaTipoEContinua("https://v.test/1.mp4", "", "");
        Intent mx = sent(activity);
        assertEquals("com.mxtech.videoplayer.ad", mx.getPackage());
        assertEquals("https://v.test/1.mp4", mx.getDataString());
        assertEquals("Ixvebex - Filme", mx.getStringExtra("title"));
        // Headers go as one flat array of name, value, name, value. The Referer is the video's
        // host, v.test, not the helper page's URL.
        assertArrayEquals(new String[]{"Referer", "v.test", "User-Agent", AGENT}, mx.getStringArrayExtra("headers"));
        assertEquals(Uri.parse("https://sub.test/a.srt"), mx.getParcelableArrayExtra("subs")[0]);
        // The subtitle goes as a Uri array, and its file name is Filme.srt, built from the title.
        assertArrayEquals(new String[]{"Filme.srt"}, mx.getStringArrayExtra("subs.filename"));

        // When MX Player cannot be resolved, the helper still finishes instead of staying open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        HelpersActivity missing = helpers("fembed", "mx", "https://fembed.test/v/abc", "");
        page(missing).analisaTipoEContinua("https://v.test/1.mp4", "", "");
        assertTrue(missing.isFinishing());
    }

    @Test
    public void castGetsHeadersAndSubtitle() {
        HelpersActivity activity = helpers("fembed", "cast", "https://fembed.test/v/abc", "https://sub.test/a.srt");
        page(activity).analisaTipoEContinua("https://v.test/1.mp4", "", "");
        Intent cast = sent(activity);
        assertEquals("com.instantbits.cast.webvideo", cast.getPackage());
        assertEquals("https://v.test/1.mp4", cast.getDataString());
        // Web Video Cast takes the headers as a Bundle and the subtitle as a plain string extra.
        Bundle headers = cast.getBundleExtra("android.media.intent.extra.HTTP_HEADERS");
        assertEquals("v.test", headers.getString("Referer"));
        assertEquals("https://sub.test/a.srt", cast.getStringExtra("subtitle"));
    }

    // jobs 4 and 11
    @Test
    public void downloadPageOpensAdmOrAnyDownloader() {
        HelpersActivity activity = helpers("fembed", "down", "https://fembed.test/v/abc", "");
        page(activity).analisaTipoEContinua("https://v.test/1.mp4", "", "");
        DownloadActivity download = next(activity, DownloadActivity.class);
        // Unlike player.html, the download page gets the Base64 text without Uri.encode, followed
        // by base=yes and status=false.
        String encoded = Base64.encodeToString("https://v.test/1.mp4".getBytes(), Base64.DEFAULT);
        assertEquals("file:///android_asset/www/download.html?video=" + encoded + "&title=Filme&base=yes&status=false",
                loaded(download.webView));

        DownloadActivity.JsBridge page = (DownloadActivity.JsBridge) shadowOf(download.webView).getJavascriptInterface("Android");
        // abrirAdm targets the ADM package with the MP4 type and the title, while openDown sends a
        // plain ACTION_VIEW that any app may take.
        page.abrirAdm("https://v.test/1.mp4");
        Intent adm = sent(download);
        assertEquals("com.dv.adm", adm.getPackage());
        assertEquals("video/mp4", adm.getType());
        assertEquals("Filme", adm.getStringExtra("title"));
        page.openDown("https://v.test/1.mp4");
        Intent any = sent(download);
        assertEquals(Intent.ACTION_VIEW, any.getAction());
        assertEquals("https://v.test/1.mp4", any.getDataString());
    }

    @Test
    public void downloadScreenRefusesPagesOutsideTheAppsAssets() {
        // Both an outside https page and an android_asset path that climbs out with .. must make
        // the screen finish without loading anything.
        for (String url : new String[]{"https://site.test/download.html", "file:///android_asset/../data/x.html"}) {
            Intent intent = new Intent().putExtra("url", url);
            DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
            assertTrue(url, download.isFinishing());
            assertNull(url, loaded(download.webView));
        }
    }

    // job 4
    @Test
    public void helperBackWarnsThenCloses() {
        backWarnsThenCloses(helpers("fembed", "fembed", "https://fembed.test/v/abc", ""),
                "Pressione voltar novamente para cancelar");
    }
}
