/*
 * Unit tests of ContentStore.Manifest and ContentStore.isPublicPath that need no server. Each
 * rejection case loads the bundled seed manifest afresh, applies one change and expects the
 * constructor to throw an IOException with the given message. Because the unmodified manifest is
 * checked first, every failure is shown to come from its single change.
 */
package br.com.quaratix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentStoreTest {
    /**
     * Needed because org.json calls throw the checked JSONException, which a plain Consumer lambda
     * cannot throw.
     */
    interface Change { void apply(JSONObject manifest) throws Exception; }

    /** The bundled seed's manifest: two chunks of two objects each. */
    static JSONObject manifest() throws Exception {
        // Read from the source tree, relative to the working directory of the test run.
        return new JSONObject(Files.readString(Path.of("src/main/assets/nexus-seed/index.json"))).getJSONObject("manifest");
    }

    static JSONObject chunk(JSONObject manifest, int index) throws Exception { return manifest.getJSONArray("chunks").getJSONObject(index); }

    static JSONObject range(JSONObject manifest, int chunk, int index) throws Exception { return chunk(manifest, chunk).getJSONArray("ranges").getJSONObject(index); }

    static void rejects(String message, Change change) throws Exception {
        JSONObject manifest = manifest();
        change.apply(manifest);
        try {
            new ContentStore.Manifest(manifest);
            // fail() throws an AssertionError, which the IOException catch does not take, so an
            // accepted manifest fails the test.
            fail("accepted: " + message);
        } catch (IOException error) {
            assertEquals(message, error.getMessage());
        }
    }

    @Test public void manifestChecksItsFormVersionAndFiles() throws Exception {
        new ContentStore.Manifest(manifest());
        rejects("Atualize o APK do Nexus Clash para continuar.", m -> m.put("schema", 2));
        rejects("Atualize o APK do Nexus Clash para continuar.", m -> m.put("minAppVersion", 5));
        rejects("Pacote inválido.", m -> m.put("version", m.getString("version").toUpperCase()));
        rejects("O pacote contém um caminho não permitido.", m -> m.getJSONArray("files").getJSONObject(0).put("path", "/index.html"));
        rejects("Formato de arquivo inválido.", m -> m.getJSONArray("files").getJSONObject(0).put("mime", "text/html"));
        rejects("Arquivo inválido no pacote.", m -> m.getJSONArray("files").getJSONObject(0).put("size", -1));
        // Adds a copy of the first file under a new path but with size 1, so one hash appears with
        // two sizes.
        rejects("Tamanho inconsistente no índice.", m -> m.getJSONArray("files").put(new JSONObject(m.getJSONArray("files").getJSONObject(0).toString()).put("path", "/assets/copy.svg").put("size", 1)));
        rejects("Tamanho do conteúdo inválido.", m -> m.put("totalBytes", m.getLong("totalBytes") + 1));
        rejects("Índice de download incompleto.", m -> m.put("downloadBytes", m.getLong("downloadBytes") + 1));
    }

    @Test public void manifestChecksChunksAndRanges() throws Exception {
        rejects("Bloco inválido.", m -> chunk(m, 0).put("path", chunk(m, 1).getString("path")));
        rejects("Bloco inválido.", m -> chunk(m, 0).put("size", 34L * 1024 * 1024));
        // Listing one object in two chunks is rejected as a bad chunk index.
        rejects("Índice de bloco inválido.", m -> chunk(m, 1).getJSONArray("objects").put(chunk(m, 0).getJSONArray("objects").getString(0)));
        // Cutting the second chunk down to one object and its first range leaves a listed file
        // with no chunk to fetch it from.
        rejects("Índice de download incompleto.", m -> chunk(m, 1).put("objects", new JSONArray().put(chunk(m, 1).getJSONArray("objects").getString(0))).put("ranges", new JSONArray().put(range(m, 1, 0))));
        rejects("Intervalos incompletos.", m -> chunk(m, 0).getJSONArray("ranges").remove(1));
        // The range cases are a repeated hash, a moved offset, two ranges sharing an offset, a
        // range ending one byte past its chunk, and a grown size.
        rejects("Intervalo inválido no pacote.", m -> range(m, 0, 1).put("sha256", range(m, 0, 0).getString("sha256")));
        rejects("Intervalo inválido no pacote.", m -> range(m, 0, 0).put("offset", 101));
        rejects("Intervalo inválido no pacote.", m -> range(m, 0, 1).put("offset", range(m, 0, 0).getLong("offset")));
        // With chunk size S and range size R, offset S - R + 1 puts the range's last byte at S,
        // one past the final index S - 1.
        rejects("Intervalo inválido no pacote.", m -> range(m, 0, 1).put("offset", chunk(m, 0).getLong("size") - range(m, 0, 1).getLong("size") + 1));
        rejects("Intervalo inválido no pacote.", m -> range(m, 0, 0).put("size", range(m, 0, 0).getLong("size") + 1));
    }

    @Test public void publicPathsFollowTheAllowListAndRejectTricks() {
        for (String path : new String[] {"/js/game.js", "/STYLES/main.CSS", "/assets/a/b.svg", "/pwa/icon.png", "/site/assets/performance-v1/hero-0123456789.webp", "/guardian-art-v1/x.avif"})
            assertTrue(path, ContentStore.isPublicPath(path));
        // The rejected paths are null, a path outside the allow list, a relative path, dot
        // segments, a backslash, a query, a fragment, a nested pwa folder, an unlisted extension,
        // and a hero name with nine digits where the accepted one has ten.
        for (String path : new String[] {null, "/index.html", "js/game.js", "/js/../secret.js", "/js/./game.js", "/js\\game.js", "/js/game.js?x=1", "/js/game.js#top", "/pwa/a/icon.png", "/assets/x.exe", "/site/assets/performance-v1/hero-012345678.webp"})
            assertFalse(path, ContentStore.isPublicPath(path));
    }
}
