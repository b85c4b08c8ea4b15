/*
 * Keeps a local copy of game files from a remote origin, stored by SHA-256 hash, and serves them
 * to callers by public path. A manifest, validated on construction, lists paths, objects and the
 * zip chunks that carry them. download() fetches each incomplete chunk either whole or as byte
 * ranges on a three-thread pool and checks every byte against its hash. Only then does it write
 * the manifest atomically and switch active and serving to it. Lookups go through entry() and
 * open(), and cancel() stops a running download by setting a flag and disconnecting its
 * connections.
 */
package br.com.quaratix.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ContentStore {
    /**
     * Base URL prepended to every request path; the content.origin system property overrides the
     * default.
     */
    static final String ORIGIN = System.getProperty("content.origin", "https://game-content.example");
    /**
     * Per-object limit of 32 MiB, checked by Entry.
     */
    private static final long MAX_OBJECT = 32L * 1024 * 1024;
    /**
     * Per-chunk limit of 33 MiB, checked for each chunk in the manifest.
     */
    private static final long MAX_CHUNK = 33L * 1024 * 1024;
    /**
     * 4 GiB ceiling on both the declared download size and the summed size of distinct objects.
     */
    private static final long MAX_DOWNLOAD = 4096L * 1024 * 1024;
    /**
     * objects holds verified files named by hash, markers holds per-chunk .ok files, and temp
     * holds partial downloads.
     */
    private final File root, objects, markers, temp;
    /**
     * Manifest last committed to disk; null until one is loaded or a download finishes.
     */
    private volatile Manifest active;
    /**
     * Manifest handed in by offer(); entry() prefers it over active, and a successful download()
     * sets both to the new manifest.
     */
    private volatile Manifest serving;
    /**
     * Set once the bundled seed has been copied or found absent, so later calls return at once; it
     * is not volatile.
     */
    private boolean bundledInstalled = false;

    /**
     * Creates the directory tree and loads the saved manifest. Any read, parse or validation
     * failure leaves active null, so the store reports not ready instead of failing construction.
     */
    ContentStore(Context context) {
        root = new File(context.getFilesDir(), "nexus-content");
        objects = new File(root, "objects");
        markers = new File(root, "blocks");
        temp = new File(root, "temp");
        objects.mkdirs(); markers.mkdirs(); temp.mkdirs();
        try { active = new Manifest(new JSONObject(readSmall(new AtomicFile(new File(root, "manifest.json")).openRead(), 8 * 1024 * 1024))); }
        catch (Exception ignored) { active = null; }
    }

    /**
     * Accepts only absolute paths under a fixed set of asset folders with expected extensions,
     * matched case-insensitively. Backslashes, NUL, query or fragment marks and any "." or ".."
     * segment are rejected first. So "/js/app.js" passes, while "/js/../app.js" fails on the
     * segment check even though the regex alone would match it.
     */
    static boolean isPublicPath(String path) {
        if (path == null || path.contains("\\") || path.contains("\0") || path.contains("?") || path.contains("#")) return false;
        for (String part : path.split("/")) if (part.equals("..") || part.equals(".")) return false;
        return path.matches("(?i)/(?:js/.+\\.js|site/assets/performance-v1/[a-z0-9-]+-[a-f0-9]{10}\\.webp|styles/.+\\.css|pwa/[^/]+\\.(?:png|svg|js|css)|(?:assets|profile-art-v1|equipment-art-v1|guardian-art-v1)/.+\\.(?:webp|png|jpe?g|svg|gif|avif|woff2?|mp3|wav|ogg|mp4|webm))");
    }

    boolean ready() { return active != null; }
    /**
     * True only when the saved manifest has the given version and every object it lists is on disk
     * with the right length.
     */
    boolean readyFor(String version) { return active != null && active.version.equals(version) && completeActive(); }
    /**
     * Presence is decided by file existence and length alone; hashes are checked when an object is
     * stored, not here.
     */
    boolean completeActive() {
        Manifest m = active; if (m == null) return false;
        for (Entry file : m.objects.values()) if (!hasObject(file.hash, m)) return false;
        return true;
    }
    String currentVersion() { return active == null ? "" : active.version; }
    void offer(Manifest manifest) { serving = manifest; }
    /**
     * Returns null when no manifest is known or the path is not listed.
     */
    Entry entry(String path) { Manifest m = serving != null ? serving : active; return m == null ? null : m.files.get(path); }

    /**
     * Throws FileNotFoundException when the object file is absent or its length differs from the
     * entry, so a partly written file is never streamed.
     */
    InputStream open(Entry entry) throws IOException {
        File file = new File(objects, entry.hash);
        if (!file.isFile() || file.length() != entry.size) throw new FileNotFoundException();
        return new FileInputStream(file);
    }

    JSONObject version() throws Exception { return fetchJson("/mobile/content/version.json", 16 * 1024); }
    Manifest fetchManifest() throws Exception { return new Manifest(fetchJson("/mobile/content/manifest.json", 8 * 1024 * 1024)); }

    /**
     * Reads at most max bytes of the body as UTF-8 and parses them as one JSON object; the
     * connection is closed in every case.
     */
    static JSONObject fetchJson(String path, int max) throws Exception {
        HttpURLConnection c = connect(path);
        try { return new JSONObject(readSmall(c.getInputStream(), max)); }
        finally { c.disconnect(); }
    }

    private static HttpURLConnection connect(String path) throws IOException { return connect(path, -1, -1, -1); }
    /**
     * A negative offset means a plain GET expecting 200. Otherwise it sends a Range request for
     * length bytes and expects 206 with an exact Content-Range. For offset 200, length 50 and a
     * 1000-byte chunk, it sends "bytes=200-249" and requires "bytes 200-249/1000". Redirects are
     * not followed, and paths outside /mobile/content/ are refused before connecting.
     */
    private static HttpURLConnection connect(String path, long offset, long length, long totalSize) throws IOException {
        if (!path.startsWith("/mobile/content/") || path.contains("..") || path.contains("\\")) throw new IOException("Endereço inválido.");
        HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(20000); c.setReadTimeout(45000); c.setRequestProperty("Accept-Encoding", "identity"); c.setRequestProperty("User-Agent", "NexusClashAndroid/4"); c.setUseCaches(false);
        if (offset >= 0) c.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + length - 1));
        // A wrong status or a mismatched Content-Range disconnects before throwing, so the caller
        // never receives a half-checked connection.
        if (c.getResponseCode() != (offset >= 0 ? 206 : 200) || (offset >= 0 && !("bytes " + offset + "-" + (offset + length - 1) + "/" + totalSize).equals(c.getHeaderField("Content-Range")))) { c.disconnect(); throw new IOException("Não foi possível conectar ao Nexus. Tente novamente."); }
        return c;
    }

    /**
     * Closes the input when done and throws as soon as the buffered total would pass max. Example:
     * with max 16384 and 10000 bytes buffered, a 7000-byte read gives 17000 and throws before
     * being written.
     */
    static String readSmall(InputStream input, int max) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024]; int read;
            while ((read = in.read(buffer)) != -1) { if (out.size() + read > max) throw new IOException("Resposta maior que o permitido."); out.write(buffer, 0, read); }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * An object counts as present only if the manifest lists its hash and a file of exactly the
     * listed size exists under objects.
     */
    private boolean hasObject(String hash, Manifest manifest) {
        Entry expected = manifest.objects.get(hash); File file = new File(objects, hash);
        return expected != null && file.isFile() && file.length() == expected.size;
    }

    /**
     * A chunk is complete when every object it lists is present; an empty object list counts as
     * complete.
     */
    private boolean complete(JSONObject chunk, Manifest manifest) throws JSONException {
        JSONArray hashes = chunk.getJSONArray("objects"); for (int i = 0; i < hashes.length(); i++) if (!hasObject(hashes.getString(i), manifest)) return false; return true;
    }

    /**
     * Sums the listed sizes of absent objects in the chunk; the Manifest constructor ensures every
     * hash here has an entry.
     */
    private long missingBytes(JSONObject chunk, Manifest manifest) throws JSONException {
        long missing = 0; JSONArray hashes = chunk.getJSONArray("objects");
        for (int i = 0; i < hashes.length(); i++) { Entry file = manifest.objects.get(hashes.getString(i)); if (!hasObject(file.hash, manifest)) missing += file.size; }
        return missing;
    }

    // Fetch single objects by byte range when less than 65% of the chunk is still missing.
    private boolean useRanges(JSONObject chunk, Manifest manifest) throws JSONException {
        // Example: in a 1000-byte chunk with ranges, 600 missing bytes gives 600 < 650, so objects
        // are fetched singly, while 700 missing fetches the whole zip. Chunks without a ranges
        // array always go whole.
        return chunk.optJSONArray("ranges") != null && missingBytes(chunk, manifest) < chunk.getLong("size") * 0.65;
    }

    /**
     * Gives the byte total used for progress: the whole size of chunks fetched as a zip, only the
     * missing object bytes of range-fetched chunks, and nothing for complete chunks. This matches
     * what the download loops add to their counter.
     */
    long remaining(Manifest manifest) throws Exception {
        long missing = 0;
        for (int i = 0; i < manifest.chunks.length(); i++) {
            JSONObject chunk = manifest.chunks.getJSONObject(i);
            if (!complete(chunk, manifest)) missing += useRanges(chunk, manifest) ? missingBytes(chunk, manifest) : chunk.getLong("size");
        }
        return missing;
    }

    /**
     * Copies objects shipped in the app's assets into the store, using a seed index that holds a
     * manifest and the hashes to copy. A missing index counts as nothing to install. Each hash
     * must be in the seed manifest, present objects are skipped, and every copy goes through
     * storeObject so it is hash-checked. The seed manifest is not made active here.
     */
    void installBundled(Context context) throws Exception {
        if (bundledInstalled) return;
        JSONObject seed;
        try { seed = new JSONObject(readSmall(context.getAssets().open("nexus-seed/index.json"), 8 * 1024 * 1024)); }
        catch (FileNotFoundException ignored) { bundledInstalled = true; return; }
        Manifest m = new Manifest(seed.getJSONObject("manifest"));
        JSONArray hashes = seed.getJSONArray("objects");
        // A seed that lists more hashes than its manifest has distinct objects is rejected before
        // anything is copied.
        if (hashes.length() > m.objects.size()) throw new IOException("Conteúdo inicial inválido.");
        for (int i = 0; i < hashes.length(); i++) {
            String hash = hashes.getString(i); Entry entry = m.objects.get(hash);
            if (entry == null) throw new IOException("Arquivo inicial inválido.");
            if (!hasObject(hash, m)) try (InputStream in = context.getAssets().open("nexus-seed/objects/" + hash)) { storeObject(in, entry); }
        }
        bundledInstalled = true;
    }

    /**
     * Writes to temp as hash.object while hashing, then moves the file into objects only if both
     * length and SHA-256 match. If a target of valid length already exists, the temporary file is
     * discarded and the call returns normally. Otherwise any old target is removed and the rename
     * must succeed.
     */
    private void storeObject(InputStream in, Entry entry) throws Exception {
        File tmp = new File(temp, entry.hash + ".object"); long total = 0;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[64 * 1024]; int n;
            while ((n = in.read(buffer)) != -1) {
                // Checking the running total against entry.size stops an oversized stream early
                // instead of filling the disk.
                if (Thread.currentThread().isInterrupted()) throw new IOException("Download pausado."); total += n; if (total > entry.size) throw new IOException("Arquivo maior que o permitido.");
                digest.update(buffer, 0, n); out.write(buffer, 0, n);
            }
        }
        if (total != entry.size || !hex(digest.digest()).equals(entry.hash)) { tmp.delete(); throw new IOException("A verificação de um arquivo falhou."); }
        File target = new File(objects, entry.hash);
        if (target.isFile() && target.length() == entry.size) tmp.delete();
        else if ((!target.exists() || target.delete()) && tmp.renameTo(target)) return; else throw new IOException("Não foi possível salvar o arquivo.");
    }

    /**
     * Fetches each missing object of the chunk with its own Range request and adds arriving bytes
     * to the shared done counter. Present objects are skipped, and zero-size objects are stored
     * without a request. After the loop every listed object must be present, or the chunk fails.
     */
    private void downloadRanges(JSONObject chunk, Manifest manifest, AtomicLong done, long total, Progress progress) throws Exception {
        JSONArray ranges = chunk.getJSONArray("ranges");
        for (int i = 0; i < ranges.length(); i++) {
            if (cancelled.get()) throw new IOException("Download pausado.");
            JSONObject range = ranges.getJSONObject(i); Entry entry = manifest.objects.get(range.getString("sha256"));
            if (hasObject(entry.hash, manifest)) continue;
            if (entry.size == 0) { storeObject(new ByteArrayInputStream(new byte[0]), entry); continue; }
            // The expected Content-Range carries the chunk's total size, so the range must address
            // the same zip the manifest describes.
            HttpURLConnection c = connect(chunk.getString("path"), range.getLong("offset"), entry.size, chunk.getLong("size"));
            connections.add(c);
            // Inside the wrapper, in is FilterInputStream's wrapped stream. Each read checks the
            // cancel flag and reports progress at most every 150 ms. storeObject's read(byte[])
            // goes through this overload, so every byte is counted.
            try (InputStream rawIn = c.getInputStream()) { storeObject(new FilterInputStream(rawIn) { long last = 0; @Override public int read(byte[] b, int off, int len) throws IOException {
                if (cancelled.get()) throw new IOException("Download pausado.");
                int n = in.read(b, off, len); if (n > 0) { long current = done.addAndGet(n), now = System.currentTimeMillis(); if (now - last > 150) { progress.update(current, total, "Atualizando somente os arquivos necessários"); last = now; } }
                return n;
            }}, entry); }
            finally { connections.remove(c); c.disconnect(); }
        }
        if (!complete(chunk, manifest)) throw new IOException("O bloco está incompleto.");
        progress.update(done.get(), total, "Conferindo os arquivos atualizados");
    }

    /**
     * Shared by all workers; set by cancel() and by download()'s finally block, and cleared only
     * at the start of the next download.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * A concurrent set, so workers can add and remove connections while cancel() iterates from
     * another thread.
     */
    private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();
    /**
     * Disconnecting unblocks workers waiting on network reads, which then fail with an
     * IOException.
     */
    void cancel() { cancelled.set(true); for (HttpURLConnection c : connections) c.disconnect(); }

    /**
     * Stale temp files are cleared, free space is checked, chunk jobs run and are all awaited, and
     * every object is rechecked. Only then is the manifest saved and active switched. A failure
     * before the write leaves the previous manifest active, while objects already verified stay on
     * disk for the next attempt.
     */
    void download(Manifest next, Progress progress) throws Exception {
        // Only names of the form hash.part or hash.object are removed, which are the names the
        // download code creates.
        cancelled.set(false); File[] leftovers = temp.listFiles(); if (leftovers != null) for (File f : leftovers) if (f.getName().matches("[a-f0-9]{64}\\.(?:part|object)")) f.delete();
        long missing = 0; for (Entry file : next.objects.values()) if (!hasObject(file.hash, next)) missing += file.size;
        // Example: 50 MiB of missing objects needs 150 MiB free, and the message asks for 150 MB
        // with one decimal, formatted in the pt-BR locale.
        if (root.getUsableSpace() < missing + 100L * 1024 * 1024) throw new IOException("Não há espaço suficiente. Libere " + String.format(Locale.forLanguageTag("pt-BR"), "%.1f MB", (missing + 100.0 * 1024 * 1024) / 1_048_576.0) + " no aparelho e tente novamente.");
        long total = remaining(next); AtomicLong done = new AtomicLong(0);
        ExecutorService pool = Executors.newFixedThreadPool(3); List<Future<?>> jobs = new ArrayList<>();
        try {
            for (int i = 0; i < next.chunks.length(); i++) {
                JSONObject chunk = next.chunks.getJSONObject(i); if (complete(chunk, next)) continue;
                // A failing job calls cancel() so the other jobs stop quickly, then wraps its
                // exception so the cause can be unwrapped in the catch below.
                jobs.add(pool.submit(() -> { try { if (useRanges(chunk, next)) downloadRanges(chunk, next, done, total, progress); else downloadChunk(chunk, next, done, total, progress); } catch (Exception error) { cancel(); throw new RuntimeException(error); } }));
            }
            // Futures are awaited in submission order; the first failed one throws
            // ExecutionException, and the finally block stops the rest.
            for (Future<?> job : jobs) job.get();
            if (cancelled.get()) throw new IOException("Download pausado. Seus blocos concluídos estão salvos.");
            // Also covers objects in chunks that the submit loop skipped as already complete.
            for (Entry file : next.objects.values()) if (!hasObject(file.hash, next)) throw new IOException("Falta um arquivo do pacote. Tente novamente.");
            // The manifest is written atomically before the new content is switched in.
            AtomicFile manifestFile = new AtomicFile(new File(root, "manifest.json")); FileOutputStream out = manifestFile.startWrite(); boolean finished = false;
            // If anything fails before finishWrite completes, failWrite discards the partial write
            // so the old manifest stays readable.
            try { out.write(next.json.toString().getBytes(StandardCharsets.UTF_8)); manifestFile.finishWrite(out); finished = true; } finally { if (!finished) manifestFile.failWrite(out); }
            // cleanUnused runs only after the switch, so objects of the old manifest are deleted
            // once nothing points at it.
            active = next; serving = next; cleanUnused(next);
            progress.update(total, total, "Arquivos prontos");
        } catch (ExecutionException error) { Throwable cause = error.getCause(); if (cause instanceof RuntimeException && cause.getCause() != null) cause = cause.getCause(); throw new IOException(cause.getMessage(), cause); }
        finally { cancel(); pool.shutdownNow(); pool.awaitTermination(50, TimeUnit.SECONDS); }
    }

    /**
     * Deletes hash-named object files not listed in keep and .ok markers of chunks not in keep;
     * files with other names are left alone.
     */
    private void cleanUnused(Manifest keep) throws JSONException {
        File[] files = objects.listFiles();
        if (files != null) for (File file : files) if (file.getName().matches("[a-f0-9]{64}") && !keep.objects.containsKey(file.getName())) file.delete();
        Set<String> completedChunks = new HashSet<>();
        for (int i = 0; i < keep.chunks.length(); i++) completedChunks.add(keep.chunks.getJSONObject(i).getString("sha256") + ".ok");
        files = markers.listFiles(); if (files != null) for (File marker : files) if (marker.getName().matches("[a-f0-9]{64}\\.ok") && !completedChunks.contains(marker.getName())) marker.delete();
    }

    /**
     * Called from worker threads, possibly several at once, with done as the bytes counted so far
     * and total from remaining().
     */
    interface Progress { void update(long done, long total, String message); }

    /**
     * Streams the whole zip to temp as hash.part, checks its size and SHA-256 against the chunk,
     * then unpacks it. Every listed object must appear once as a stored entry named objects/ plus
     * its hash, and each is hash-checked before being moved into objects. A synced hash.ok marker
     * records the finished chunk before the part file is deleted.
     */
    private void downloadChunk(JSONObject chunk, Manifest manifest, AtomicLong done, long total, Progress progress) throws Exception {
        String hash = chunk.getString("sha256"); long size = chunk.getLong("size"); File part = new File(temp, hash + ".part");
        MessageDigest transport = MessageDigest.getInstance("SHA-256"); long bytes = 0, lastReport = 0;
        HttpURLConnection c = connect(chunk.getString("path")); connections.add(c);
        // Catches a cancel that ran while the connection was opening, before cancel() could see
        // this connection.
        if (cancelled.get()) { c.disconnect(); connections.remove(c); throw new IOException("Download pausado."); }
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[64 * 1024]; int n;
            while ((n = in.read(buffer)) != -1) {
                if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new IOException("Download pausado. Você pode continuar depois.");
                bytes += n; if (bytes > size) throw new IOException("O bloco recebido tem tamanho inválido.");
                transport.update(buffer, 0, n); out.write(buffer, 0, n); long current = done.addAndGet(n); long now = System.currentTimeMillis();
                if (now - lastReport > 150) { progress.update(current, total, "Baixando os arquivos do Nexus"); lastReport = now; }
            }
        } finally { connections.remove(c); c.disconnect(); }
        // The transport hash covers the exact zip bytes, so a truncated or altered chunk fails
        // before any entry is unpacked.
        if (bytes != size || !hex(transport.digest()).equals(hash)) throw new IOException("A verificação de um bloco falhou. Tente novamente.");
        Set<String> missingObjects = new HashSet<>();
        JSONArray chunkObjects = chunk.getJSONArray("objects");
        for (int i = 0; i < chunkObjects.length(); i++) missingObjects.add(chunkObjects.getString(i));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(part))) {
            ZipEntry zipEntry; byte[] buffer = new byte[64 * 1024];
            while ((zipEntry = zip.getNextEntry()) != null) {
                if (cancelled.get()) throw new IOException("Download pausado.");
                String name = zipEntry.getName();
                // Allows only uncompressed entries whose 64-hex name is still pending; remove()
                // also rejects a second entry for the same hash. substring(8) drops the "objects/"
                // prefix.
                if (zipEntry.isDirectory() || zipEntry.getMethod() != ZipEntry.STORED || !name.matches("objects/[a-f0-9]{64}") || !missingObjects.remove(name.substring(8))) throw new IOException("Conteúdo não permitido no pacote.");
                String objectHash = name.substring(8); Entry expected = manifest.objects.get(objectHash);
                File tmp = new File(temp, objectHash + ".object");
                MessageDigest digest = MessageDigest.getInstance("SHA-256"); long written = 0;
                try (OutputStream out = new FileOutputStream(tmp)) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        written += read; if (written > expected.size) throw new IOException("Arquivo maior que o permitido.");
                        digest.update(buffer, 0, read); out.write(buffer, 0, read);
                    }
                }
                if (written != expected.size || !hex(digest.digest()).equals(objectHash)) throw new IOException("A verificação de um arquivo falhou.");
                File target = new File(objects, objectHash);
                // closeEntry is called on this skip path too, so the zip stream moves on to the
                // next entry.
                if (target.isFile() && target.length() == expected.size) { tmp.delete(); zip.closeEntry(); continue; }
                if (target.exists() && !target.delete()) throw new IOException("Não foi possível substituir um arquivo incompleto.");
                if (!tmp.renameTo(target)) throw new IOException("Não foi possível salvar os arquivos do jogo.");
                zip.closeEntry();
            }
        }
        // A listed object with no matching entry leaves the set non-empty and fails the chunk.
        if (!missingObjects.isEmpty()) throw new IOException("O bloco está incompleto.");
        try (FileOutputStream marker = new FileOutputStream(new File(markers, hash + ".ok"))) { marker.write(hash.getBytes(StandardCharsets.US_ASCII)); marker.getFD().sync(); }
        part.delete(); progress.update(done.get(), total, "Conferindo o conteúdo baixado");
    }

    /**
     * Lowercase two-digit hex per byte, the form the manifest uses for hashes, so a 32-byte
     * SHA-256 gives 64 characters.
     */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Parses and validates a manifest in one pass; any violation throws IOException. files maps
     * each path to its entry, and objects maps each distinct hash to one entry. Two paths may
     * share a hash only if they have the same size.
     */
    static final class Manifest {
        final JSONObject json; final String version; final JSONArray chunks; final long downloadBytes;
        final Map<String, Entry> files = new HashMap<>(), objects = new HashMap<>();
        Manifest(JSONObject value) throws Exception {
            json = value; version = value.getString("version"); chunks = value.getJSONArray("chunks"); downloadBytes = value.getLong("downloadBytes");
            // Schema must be 1, and minAppVersion, which defaults to 1, must be at most 4.
            if (value.getInt("schema") != 1 || value.optInt("minAppVersion", 1) > 4) throw new IOException("Atualize o APK do Nexus Clash para continuar.");
            if (!version.matches("[a-f0-9]{64}") || chunks.length() > 512 || downloadBytes < 0 || downloadBytes > MAX_DOWNLOAD) throw new IOException("Pacote inválido.");
            JSONArray list = value.getJSONArray("files"); if (list.length() > 15000) throw new IOException("Pacote muito grande.");
            // A later file with the same path replaces the earlier one in files.
            for (int i = 0; i < list.length(); i++) { JSONObject object = list.getJSONObject(i); String path = object.getString("path"); if (!isPublicPath(path)) throw new IOException("O pacote contém um caminho não permitido."); Entry entry = new Entry(object); Entry previous = objects.get(entry.hash); if (previous != null && previous.size != entry.size) throw new IOException("Tamanho inconsistente no índice."); files.put(path, entry); objects.put(entry.hash, entry); }
            // Summing over objects rather than files counts shared content once: two paths on one
            // 10-byte hash add 10, not 20.
            long totalBytes = 0; for (Entry entry : objects.values()) totalBytes += entry.size;
            if (totalBytes > MAX_DOWNLOAD || totalBytes != value.getLong("totalBytes")) throw new IOException("Tamanho do conteúdo inválido.");
            Set<String> packed = new HashSet<>(); long zipBytes = 0;
            for (int i = 0; i < chunks.length(); i++) {
                JSONObject chunk = chunks.getJSONObject(i); String hash = chunk.getString("sha256"), chunkPath = chunk.getString("path");
                long size = chunk.getLong("size");
                // The chunk path must be derived from the chunk's own hash.
                if (!hash.matches("[a-f0-9]{64}") || !chunkPath.equals("/mobile/content/chunks/" + hash + ".zip") || size < 0 || size > MAX_CHUNK) throw new IOException("Bloco inválido.");
                zipBytes += size; JSONArray chunkObjects = chunk.getJSONArray("objects");
                // packed.add fails for an object already placed in another chunk, so each object
                // belongs to at most one chunk.
                for (int j = 0; j < chunkObjects.length(); j++) { String object = chunkObjects.getString(j); if (!objects.containsKey(object) || !packed.add(object)) throw new IOException("Índice de bloco inválido."); }
            }
            for (int i = 0; i < chunks.length(); i++) {
                JSONObject chunk = chunks.getJSONObject(i); JSONArray ranges = chunk.optJSONArray("ranges"); if (ranges == null) continue;
                Set<String> expected = new HashSet<>(); JSONArray objectsInChunk = chunk.getJSONArray("objects");
                for (int j = 0; j < objectsInChunk.length(); j++) expected.add(objectsInChunk.getString(j));
                if (ranges.length() != expected.size()) throw new IOException("Intervalos incompletos.");
                long previousEnd = 0;
                // Ranges must be ordered without overlap, start at offset 102 or later, match the
                // object's size and end inside the chunk. Example: in a 1000-byte chunk, a
                // 100-byte object may start from 102 to 900, and the next range must start at or
                // after its end.
                for (int j = 0; j < ranges.length(); j++) { JSONObject range = ranges.getJSONObject(j); String hash = range.getString("sha256"); long offset = range.getLong("offset"), length = range.getLong("size"); Entry file = objects.get(hash); if (!expected.remove(hash) || file == null || length != file.size || offset < 102 || offset < previousEnd || offset > chunk.getLong("size") - length) throw new IOException("Intervalo inválido no pacote."); previousEnd = offset + length; }
            }
            // Together with the per-chunk checks, this places every object in exactly one chunk
            // and makes the chunk sizes add up to downloadBytes.
            if (packed.size() != objects.size() || zipBytes != downloadBytes) throw new IOException("Índice de download incompleto.");
        }
    }

    /**
     * One listed file, checked against a fixed MIME list, the 64-character lowercase hex hash form
     * and the 0 to 32 MiB size range.
     */
    static final class Entry {
        final String hash, mime; final long size;
        Entry(JSONObject object) throws Exception {
            hash = object.getString("sha256"); mime = object.getString("mime"); size = object.getLong("size");
            if (!mime.matches("(?:image/(?:png|jpeg|webp|gif|avif|svg\\+xml)|text/(?:javascript|css)|font/woff2?|audio/(?:mpeg|wav|ogg)|video/(?:mp4|webm))")) throw new IOException("Formato de arquivo inválido.");
            if (!hash.matches("[a-f0-9]{64}") || size < 0 || size > MAX_OBJECT) throw new IOException("Arquivo inválido no pacote.");
        }
    }
}
