/*
 * Tests InternalActivity against a local HttpServer that answers every path under /api/source/
 * with a fixed status and body. open starts the server, launches the main screen, calls the
 * bridge's abrirFInterno with the server's URL, then starts the screen MainActivity asked for and
 * waits for its answer. Each test reads the player intent, the error dialog's title or whether the
 * screen closed. stop shuts the server after each test, so every test must call open.
 */
package tv.ixvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ixvebex.App.bridge;
import static tv.ixvebex.App.launch;
import static tv.ixvebex.App.next;
import static tv.ixvebex.App.title;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: the internal source API on a server of this machine. */
@RunWith(RobolectricTestRunner.class)
public class InternalActivityTest {

    private HttpServer server;

    @After
    public void stop() {
        server.stop(0);
    }

    /** Opens the internal screen for a server that answers with status and body, and waits for its answer. */
    private InternalActivity open(String tipo, int status, String body) throws Exception {
        // Port 0 makes the system pick a free port, which the URL given to the bridge reads back
        // from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/source/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, and the headers must be sent before
            // the body is written.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        MainActivity main = launch();
        bridge(main).abrirFInterno(tipo, "http://127.0.0.1:" + server.getAddress().getPort() + "/api/source/abc",
                "Filme", "https://img.test/p.jpg", "");
        InternalActivity activity = next(main, InternalActivity.class);
        // The request runs off the main thread, so the loop sleeps 10 ms and then runs what it
        // posted back, for at most 500 rounds (about five seconds). It stops once a dialog is
        // shown or the screen is closing.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null
                && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void sourceWithTwoFilesOpensThePlayer() throws Exception {
        InternalActivity activity = open("fembed", 200, "{\"success\":true,\"data\":[{\"file\":\"https://v.test/1.mp4\"},{\"file\":\"https://v.test/2.mp4\"}]}");
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        // Each file URL is percent-encoded, the empty third slot stays as video3=, and id_time
        // ends with abc, the last path segment of the source URL.
        assertEquals("file:///android_asset/www/player.html?video1=https%3A%2F%2Fv.test%2F1.mp4&video2=https%3A%2F%2Fv.test%2F2.mp4"
                + "&video3=&poster=https%3A%2F%2Fimg.test%2Fp.jpg&base=no&id_time=feurlabc", player.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sourceWithMoreThanThreeFilesPlaysTheLast() throws Exception {
        InternalActivity activity = open("fembed", 200, "{\"success\":true,\"data\":[{\"file\":\"a\"},{\"file\":\"b\"},{\"file\":\"c\"},{\"file\":\"d\"}]}");
        // With four files, only the last one, d, fills video1, and the other two slots are empty.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").contains("?video1=d&video2=&video3=&"));
    }

    @Test
    public void mxWithoutMxPlayerClosesTheScreen() throws Exception {
        // With checkActivities on, starting an intent that nothing resolves throws, as on a device
        // without MX Player, and the screen must still finish.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(open("mx", 200, "{\"success\":true,\"data\":[{\"file\":\"https://v.test/1.mp4\"}]}").isFinishing());
    }

    @Test
    public void refusedSourceShowsErrorOneAndOkCloses() throws Exception {
        InternalActivity activity = open("fembed", 200, "{\"success\":false}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Erro Interno #1", title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedRequestShowsErrorTwo() throws Exception {
        // A 500 status here and a body that is not JSON in the next test both give error 2, while
        // a 200 with success false gives error 1.
        open("fembed", 500, "falhou");
        assertEquals("Erro Interno #2", title((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void answerThatIsNotJsonShowsErrorTwo() throws Exception {
        open("fembed", 200, "<html>");
        assertEquals("Erro Interno #2", title((AlertDialog) ShadowDialog.getLatestDialog()));
    }
}
