/*
 * Shows an ad, then fetches url with Volley and opens the video that the JSON reply lists.
 * onCreate stores the intent extras and registers a Unity Ads listener whose finish and error
 * callbacks both call sendRequest. The request's listeners fill response or clear useApi, then
 * call startPlayback. handleResponse either shows an error dialog or passes up to three "file"
 * entries to openPlayer. openPlayer routes on type to the built-in player page, an external
 * player, a casting app or the download page, finishing this activity.
 */
package tv.ixvebex;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.FullscreenHelper;
import app.ui.RequestErrorListener;
import app.ui.RequestSuccessListener;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Activity for handling video playback using internal API
 */
public class InternalActivity extends AppCompatActivity {

    public String url;
    public String type;
    public String posterUrl;
    public String subtitleUrl;
    public String title;
    /**
     * Parsed reply set by RequestSuccessListener; it stays null until a request succeeds, and
     * handleResponse reads it only while useApi is true.
     */
    public JSONObject response;
    /**
     * Starts true. RequestErrorListener, or a reply that is not JSON, sets it to false, which
     * makes handleResponse show "Erro Interno #2".
     */
    public boolean useApi = true;
    /**
     * Armed by the first back press so that the next press finishes the activity.
     */
    public boolean exitPending = false;

    /**
     * The first press only shows a short R.string.cancelar toast; nothing in this class resets
     * exitPending.
     */
    @Override
    public final void onBackPressed() {
        if (exitPending) {
            finish();
            return;
        }
        exitPending = true;
        Toast.makeText(this, R.string.cancelar, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_internal);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        FullscreenHelper.enableFullscreen(getWindow());

        // Extras has no null check, and openPlayer dereferences type and subtitleUrl. The caller
        // must therefore provide tipo and legenda as non-null strings.
        Bundle extras = getIntent().getExtras();
        this.url = extras.getString("url");
        this.type = extras.getString("tipo");
        this.title = extras.getString("titulo");
        this.posterUrl = extras.getString("imagem");
        this.subtitleUrl = extras.getString("legenda");
        extras.getString("marca");

        // sendRequest is called only from these two callbacks, so the fetch starts after the ad
        // ends or fails; if neither fires, no request is made.
        UnityAds.setListener(new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String placementId) {
                UnityAds.show(InternalActivity.this, placementId);
            }

            @Override
            public void onUnityAdsStart(String placementId) {}

            @Override
            public final void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
                InternalActivity.sendRequest(InternalActivity.this);
            }

