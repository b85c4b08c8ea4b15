/*
 * Tests of the game screen once content is installed: the WebView's settings, request
 * interception, link handling, error screens, renderer loss, permission requests, back navigation
 * and the resume check. Instead of loading real pages, tests take the WebViewClient from the
 * Robolectric shadow and call its callbacks directly with hand-built requests, errors and
 * responses. They then read the screen, started intents, dialogs and the WebView's visibility.
 * shown() fakes the page commit that reveals the game.
 */
package br.com.quaratix.app;

import static br.com.quaratix.app.Host.button;
import static br.com.quaratix.app.Host.idleUntil;
import static br.com.quaratix.app.Host.idleUntilShown;
import static br.com.quaratix.app.Host.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest extends AppTest {
    /**
     * A hand-built request that is never a redirect, always has a user gesture, and carries the
     * method, main-frame flag and headers each test needs.
     */
    static WebResourceRequest request(String method, String url, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static WebResourceRequest get(String url) { return request("GET", url, true, Map.of()); }

    static WebViewClient client(MainActivity app) { return shadowOf(web(app)).getWebViewClient(); }

    /** The page commits: the game shows in place of the launcher. */
    static WebView shown(MainActivity app) {
        WebView web = web(app);
        client(app).onPageCommitVisible(web, GAME);
        return web;
    }

    /**
     * Each call takes the next started intent off the queue and returns null once none is left.
     */
    static Intent started(MainActivity app) { return shadowOf(app).getNextStartedActivity(); }

    @Test public void storedContentOpensTheGameHiddenUntilATrustedPageCommits() throws Exception {
        serve();
        install();
        MainActivity app = openedGame(start());
        WebView web = web(app);
        assertEquals(GAME, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(web.getSettings().getAllowFileAccess());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" QuaraTixAndroid/4"));
        assertEquals(View.INVISIBLE, web.getVisibility());
        // A commit from another origin must leave the WebView hidden. Only the game URL reveals
        // it, and the launcher's views are then gone from the parent.
        client(app).onPageCommitVisible(web, "https://other.example/");
        assertEquals(View.INVISIBLE, web.getVisibility());
        client(app).onPageCommitVisible(web, GAME);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(1, ((ViewGroup) web.getParent()).getChildCount());
    }

    @Test public void servesStoredPublicFilesAndLeavesTheRestToTheNetwork() throws Exception {
        serve();
        MainActivity app = install();
        // The third listed file is expected to be the game script, so its size and hash give the
        // expected headers.
        JSONObject file = manifest().getJSONArray("files").getJSONObject(2);
        WebResourceResponse response = client(app).shouldInterceptRequest(web(app), get("https://portal.example/js/game.js"));
        assertEquals(200, response.getStatusCode());
        assertEquals("text/javascript", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        assertEquals(Map.of("Cache-Control", "public, max-age=31536000, immutable", "Content-Length", Long.toString(file.getLong("size")),
            "X-Content-Type-Options", "nosniff", "ETag", "\"" + file.getString("sha256") + "\""), response.getResponseHeaders());
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/content/js/game.js")), response.getData().readAllBytes());
        // Each request breaks one condition: a POST, plain http, another host, a non-default port,
        // a Range header, a path off the allow list, and a path with nothing stored. All of them
        // are left to the network.
        for (WebResourceRequest request : new WebResourceRequest[] {request("POST", "https://portal.example/js/game.js", true, Map.of()),
                get("http://portal.example/js/game.js"), get("https://other.example/js/game.js"), get("https://portal.example:8443/js/game.js"),
                request("GET", "https://portal.example/js/game.js", true, Map.of("Range", "bytes=0-9")), get("https://portal.example/index.html"),
                get("https://portal.example/js/missing.js")})
            assertNull(request.getUrl() + " " + request.getMethod(), client(app).shouldInterceptRequest(web(app), request));
        // Overwriting the stored object means it no longer matches the manifest, and the script is
        // then expected to go to the network too.
        Files.writeString(stored("objects/" + file.getString("sha256")).toPath(), "short");
        assertNull(client(app).shouldInterceptRequest(web(app), get("https://portal.example/js/game.js")));
    }

    @Test public void linksLeaveTheAppOnlyForMainFramesOfAllowedSchemes() throws Exception {
        serve();
        MainActivity app = install();
        WebView web = shown(app);
        // A same-origin link stays in the WebView (false) and starts nothing.
        assertFalse(client(app).shouldOverrideUrlLoading(web, get("https://portal.example/jogar")));
        assertNull(started(app));
        for (String url : new String[] {"https://other.example/page", "mailto:ajuda@portal.example", "tel:+5511999999999"}) {
            assertTrue(client(app).shouldOverrideUrlLoading(web, get(url)));
            Intent intent = started(app);
            assertEquals(url, intent.getDataString());
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        // intent: links are consumed but, as the later null check shows, open nothing.
        assertTrue(client(app).shouldOverrideUrlLoading(web, get("intent://scan/#Intent;end")));
        // A link from a subframe is left to the WebView.
        assertFalse(client(app).shouldOverrideUrlLoading(web, request("GET", "https://other.example/ad", false, Map.of())));
        shadowOf(web).getDownloadListener().onDownloadStart("ftp://files.example/a.zip", "", "", "application/zip", 1);
        // This null also proves that neither the intent: link nor the ftp download started an
        // activity, since started() would return any queued intent.
        assertNull(started(app));
        shadowOf(web).getDownloadListener().onDownloadStart("https://files.example/a.zip", "", "", "application/zip", 1);
        assertEquals("https://files.example/a.zip", started(app).getDataString());
        // With activity checking on, Robolectric makes startActivity fail when nothing resolves
        // the intent, so the app is expected to show a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client(app).shouldOverrideUrlLoading(web, get("https://other.example/page")));
        assertEquals("Não foi encontrado um aplicativo para abrir este endereço.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void webErrorsShowTheirScreensAndRetryOpensTheGame() throws Exception {
        serve();
        MainActivity app = install();
        WebView web = shown(app);
        WebViewClient client = client(app);
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        // A failed subresource and a 404 on the main frame are both expected to leave the game
        // showing.
        client.onReceivedError(web, request("GET", "https://portal.example/js/game.js", false, Map.of()), error);
        client.onReceivedHttpError(web, get(GAME), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", Map.of(), null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.isShown());
        // A 503 on the main frame, unlike the 404, brings up the server screen.
        client.onReceivedHttpError(web, get(GAME), new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", Map.of(), null));
        idleUntilShown(app, "O Nexus volta em instantes | O servidor não respondeu. Tente novamente em alguns instantes. | [Tentar novamente]");
        client.onReceivedError(web, get(GAME), error);
        idleUntilShown(app, "O Nexus está desconectado | Seus arquivos permanecem salvos. Confira sua conexão e tente novamente. | [Tentar novamente]");
        boolean[] cancelled = {false};
        // The SSL error is expected to be cancelled rather than proceeded.
        client.onReceivedSslError(web, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, (SslError) null);
        idleUntilShown(app, "Conexão protegida indisponível");
        assertTrue(cancelled[0]);
        button(app, "Tentar novamente").performClick();
        openedGame(app);
        web = shown(app);
        // Returning true tells WebView the app has handled the lost renderer. The old view is
        // destroyed and removed, and retry builds a new one.
        assertTrue(client(app).onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return false; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(shadowOf(web).wasDestroyCalled());
        idleUntilShown(app, "Vamos retomar sua jornada?");
        assertNull(web(app));
        button(app, "Tentar novamente").performClick();
        openedGame(app);
        assertNotSame(web, web(app));
        // A camera request from the game's own origin is still expected to be denied; grant()
        // fails the test if it is called.
        boolean[] denied = {false};
        shadowOf(web(app)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://portal.example/"); }
            @Override public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    /** Presses back on the game and answers the page's script. */
    static void back(MainActivity app, String answer) {
        app.onBackPressed();
        shadowOf(web(app)).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    }

    @Test public void backAsksThePageThenHistoryThenOffersToLeave() throws Exception {
        serve();
        MainActivity app = install();
        WebView web = shown(app);
        // With history available, the page's answer comes first: true means the page handled back,
        // so there is no goBack and no dialog.
        shadowOf(web).setCanGoBack(true);
        back(app, "true");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertNull(dialog());
        // false lets the WebView history go back once.
        back(app, "false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        web.loadUrl("https://portal.example/jogar/arena");
        // After the move to another page, the test expects the leave dialog instead of a second
        // goBack.
        back(app, "false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("Até a próxima jornada", shadowOf(dialog()).getTitle().toString());
    }

    @Test public void backOnTheLauncherOffersToLeaveStayOrCheckAgain() throws Exception {
        MainActivity app = start();
        // No server is running, so the launcher shows the connection error.
        idleUntilShown(app, "Não foi possível conectar");
        app.onBackPressed();
        // Negative closes the dialog and stays, neutral checks again against the server that is up
        // by then, and positive finishes the activity.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog().isShowing());
        serve();
        app.onBackPressed();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleUntilShown(app, "Tudo pronto para começar");
        assertFalse(app.isFinishing());
        app.onBackPressed();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isFinishing());
    }

    /**
     * Instruments the app's own package as well, so Robolectric's shadows also apply inside the
     * app's classes.
     */
    @Config(instrumentedPackages = "br.com.quaratix.app")
    @Test public void resumeAfterFiveMinutesOffersNewContentOnTheHomeView() throws Exception {
        serve();
        MainActivity app = install();
        shown(app);
        Files.writeString(folder.resolve("styles/main.css"), "body { margin: 0; }\n");
        // A quick pause and resume evaluates no script on the page.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(web(app)).getLastEvaluatedJavascriptCallback());
        controller.pause();
        // Six idle minutes move the looper's clock past the five-minute limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        controller.resume();
        idleUntil(app, () -> shadowOf(web(app)).getLastEvaluatedJavascriptCallback() != null);
        // A page answer of false is expected to suppress the offer; true brings up a dialog that
        // cannot be cancelled.
        shadowOf(web(app)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertNull(dialog());
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        controller.resume();
        idleUntil(app, () -> shadowOf(web(app)).getLastEvaluatedJavascriptCallback() != null);
        shadowOf(web(app)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("Novos arquivos do Nexus", shadowOf(dialog()).getTitle().toString());
        assertFalse(shadowOf(dialog()).isCancelable());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntilShown(app, "Novos arquivos disponíveis");
    }
}
