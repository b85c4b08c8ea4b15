/*
 * Base for the Robolectric app tests. serve() copies the stub content tree once into a temporary
 * folder and starts a ContentServer on the port of ContentStore.ORIGIN. start() builds a fresh
 * MainActivity, and the download helpers tap an offer and then wait until the WebView has loaded a
 * URL. Tests edit files in folder to publish new content, read server.requests to see what the app
 * fetched, and check results through stored(). stop() runs after each test and shuts down both the
 * server and the activity.
 */
package br.com.quaratix.app;

import static br.com.quaratix.app.Host.button;
import static br.com.quaratix.app.Host.idleUntil;
import static br.com.quaratix.app.Host.idleUntilShown;
import static br.com.quaratix.app.Host.web;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ContentServer;

/** Serves a copy of stubs/content from the stub content server at the app's origin, and drives the app through its jobs. */
abstract class AppTest {
    static final String MANIFEST = "/mobile/content/manifest.json";
    static final String GAME = "https://portal.example/entrada?source=android";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    ContentServer server;
    Path folder;
    ActivityController<MainActivity> controller;

    void serve() throws Exception {
        // Copying happens only once per test, so a later serve() after server.stop() keeps the
        // folder's edits, and the restarted server publishes the same content.
        if (folder == null) {
            folder = temp.newFolder("content").toPath();
            try (Stream<Path> files = Files.walk(Path.of("stubs/content"))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    // The walk starts at the stub root itself, which maps to folder, so
                    // createDirectories meets an existing directory; every other path keeps its
                    // place relative to the stub root.
                    Path target = folder.resolve(Path.of("stubs/content").relativize(file).toString());
                    if (Files.isDirectory(file)) Files.createDirectories(target); else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        server = new ContentServer(folder, URI.create(ContentStore.ORIGIN).getPort(), 2048);
    }

    @After public void stop() {
        if (server != null) server.stop();
        if (controller != null) controller.pause().stop().destroy();
    }

    MainActivity start() {
        // Destroys the previous activity first, so only one MainActivity is live when a test
        // restarts the app.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Starts the app, waits for the offer, taps it, and waits until the game loads. */
    MainActivity install() throws Exception { return download("Tudo pronto para começar", "Baixar conteúdo do jogo"); }

    MainActivity download(String title, String offer) throws Exception {
        MainActivity app = start();
        idleUntilShown(app, title);
        button(app, offer).performClick();
        return openedGame(app);
    }

    static MainActivity openedGame(MainActivity app) throws Exception {
        // The WebView is looked up again on every round, since web() returns null until the game
        // view exists.
        idleUntil(app, () -> web(app) != null && shadowOf(web(app)).getLastLoadedUrl() != null);
        return app;
    }

    /** The manifest that the server publishes now. */
    static JSONObject manifest() throws Exception { return ContentStore.fetchJson(MANIFEST, 1 << 20); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static File stored(String name) { return new File(RuntimeEnvironment.getApplication().getFilesDir(), "nexus-content/" + name); }
}