            @Override
            public final void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
                InternalActivity.sendRequest(InternalActivity.this);
            }
        });

        // When the placement is already loaded it is shown at once; otherwise onUnityAdsReady
        // shows it once it becomes ready.
        UnityAds.load(getString(R.string.ads_id));
        if (UnityAds.isReady(getString(R.string.ads_id))) {
            UnityAds.show(InternalActivity.this, getString(R.string.ads_id));
        }
    }

    /**
     * Entry point used by both Volley listeners. Any exception from handleResponse or openPlayer,
     * such as a missing "success" or "data" key or an empty data array, is logged under tag "Log"
     * and swallowed, leaving the activity open without a dialog.
     */
    public static void startPlayback(InternalActivity activity) {
        try {
            activity.handleResponse();
        } catch (Exception e) {
            Log.e("Log", e.toString());
        }
    }

    public final void handleResponse() throws JSONException {
        // A false useApi means the request failed or the body was not JSON. The dialog's OK button
        // finishes the activity.
        if (!this.useApi) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(InternalActivity.this);
            dialogBuilder.setTitle("Erro Interno #2");
            dialogBuilder.setMessage("Ops! Um erro acaba de acontecer! Nos informe o erro através do botão Reportar");
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    InternalActivity.this.finish();
                }
            };
            dialogBuilder.setPositiveButton("OK", onClickListener);
            dialogBuilder.create().show();
        } else {
            // getBoolean throws JSONException when "success" is absent. A false value shows "Erro
            // Interno #1" instead.
            if (this.response.getBoolean("success")) {
                JSONArray dataArray = this.response.getJSONArray("data");
                int length = dataArray.length();
                // One to three entries fill video1 to video3 in order, with "" for the rest; for
                // example, two entries give (data[0].file, data[1].file, ""). Four or more use
                // only the last entry as video1. An empty array reaches getJSONObject(-1), which
                // throws, and startPlayback logs the exception.
                if (length == 1) {
                    String url1 = dataArray.getJSONObject(0).getString("file");
                    openPlayer(url1, "", "");
                } else if (length == 2) {
                    String url1 = dataArray.getJSONObject(0).getString("file");
                    String url2 = dataArray.getJSONObject(1).getString("file");
                    openPlayer(url1, url2, "");
                } else if (length == 3) {
                    String url1 = dataArray.getJSONObject(0).getString("file");
                    String url2 = dataArray.getJSONObject(1).getString("file");
                    String url3 = dataArray.getJSONObject(2).getString("file");
                    openPlayer(url1, url2, url3);
                } else {
                    String lastUrl = dataArray.getJSONObject(dataArray.length() - 1).getString("file");
                    openPlayer(lastUrl, "", "");
                }
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(InternalActivity.this);
                dialogBuilder.setTitle("Erro Interno #1");
                dialogBuilder.setMessage("Ops! Um erro acaba de acontecer! Nos informe o erro através do botão Reportar");
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        InternalActivity.this.finish();
                    }
                };
                dialogBuilder.setPositiveButton("OK", onClickListener);
                dialogBuilder.create().show();
            }
        }
    }

    /**
     * Launches the video player with the given parameters
     */
    public final void openPlayer(String video1, String video2, String video3) {
        // Only this branch uses the built-in player page. All three sources are percent-encoded
        // and passed with base=no, since here they are not Base64.
        if (type.equals("fembed")) {
            String playerUrl = "file:///android_asset/www/player.html?video1=" + Uri.encode(video1) + "&video2=" + Uri.encode(video2)
                    + "&video3=" + Uri.encode(video3) + "&poster=" + Uri.encode(posterUrl) + "&base=" + "no";

            if (!subtitleUrl.isEmpty() && !subtitleUrl.equals("false")) {
                playerUrl += "&sub=yes&sub_url=" + Uri.encode(subtitleUrl);
            }

            // Here type is fembed, so id_time is "feurl" plus the text after "/api/source/" in
            // url; for example, a url ending in /api/source/abc gives feurlabc. A url without that
            // segment makes parts[1] throw, which startPlayback logs.
            if (type.equals("fembed")) {
                String[] parts = this.url.split("/api/source/");
                playerUrl += "&id_time=" + "feurl" + parts[1];
            } else if (type.equals("stream")) {
                String[] parts = this.url.split("/e/");
                playerUrl += "&id_time=" + "stream" + parts[1];
            }

            Intent intent = new Intent(this, VideoActivity.class);
            intent.putExtra("url", playerUrl);
            Toast.makeText(this, "Abrindo Player", Toast.LENGTH_LONG).show();
            // The same flags as HelpersActivity.launchPlayer, so VideoActivity is not kept in
            // history once left, and this activity finishes right after.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
        } else if (type.equals("mx")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Outside the fembed branch only video1 is used. It is sent as video/mp4, with a
            // header array of alternating names and values: Referer is just the host of video1,
            // and User-Agent is a fixed desktop string.
            intent.setDataAndType(Uri.parse(video1), "video/mp4");
            intent.putExtra("title", "Ixvebex - " + title);
            intent.putExtra("headers", new String[]{
                    "Referer", Uri.parse(video1).getHost(),
                    "User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 12.6; rv:105.0) Gecko/20100101 Firefox/105.0"
            });
            if (!subtitleUrl.isEmpty() && !subtitleUrl.equals("false")) {
                Uri uri = Uri.parse(subtitleUrl);
                // A subtitle URL without a scheme throws IllegalStateException. startPlayback logs
                // it, and no player opens.
                if (uri.getScheme() == null) {
                    throw new IllegalStateException("Scheme is missed " + uri);
                }
                Parcelable[] parcelables = { uri };
                String[] filename = { title + ".srt" };
                String[] name = { "Portuguese" };
                intent.putExtra("subs", parcelables);
                intent.putExtra("subs.name", name);
                intent.putExtra("subs.filename", filename);
                intent.putExtra("subs.enable", parcelables);
            }
            intent.setPackage("com.mxtech.videoplayer.ad");
            Toast.makeText(this, "Abrindo MXPlayer", Toast.LENGTH_LONG).show();
            // A missing target package only produces a toast; the activity finishes either way.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Você precisa do aplicativo MX Player instalado em seu dispositivo!", Toast.LENGTH_LONG).show();
            }
            finish();
        } else if (type.equals("cast")) {
            // Any exception here, including ActivityNotFoundException when the casting app is
            // missing, falls back to opening its store listing and finishing.
            try {
                Bundle bundle = new Bundle();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(video1), "video/mp4");
                intent.setPackage("com.instantbits.cast.webvideo");
                intent.putExtra("title", "Ixvebex - " + title);
                bundle.putString("Referer", Uri.parse(video1).getHost());
                bundle.putString("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 12.6; rv:105.0) Gecko/20100101 Firefox/105.0");
                intent.putExtra("android.media.intent.extra.HTTP_HEADERS", bundle);
                if (!subtitleUrl.isEmpty() && !subtitleUrl.equals("false")) {
                    intent.putExtra("subtitle", subtitleUrl);
                }
                Toast.makeText(this, "Abrindo Player Externo", Toast.LENGTH_LONG).show();
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.instantbits.cast.webvideo"));
                Toast.makeText(this, "Você precisa do aplicativo Web Video Cast instalado em seu dispositivo para espelhar em sua TV!", Toast.LENGTH_LONG).show();
                startActivity(intent);
                finish();
            }
        } else if (type.equals("down")) {
            // video1 is Base64-encoded into the download page query and the title is
            // percent-encoded, with base=yes sent alongside.
            String encodedUrl = Base64.encodeToString(video1.getBytes(), Base64.DEFAULT);

            String downloadUrl = "file:///android_asset/www/download.html?video=" + encodedUrl + "&title=" + Uri.encode(this.title) + "&base=" + "yes";
            String status;
            try {
                // The lookup succeeds only when the download app package is installed, which gives
                // status "true"; otherwise the status is "false".
                getPackageManager().getPackageInfo("com.dv.adm", 0);
                status = "true";
            } catch (PackageManager.NameNotFoundException e) {
                status = "false";
            }
            downloadUrl += "&status=" + status;
            if (!subtitleUrl.isEmpty() && !subtitleUrl.equals("false")) {
                downloadUrl += "&sub=yes&sub_url=" + Uri.encode(subtitleUrl);
            }

            Intent intent = new Intent(this, DownloadActivity.class);
            intent.putExtra("url", downloadUrl);
            intent.putExtra("title", this.title);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Queues a request to the URL passed in the intent
     */
    public static void sendRequest(InternalActivity activity) {
        // A new queue is created on every call. Volley delivers both callbacks on the main thread,
        // where startPlayback can show dialogs and start activities.
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        String endpoint = activity.url;

        RequestSuccessListener successListener = new RequestSuccessListener(activity);
        RequestErrorListener errorListener = new RequestErrorListener(activity);

        // StringRequest built from just a URL and two listeners issues a GET, and hands the raw
        // body to RequestSuccessListener.
        Request<String> request = new StringRequest(endpoint, successListener, errorListener);
        requestQueue.add(request);
    }
}
