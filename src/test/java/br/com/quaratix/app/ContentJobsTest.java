/*
 * End-to-end tests of the content job. Each test serves the stub content, starts the app, idles
 * until a screen title shows and taps its buttons. It then checks which paths the app asked the
 * server for and which files it stored. Chunk and range expectations are read from the manifest
 * the server publishes at that moment, so they follow any edit a test makes to folder. The
 * slow-chunk helpers replace the handler for the second chunk with one that trickles bytes and
 * reports progress through latches, so pause, back and leaving can be tested while a chunk is
 * still arriving.
 */
package br.com.quaratix.app;

import static br.com.quaratix.app.Host.button;
import static br.com.quaratix.app.Host.idleUntil;
import static br.com.quaratix.app.Host.idleUntilShown;
import static br.com.quaratix.app.Host.screen;
import static br.com.quaratix.app.Host.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest extends AppTest {
    JSONObject chunk(int index) throws Exception { return manifest().getJSONArray("chunks").getJSONObject(index); }

    /**
     * Requests are recorded as strings that begin with the path, and range requests add their byte
     * range after it, so a prefix match counts both whole and ranged fetches of one chunk.
     */
    List<String> requestsTo(String path) { return server.requests.stream().filter(r -> r.startsWith(path)).collect(Collectors.toList()); }

    /**
     * Builds the expected record of a range request with an inclusive end: offset 100 and size 50
     * give "bytes=100-149".
     */
    static String range(JSONObject chunk, int index) throws Exception {
        JSONObject range = chunk.getJSONArray("ranges").getJSONObject(index);
        return chunk.getString("path") + " bytes=" + range.getLong("offset") + "-" + (range.getLong("offset") + range.getLong("size") - 1);
    }

    @Test public void downloadsWhatIsMissingStoresItAndOpensTheGame() throws Exception {
        serve();
        MainActivity app = start();
        idleUntilShown(app, "Tudo pronto para começar");
        assertTrue(screen(app), screen(app).contains("Download: 0,0 MB\nÉ necessário ter internet para jogar. | [Baixar conteúdo do jogo]"));
        // The first listed file is expected in storage before any download, coming from the
        // bundled seed.
        String seed = manifest().getJSONArray("files").getJSONObject(0).getString("sha256");
        assertTrue(stored("objects/" + seed).isFile());
        button(app, "Baixar conteúdo do jogo").performClick();
        openedGame(app);
        assertEquals(GAME, shadowOf(web(app)).getLastLoadedUrl());
        // The seed's chunk misses less than 65%: only the other object's range; the second chunk comes whole.
        assertEquals(List.of(range(chunk(0), 1)), requestsTo(chunk(0).getString("path")));
        assertEquals(List.of(chunk(1).getString("path")), requestsTo(chunk(1).getString("path")));
        assertTrue(stored("manifest.json").isFile());
        assertTrue(new ContentStore(app).readyFor(version()));
    }

    static String version() throws Exception { return new ContentStore(RuntimeEnvironment.getApplication()).version().getString("version"); }

    @Test public void updateFetchesOnlyTheChangedObjectAndDropsWhatTheNewManifestNoLongerLists() throws Exception {
        serve();
        install();
        // Both hashes are read before the edit, since manifest() afterwards returns the newly
        // published manifest.
        String oldChunk = chunk(1).getString("sha256"), oldCss = manifest().getJSONArray("files").getJSONObject(3).getString("sha256");
        assertTrue(stored("blocks/" + oldChunk + ".ok").isFile());
        // The test expects this edit to make the server publish a new version whose changed object
        // is the second range of the second chunk.
        Files.writeString(folder.resolve("styles/main.css"), "body { margin: 0; }\n");
        server.requests.clear();
        MainActivity app = download("Novos arquivos disponíveis", "Baixar conteúdo do jogo");
        assertEquals(List.of(range(chunk(1), 1)), requestsTo("/mobile/content/chunks/"));
        assertFalse(stored("objects/" + oldCss).exists());
        assertFalse(stored("blocks/" + oldChunk + ".ok").exists());
        assertTrue(new ContentStore(app).readyFor(version()));
        // A new path for a stored object: nothing is missing, so finishing makes no chunk request.
        Files.copy(folder.resolve("styles/main.css"), folder.resolve("styles/copy.css"));
        server.requests.clear();
        app = download("Novos arquivos disponíveis", "Concluir atualização");
        assertEquals(List.of(), requestsTo("/mobile/content/chunks/"));
        assertTrue(new ContentStore(app).readyFor(version()));
    }

    /**
     * JUnit makes a new instance for each test, so every test gets fresh latches: release frees
     * the slow handler, sending opens after its first byte, and sent opens once the handler
     * returns.
     */
    final CountDownLatch release = new CountDownLatch(1), sending = new CountDownLatch(1), sent = new CountDownLatch(1);

    /** Serves the second chunk a byte every 2 ms (about 4 s in all) until released, then the rest at once. */
    void slowChunk() throws Exception {
        String path = chunk(1).getString("path");
        byte[] body;
        // The body is fetched through the normal server before the handler is replaced, so the
        // slow copy carries the same bytes the manifest describes.
        try (InputStream in = new URL(ContentStore.ORIGIN + path).openStream()) { body = in.readAllBytes(); }
        // HttpServer picks the longest matching context, so this exact path overrides any broader
        // context for the chunk.
        server.http.createContext(path, exchange -> {
            // The full length is declared up front, so the app sees a normal response whose bytes
            // merely arrive slowly.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (byte b : body) { out.write(b); out.flush(); sending.countDown(); release.await(2, TimeUnit.MILLISECONDS); }
            } catch (Exception ignored) { }
            sent.countDown();
        });
    }

    /** Starts the download with the second chunk held back, once its first byte has come. */
    MainActivity startSlowDownload() throws Exception {
        slowChunk();
        MainActivity app = start();
        idleUntilShown(app, "Tudo pronto para começar");
        button(app, "Baixar conteúdo do jogo").performClick();
        // Waiting for the first byte makes sure the download is under way before the test acts on
        // it.
        assertTrue(sending.await(10, TimeUnit.SECONDS));
        return app;
    }

    @Test public void pauseKeepsFinishedChunksAndRetryOffersOnlyTheRest() throws Exception {
        serve();
        String first = chunk(0).getString("path"), second = chunk(1).getString("path"), other = chunk(0).getJSONArray("objects").getString(1);
        MainActivity app = startSlowDownload();
        // Once the other object of the first chunk is stored, that chunk has finished before the
        // pause.
        idleUntil(app, () -> stored("objects/" + other).isFile());
        button(app, "Pausar download").performClick();
        idleUntilShown(app, "Vamos continuar?");
        assertTrue(screen(app), screen(app).contains("Download pausado"));
        // Releasing lets the held handler finish at once. Removing its context sends the retry's
        // fetch of the second chunk to the normal server, where it is recorded.
        release.countDown();
        server.http.removeContext(second);
        server.requests.clear();
        button(app, "Tentar novamente").performClick();
        idleUntilShown(app, "Tudo pronto para começar");
        button(app, "Baixar conteúdo do jogo").performClick();
        openedGame(app);
        // The finished first chunk must not be fetched again, and the second one comes whole, with
        // no range.
        assertEquals(List.of(), requestsTo(first));
        assertEquals(List.of(second), requestsTo(second));
    }

    @Test public void backWhileDownloadingAsksBeforePausing() throws Exception {
        serve();
        MainActivity app = startSlowDownload();
        app.onBackPressed();
        assertEquals("Pausar download?", shadowOf(dialog()).getTitle().toString());
        // The negative answer keeps the download running, so the pause button is still on screen.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(app), screen(app).contains("[Pausar download]"));
        app.onBackPressed();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntilShown(app, "Vamos continuar?");
        assertTrue(screen(app), screen(app).contains("Download pausado"));
        release.countDown();
    }

    @Test public void leavingTheAppCancelsTheDownload() throws Exception {
        serve();
        startSlowDownload();
        controller.pause().stop().destroy();
        // Cleared so that stop() does not pause and destroy the activity a second time.
        controller = null;
        release.countDown();
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        // A short grace period for any late work; the manifest must still be missing, which shows
        // the cancelled job never wrote it.
        Thread.sleep(300);
        assertFalse(stored("manifest.json").exists());
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        // The header takes the UTF-8 byte count, not the character count, so non-ASCII bodies keep
        // a correct length.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    @Test public void tooOldAppOffersTheNewVersionWhenVersionOrManifestAsks() throws Exception {
        serve();
        // The server's own minimum-version setting triggers the offer first; it is then cleared,
        // and the same minimum is put into the manifest instead.
        server.minAppVersion = 5;
        MainActivity app = start();
        idleUntilShown(app, "Uma nova versão está disponível");
        button(app, "Atualizar aplicativo").performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("https://portal.example/mobile/android", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        server.minAppVersion = null;
        String manifest = manifest().put("minAppVersion", 5).toString();
        server.http.createContext(MANIFEST, exchange -> answer(exchange, manifest));
        MainActivity again = start();
        idleUntilShown(again, "Uma nova versão está disponível");
    }

    @Test public void connectionErrorsSayWhetherFilesAreStoredAndRetryGetsThrough() throws Exception {
        serve();
        install();
        server.stop();
        MainActivity app = start();
        idleUntilShown(app, "Não foi possível conectar");
        assertTrue(screen(app), screen(app).contains("Seus arquivos estão salvos. Reconecte-se para acessar sua conta."));
        // serve() reuses the copied folder and starts a new server on the same port.
        serve();
        button(app, "Tentar novamente").performClick();
        openedGame(app);
    }

    @Test public void contentErrorsLeaveTheStoredVersionAsItWas() throws Exception {
        serve();
        install();
        String stored = version();
        Files.writeString(folder.resolve("styles/main.css"), "/* " + "x".repeat(3000) + " */");
        // A fixed copy of the manifest with its version replaced is served in place of the live
        // one, and the app is expected to report the content as still updating.
        String moving = manifest().put("version", "0".repeat(64)).toString();
        server.http.createContext(MANIFEST, exchange -> answer(exchange, moving));
        MainActivity app = start();
        idleUntilShown(app, "O conteúdo está sendo atualizado. Tente novamente em instantes.");
        server.http.removeContext(MANIFEST);
        // With the manifest handler removed, the live manifest is expected to list a third chunk,
        // whose body is replaced with bytes that fail verification.
        server.http.createContext(chunk(2).getString("path"), exchange -> answer(exchange, "broken"));
        button(app, "Tentar novamente").performClick();
        idleUntilShown(app, "Novos arquivos disponíveis");
        button(app, "Baixar conteúdo do jogo").performClick();
        idleUntilShown(app, "A verificação de um bloco falhou. Tente novamente.");
        // A failed verification must leave the previously stored version current.
        assertEquals(stored, new ContentStore(app).currentVersion());
    }
}
