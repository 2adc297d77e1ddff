/*
 * Hosts a bundled HTML menu in a WebView and acts as the native side of a JavaScript bridge for
 * it. onCreate starts the push and ad SDKs, diverts to an offline page when no network is active,
 * checks for two player packages, advances a launch counter in the "config" preferences, and
 * passes all of these as query parameters to main.html. Page script then calls JsBridge methods,
 * which forward to the activity's helpers to start other activities, share, email, show ads or
 * store values in the same "config" preferences. Back handling is a handshake: the page's
 * pressBackAction may call voltarPressionado, which arms the exit dialog for the next back press.
 */
package tv.ixvebex;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.FullscreenHelper;
import app.ui.UnityAdsRetryListener;

import com.onesignal.OneSignal;
import com.unity3d.ads.UnityAds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    // ================================================== INICIO
    public WebView webView;
    public static final int DEFAULT_FLAG = 0x00000000;
    /**
     * Set only by pressBack when the page asks for it; onBackPressed shows the exit dialog only
     * while it is true.
     */
    public Boolean backPressedOnce = false;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Base64 text that is decoded below and passed as the identifier to OneSignal.setAppId.
        final byte[] bytes = "YjBkNmFmMTktZTQ0Zi00ZDJhLTljNmUtMzAwZjY2ODM4MjJj".getBytes(StandardCharsets.UTF_8);
        final byte[] decodedBytes = Base64.decode(bytes, Base64.DEFAULT);


        super.onCreate(savedInstanceState);
        // Verbose logcat output from the push SDK, with no on-screen alerts for its log messages.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        OneSignal.initWithContext(this);
        OneSignal.setAppId(new String(decodedBytes, StandardCharsets.UTF_8));

        FullscreenHelper.enableFullscreen(getWindow());
        setContentView(R.layout.activity_main);
        //redirecionador sem internet
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Throws NullPointerException here if the connectivity service is missing, rather than at
        // the next call.
        Objects.requireNonNull(connectivityManager);
        NetworkInfo internet = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection at all; the menu is then never built and the
        // offline page opens in DownloadActivity instead.
        if (internet == null || !internet.isConnected()) {
            openDownload("file:///android_asset/www/noInternet.html");
            // openDownload already calls finish(); the return is what keeps the rest of onCreate
            // from touching the unset WebView.
            finish();
            return;
        }

        webView = findViewById(R.id.webView);
        webView.setLongClickable(false);
        webView.setScrollbarFadingEnabled(true);
        // Exposes JsBridge to page script as window.Android, so each @JavascriptInterface method
        // below is callable from main.html as Android.name(...).
        webView.addJavascriptInterface (new JsBridge(), "Android");

        WebSettings webSettings = webView.getSettings();

        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(false);

        webSettings.setDomStorageEnabled(true);

        //Habilitar para internos
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAppCacheEnabled(true);

        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        // Obtém o idioma do usuário
        String idioma;
        // Two-letter language code such as "pt" or "en", passed to the page as nmb1.
        idioma = Locale.getDefault().getLanguage();

        // Kept as strings because they go straight into the URL query; each becomes "true" only
        // when getPackageInfo finds its package.
        String plugin = "false";
        String plugin1 = "false";

        PackageManager pm3 = getPackageManager();
        try {
            // Throws NameNotFoundException when the package is not installed, and the catch turns
            // that into "false".
            pm3.getPackageInfo("com.mxtech.videoplayer.ad", 0);
            plugin = "true";
        } catch (PackageManager.NameNotFoundException e) {
            plugin = "false";
        }

        PackageManager pm2 = getPackageManager();
        try {
            pm2.getPackageInfo("com.instantbits.cast.webvideo", 0);
            plugin1 = "true";
        } catch (PackageManager.NameNotFoundException e) {
            plugin1 = "false";
        }

        // Test mode is off; initialising here lets showAd and WebPlayerActivity load ads later.
        UnityAds.initialize(this, getString(R.string.game_id), false);

        String review = "false";

        //Inicia Móvdulo de Avaliação
        SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        // Launch counter, with 0 on first run. The three checks below cover ranges that never
        // overlap, so at most one write happens per launch.
        int vezes = config.getInt("vezes", 0);
        //Quando chegar em 15, adiciona mais 3
        if (vezes == 15) {
            editor.putInt("vezes", vezes + 3);
            editor.apply();
        }
        //Quando for mais de 8 e menos de 15 pede a avaliação
        if (vezes > 8 && vezes < 15) {
            editor.putInt("vezes", vezes + 1);
            editor.apply();
            review = "true";
        }
        //Deixa pronto para a próxima vez que o app inicia dá + 1
        if (vezes <= 8) {
            editor.putInt("vezes", vezes + 1);
            editor.apply();
        }

        // Abre Menu principal
        webView.loadUrl("file:///android_asset/www/main.html?v=2.1&vlc=" + plugin + "&cast=" + plugin1 + "&review=" + review + "&savelist=" + getSharedPreferences("config", Context.MODE_PRIVATE).getString("savelist", "") + "&nmb1=" + idioma + "&episodeview=" + getSharedPreferences("config", Context.MODE_PRIVATE).getString("episodeview", ""));
    }

    //usados na comunicação entre WebView e app

    public final class JsBridge {

        /**
         * Bridge methods run on a WebView background thread, not the UI thread; this one starts
         * WebPlayerActivity with the given url.
         */
        @JavascriptInterface
        public void abrirWebPlayer(String url) {
            abrirPlayer(url);
        }

        //Usado no SHelpers
        @JavascriptInterface
        public void AbrirSHelpers(String tipo, String url, String titulo, String imagem, String legenda) {
            // AbrirSHelpers and abrirFHelpers differ only in the "marca" extra sent to
            // HelpersActivity: "stream" here and "fembed" there.
            openHelpers(MainActivity.this, tipo, url, titulo, imagem, legenda, "stream");
        }

        @JavascriptInterface
        public void abrirFInterno(String tipo, String url, String titulo, String imagem, String legenda) {
            // Same extras as the helpers variant, but opens InternalActivity with a fixed "fembed"
            // marca.
            abrirInterno(MainActivity.this, tipo, url, titulo, imagem, legenda);
        }

        @JavascriptInterface
        public void abrirFHelpers(String tipo, String url, String titulo, String imagem, String legenda) {
            openHelpers(MainActivity.this, tipo, url, titulo, imagem, legenda, "fembed");
        }

        @JavascriptInterface
        public void abrirChromecastUrl(String url, String titulo) {
            // Shows an ad with chromecast set to true, passing url and title into the
            // UnityAdsRetryListener built in showAd.
            showAd(MainActivity.this, true, url, titulo);
        }

        @JavascriptInterface
        public void verificarInternet() {
            // Stays 0 unless an interface name matches; a SocketException leaves it at 0, so the
            // app keeps running.
            int vpnStatus = 0;
            try {
                List<NetworkInterface> niList = Collections.list(NetworkInterface.getNetworkInterfaces());
                String interfaceNetwork = "";
                for (Iterator<NetworkInterface> iterator = niList.iterator(); iterator.hasNext(); ) {
                    NetworkInterface intf = iterator.next();
                    if (intf.isUp()) {
                        // interfaceNetwork keeps the name of the last interface that was up, so an
                        // interface that is down is tested under the previous name.
                        interfaceNetwork = intf.getName();
                    }
                    // Substring match, so names like "tun0" or "ppp0" count as a match and end the
                    // scan.
                    if (interfaceNetwork.contains("tun") || interfaceNetwork.contains("pptp") || interfaceNetwork.contains("ppp")) {
                        vpnStatus = 1;
                        break;
                    }
                }

            } catch (SocketException e) {
                e.printStackTrace();
            }

            if (vpnStatus != 0) {
                // Closes this activity and all activities beneath it in the task, then shows
                // R.string.vpn as the reason.
                finishAffinity();
                Toast.makeText(MainActivity.this, R.string.vpn, Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void mostrarAnuncio() {
            // chromecast false with placeholder url and title; openExternalPlayer does nothing
            // when chromecast is false.
            showAd(MainActivity.this,false, "default", "show");
        }

        @JavascriptInterface
        public void abrirEmail(String para, String assunto, String esconder) {
            // Arguments become the address, subject and body of a mailto URI built by
            // openEmailApp.
            openEmailApp(para, assunto, esconder);
        }

        @JavascriptInterface
        public void emManutencao() {
            // Reuses the offline page for maintenance; openDownload also finishes this activity.
            openDownload("file:///android_asset/www/noInternet.html");
        }

        @JavascriptInterface
        public void atualizarApp(String url) {
            // The given url is appended to the updateIt.html query without encoding.
            openDownload("file:///android_asset/www/updateIt.html?url=" + url);
        }

        @JavascriptInterface
        public void salvarNosFavoritos(String savelist, String dados) {
            // savelist is used as the key itself, not a fixed name; only the keys "savelist" and
            // "episodeview" are read back into the menu URL on the next launch.
            SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor avaliado = config.edit();
            avaliado.putString(savelist, dados);
            avaliado.apply();
        }

        @JavascriptInterface
        public void exibirMensagem(String msg) {
            showToast(msg);
        }

        @JavascriptInterface
        public void abrirBrowser(String url) {
            openBrowserURL(url);
        }

        @JavascriptInterface
        public void voltarPressionado() {
            // Second half of the back handshake started by onBackPressed.
            pressBack();
        }

        @JavascriptInterface
        public void compartilhar(String conteudo) {
            Share(conteudo);
        }
    }

    //------------------------------------------------(VOLTAR APP) --------------------------------------------------------
    @Override
    public final void onBackPressed() {
        // The first press defers to the page's pressBackAction(), which may navigate inside the
        // page or call voltarPressionado; only after that does a press show the exit dialog.
        if (backPressedOnce) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setTitle(R.string.fechar);
            alertDialogBuilder.setMessage(R.string.sair);
            alertDialogBuilder.setPositiveButton(R.string.sim, (dialog, id) -> finish());
            // Choosing No clears the flag, so the next press goes back to the page first.
            alertDialogBuilder.setNegativeButton(R.string.nao, (dialog, id) -> {
                dialog.cancel();
                backPressedOnce = false;
            });
            alertDialogBuilder.create().show();
        } else {
            webView.loadUrl("javascript:pressBackAction()");
            backPressedOnce = false;
        }
    }

    private void pressBack() {
        // Only a hint: the exit itself waits for the next native back press, which then shows the
        // confirmation dialog.
        showToast("Clique Novamente Para Sair");
        backPressedOnce = true;
    }

    //----------------------------------------------------------------- showToast --------------------------------------------------
    public final void showToast(String mensagem) {
        Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show();
    }

    //-----------------------------------------------------------------------openBrowserURL --------------------------------------------------------
    private void openBrowserURL(String url) {
        // ACTION_VIEW lets the system pick a handler for the URL's scheme.
        Intent brIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(brIntent);
    }

    private void Share(String conteudo) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            share.putExtra(Intent.EXTRA_TEXT, conteudo);
            // createChooser always shows the picker, even when a default app for text is set.
            startActivity(Intent.createChooser(share, "Escolha um app para compartilhar"));
        } catch (ActivityNotFoundException ExActivity) {
            showToast("Nem um app de mensagem instalado!");
        }

    }

    //-----------------------------------------------------------------------openEmailApp --------------------------------------------------------
    private void openEmailApp(String email, String mensagem, String oculto) {
        String uriText;
        // Subject and body are encoded and the address is inserted as given; for example, the
        // subject "Olá mundo" becomes "Ol%C3%A1%20mundo".
        uriText = "mailto:" + email +
                "?subject=" + Uri.encode(mensagem) +
                "&body=" + Uri.encode(oculto);

        Uri uri = Uri.parse(uriText);

        // ACTION_SENDTO with mailto data limits handlers to email apps; when there are none, the
        // catch shows a toast.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException ExActivity) {
            showToast("Nenhum aplicativo de Email Instalado!");
        }
    }

    // ---------------------------------------------------------------- HelpersActivity CHAMA UMA NOVA ACTIVITY (NOVA JANELA) ----------------------------------------------------------------------------
    public static void openHelpers(MainActivity activity, String filmeSerie, String url, String nomeItem, String imagens, String legendas, String marca ) {

        //inicia uma nova Activity
        Intent openNewActivityIntent = new Intent(activity, HelpersActivity.class);
        openNewActivityIntent.putExtra("tipo", filmeSerie);
        openNewActivityIntent.putExtra("url", url);
        openNewActivityIntent.putExtra("titulo", nomeItem);
        openNewActivityIntent.putExtra("imagem", imagens);
        openNewActivityIntent.putExtra("legenda", legendas);
        openNewActivityIntent.putExtra("marca", marca);
        // Static and called with the outer activity from JsBridge; uses the same extras keys as
        // abrirInterno.
        activity.startActivity(openNewActivityIntent);
    }

    public static void showAd(MainActivity activity, Boolean chromecast, String url, String titulo) {
        /* UNITY ADS / GAMES*/
        UnityAds.setListener(new UnityAdsRetryListener(activity,chromecast, url, titulo));
        // The listener is set before load so that callbacks from this load reach it; show is
        // called here only when the placement is already ready.
        UnityAds.load(activity.getString(R.string.ads_id));
        if (UnityAds.isReady(activity.getString(R.string.ads_id))) {
            UnityAds.show(activity, activity.getString(R.string.ads_id));
        }
    }
    public static void openExternalPlayer(MainActivity activity, Boolean chromecast, String url, String titulo) {
        // When chromecast is false this method does nothing.
        if(chromecast) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/mp4");
                // Pins the intent to a single package with MIME type video/mp4 and a title
                // prefixed "Videoteca - ".
                intent.setPackage("com.instantbits.cast.webvideo");
                intent.putExtra("title", "Videoteca - " + titulo);
                activity.showToast("Abrindo Player Externo");
                activity.startActivity(intent);
            } catch (Exception e) {
                // Any failure, such as ActivityNotFoundException when the package is missing,
                // opens that package's store page through a market: URI.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + "com.instantbits.cast.webvideo"));
                activity.showToast("Você precisa do aplicativo Web Video Cast instalado para espelhar em sua TV!");
                activity.startActivity(intent);
            }
        }
    }

    static void abrirInterno(MainActivity activity, String filmeSerie, String url, String nomeItem, String imagens, String legendas ) {
        //inicia uma nova Activity
        Intent openNewActivityIntent = new Intent(activity, InternalActivity.class);
        openNewActivityIntent.putExtra("tipo", filmeSerie);
        openNewActivityIntent.putExtra("url", url);
        openNewActivityIntent.putExtra("titulo", nomeItem);
        openNewActivityIntent.putExtra("imagem", imagens);
        openNewActivityIntent.putExtra("legenda", legendas);
        openNewActivityIntent.putExtra("marca", "fembed");
        activity.startActivity(openNewActivityIntent);
    }

    //-------------------------------------------------------------- ABRIR Download Activity ---------------------------------------------------------------------------------
    public final void openDownload(String pagina) {
        // The page goes in the "url" extra; finish() removes this activity, so back from
        // DownloadActivity does not return to the menu.
        Intent fecharActivity = new Intent(this, DownloadActivity.class);
        fecharActivity.putExtra("url", pagina);
        startActivity(fecharActivity);
        finish();
    }
    final private void abrirPlayer(String urlPlayer) {
        // No finish here, so back from the player returns to the menu.
        Intent openPlayer = new Intent(this, WebPlayerActivity.class);
        openPlayer.putExtra("url", urlPlayer);
        startActivity(openPlayer);
    }


    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {


            // Reapplies the same system UI flags whenever the window regains focus, for example
            // after the exit dialog closes.
            getWindow().getDecorView().setSystemUiVisibility(5894);


        }
    }

}
