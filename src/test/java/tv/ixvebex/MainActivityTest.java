/*
 * Robolectric tests of MainActivity: each one builds the activity from the launch intent, then
 * checks the main page URL it loads, the config preferences it reads and writes, and the intents,
 * toasts and dialogs produced by calls on its JavaScript bridge. Within a test, every launch
 * shares the same preferences and shadow package manager. This is how saved values and installed
 * players reach the next start.
 */
package tv.ixvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ixvebex.App.bridge;
import static tv.ixvebex.App.launch;
import static tv.ixvebex.App.loaded;
import static tv.ixvebex.App.next;
import static tv.ixvebex.App.sent;
import static tv.ixvebex.App.title;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The activity keeps its launch counter, vezes, and the saved lists in this file, as the
     * asserts on the count and the URL show.
     */
    private final SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);

    /**
     * Registering the package with the shadow package manager makes the activity see that app as
     * installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    // job 1
    @Test
    public void mainPageGetsPlayersInstalledAndPushServiceIsSetUp() {
        // The stub keeps appId in a static field, so it is cleared first to keep a value from an
        // earlier test from passing the check.
        OneSignal.appId = null;
        install("com.mxtech.videoplayer.ad");
        MainActivity activity = launch();
        assertNotNull(OneSignal.appId);
        // vlc is true because MX Player was installed above, and cast stays false until Web Video
        // Cast is installed. savelist and episodeview are empty on a fresh config.
        assertEquals("file:///android_asset/www/main.html?v=2.1&vlc=true&cast=false&review=false&savelist=&nmb1=en&episodeview=",
                loaded(activity.webView));
        install("com.instantbits.cast.webvideo");
        assertTrue(loaded(launch().webView).contains("&vlc=true&cast=true&"));
    }

    @Test
    public void launchCounterAsksForReviewFromTheNinthToTheFourteenthStart() {
        // Each row holds the stored count before launch, the count expected after, and whether
        // review is asked for. For example, 8 becomes 9 with no review, 9 and 14 ask for review
        // and add one, 15 jumps to 18, and 18 stays 18 with no review.
        int[][] cases = {{0, 1, 0}, {8, 9, 0}, {9, 10, 1}, {14, 15, 1}, {15, 18, 0}, {18, 18, 0}};
        for (int[] c : cases) {
            config.edit().putInt("vezes", c[0]).commit();
            String url = loaded(launch().webView);
            assertEquals("start " + c[0], c[1], config.getInt("vezes", -1));
            assertTrue("start " + c[0], url.contains("&review=" + (c[2] == 1) + "&"));
        }
    }

    @Test
    public void withoutNetworkTheNoInternetPageOpens() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the activity finishes and opens
        // DownloadActivity on noInternet.html.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity activity = launch();
        assertTrue(activity.isFinishing());
        DownloadActivity download = next(activity, DownloadActivity.class);
        assertEquals("file:///android_asset/www/noInternet.html", loaded(download.webView));
    }

    // job 2
    @Test
    public void savedListComesBackOnTheNextStart() {
        // Each launch saves one key; the third launch puts both back into the URL exactly as
        // given, still percent-encoded.
        bridge(launch()).salvarNosFavoritos("savelist", "%5B1%5D");
        bridge(launch()).salvarNosFavoritos("episodeview", "ep2");
        assertTrue(loaded(launch().webView).endsWith("&savelist=%5B1%5D&nmb1=en&episodeview=ep2"));
    }

    // job 6
    @Test
    public void castOpensWebVideoCastOrItsStorePage() {
        MainActivity activity = launch();
        bridge(activity).abrirChromecastUrl("https://cdn.test/a.mp4", "Filme");
        // With activity checks off, the direct intent to the cast package counts as started,
        // carrying the MP4 type and a title prefixed with Videoteca.
        Intent cast = sent(activity);
        assertEquals(Intent.ACTION_VIEW, cast.getAction());
        assertEquals("com.instantbits.cast.webvideo", cast.getPackage());
        assertEquals("https://cdn.test/a.mp4", cast.getDataString());
        assertEquals("video/mp4", cast.getType());
        assertEquals("Videoteca - Filme", cast.getStringExtra("title"));

        // With checks on and only the store URI resolvable, the direct intent cannot start and the
        // activity falls back to the market page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.instantbits.cast.webvideo"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        bridge(activity).abrirChromecastUrl("https://cdn.test/a.mp4", "Filme");
        assertEquals(store.getDataString(), sent(activity).getDataString());
    }

    // jobs 7 and 8
    @Test
    public void adAndVpnCheckOpenNothing() {
        MainActivity activity = launch();
        bridge(activity).mostrarAnuncio();
        bridge(activity).verificarInternet();
        assertNull(sent(activity));
        assertFalse(activity.isFinishing());
    }

    // job 9
    @Test
    public void mailIntentEncodesSubjectAndBody() {
        MainActivity activity = launch();
        bridge(activity).abrirEmail("a@b.test", "Olá mundo", "x&y");
        Intent mail = sent(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Subject and body are percent-encoded as UTF-8 with a space as %20 and & as %26, so the
        // body cannot split the mailto query.
        assertEquals("mailto:a@b.test?subject=Ol%C3%A1%20mundo&body=x%26y", mail.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge(activity).abrirEmail("a@b.test", "s", "b");
        assertEquals("Nenhum aplicativo de Email Instalado!", ShadowToast.getTextOfLatestToast());
    }

    // job 10
    @Test
    public void maintenanceAndUpdatePagesOpenAndMainCloses() {
        MainActivity activity = launch();
        bridge(activity).emManutencao();
        assertTrue(activity.isFinishing());
        assertEquals("file:///android_asset/www/noInternet.html", loaded(next(activity, DownloadActivity.class).webView));

        activity = launch();
        // The update URL is passed on unencoded in the url parameter of updateIt.html.
        bridge(activity).atualizarApp("https://site.test/app.apk");
        assertEquals("file:///android_asset/www/updateIt.html?url=https://site.test/app.apk",
                loaded(next(activity, DownloadActivity.class).webView));
    }

    // job 12
    @Test
    public void messageBrowserAndShare() {
        MainActivity activity = launch();
        bridge(activity).exibirMensagem("Olá");
        assertEquals("Olá", ShadowToast.getTextOfLatestToast());

        bridge(activity).abrirBrowser("https://site.test/");
        Intent browser = sent(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://site.test/", browser.getDataString());

        bridge(activity).compartilhar("Veja isto");
        Intent chooser = sent(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser and read back from its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Veja isto", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Ixvebex", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // job 13
    @Test
    public void backAsksThePageFirstThenOffersToClose() {
        MainActivity activity = launch();
        // The first back only hands the event to the page through a javascript: URL. No dialog
        // opens until the page answers through voltarPressionado.
        activity.onBackPressed();
        assertEquals("javascript:pressBackAction()", loaded(activity.webView));
        assertNull(ShadowDialog.getLatestDialog());

        bridge(activity).voltarPressionado();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Fechar", title(dialog));
        // Declining keeps the activity and resets backPressedOnce, so the page has to confirm
        // again before the next dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertFalse(activity.backPressedOnce);

        bridge(activity).voltarPressionado();
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
