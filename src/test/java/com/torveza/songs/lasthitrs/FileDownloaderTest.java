/*
 * Tests FileDownloader, an IntentService, by delivering start and cancel intents through Host and
 * running its worker until idle. A receiver collects its five broadcast actions in got, and last()
 * picks the latest of each. A loopback server serves four paths: an audio file that records the
 * Accept header, an HTML page, a 404, and a slow body. The slow body uses the two latches to hold
 * a download mid-stream while cancels arrive.
 */
package com.torveza.songs.lasthitrs;

import static com.torveza.songs.lasthitrs.FileDownloader.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Gives each test a fresh target folder, removed afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * "song bytes " is 11 bytes, so BODY is 5,500 bytes.
     */
    private static final byte[] BODY = "song bytes ".repeat(500).getBytes();
    private final List<Intent> got = new ArrayList<>();
    /**
     * started opens once /slow has sent its first chunk; release lets /slow send the rest.
     */
    private final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
    private Host host;
    private HttpServer server;
    /**
     * accept holds the Accept header of the last /a/song.mp3 request.
     */
    private String base, accept;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {ACTION_DOWNLOADING, ACTION_PROGRESS, ACTION_DOWNLOADED, ACTION_ERROR, ACTION_CANCELLED}) filter.addAction(a);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, filter);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a/song.mp3", x -> { accept = x.getRequestHeaders().getFirst("Accept"); send(x, 200, "audio/mpeg", BODY); });
        // Mixed case plus a charset parameter, yet the refusal test expects text/html to match it.
        server.createContext("/page", x -> send(x, 200, "Text/HTML; charset=utf-8", BODY));
        // The type is acceptable, so only the 404 status can cause the error.
        server.createContext("/missing", x -> send(x, 404, "audio/mpeg", BODY));
        server.createContext("/slow", x -> {
            // Declares 3 << 20 = 3,145,728 bytes but sends only BODY, then waits, so the download
            // stays unfinished.
            x.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = x.getResponseBody()) {
                out.write(BODY);
                out.flush();
                started.countDown();
                release.await(10, SECONDS);
                // Zero bytes make up the declared length once released.
                out.write(new byte[(3 << 20) - BODY.length]);
            } catch (IOException | InterruptedException e) { // the client hung up
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() { release.countDown(); server.stop(0); }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private Intent request(String path, File to) {
        Intent i = new Intent(host.app, FileDownloader.class);
        // A null path or target leaves that extra out, which the missing-parameter test relies on.
        if (path != null) i.putExtra(EXTRA_FROM_URI, base + path);
        return to == null ? i : i.putExtra(EXTRA_TO_PATH, to.getPath());
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent i : got) if (action.equals(i.getAction())) found = i;
        return found;
    }

    private Intent cancel(String path, long timestamp) {
        // A cancel carries the URI and timestamp to match, with no target path.
        return request(path, null).setAction(ACTION_CANCEL).putExtra(EXTRA_TIMESTAMP, timestamp);
    }

    @Test
    public void downloadsFileWithProgress() throws Exception {
        File to = new File(tmp.getRoot(), "out.mp3");
        host.deliver(request("/a/song.mp3", to).putExtra(EXTRA_ACCEPT_HEADER, "audio/*"));
        host.run();
        assertNotNull(last(ACTION_DOWNLOADING));
        // After the last chunk, progress equals the total, both 5,500.
        assertEquals(BODY.length, last(ACTION_PROGRESS).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(BODY.length, last(ACTION_PROGRESS).getLongExtra(EXTRA_TOTAL_BYTES, 0));
        assertEquals(to.getPath(), last(ACTION_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertEquals("audio/*", accept);
        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void folderTargetTakesNameFromUri() throws Exception {
        // The target is a folder, so the file takes its name from the URI's last segment.
        host.deliver(request("/a/song.mp3", tmp.getRoot()));
        host.run();
        File to = new File(tmp.getRoot(), "song.mp3");
        assertEquals(to.getPath(), last(ACTION_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void keepsExistingFileOnlyWithoutOverwrite() throws Exception {
        File to = tmp.newFile("out.mp3");
        host.deliver(request("/a/song.mp3", to).putExtra(EXTRA_OVERWRITE, false));
        host.run();
        // With overwrite false the existing empty file stays empty, yet DOWNLOADED is still
        // broadcast.
        assertEquals(0, to.length());
        assertEquals(to.getPath(), last(ACTION_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        // Without the extra the file is overwritten.
        host.deliver(request("/a/song.mp3", to));
        host.run();
        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void refusedTypeAnd404GiveErrorAndNoFile() throws Exception {
        for (String path : new String[] {"/page", "/missing"}) {
            got.clear();
            File to = new File(tmp.getRoot(), "x");
            host.deliver(request(path, to).putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(List.of("text/html"))));
            host.run();
            assertEquals(base + path, last(ACTION_ERROR).getStringExtra(EXTRA_FROM_URI));
            assertNull(last(ACTION_DOWNLOADED));
            assertFalse(path, to.exists());
        }
    }

    @Test
    public void missingParametersGiveError() throws Exception {
        host.deliver(request(null, tmp.getRoot()));
        host.deliver(request("/a/song.mp3", null));
        host.run();
        String message = host.app.getString(R.string.error_invalid_parameters);
        // Each bad request yields exactly one broadcast, the error.
        assertEquals(2, got.size());
        for (Intent i : got) assertEquals(message, i.getStringExtra(EXTRA_ERROR_MESSAGE)); // only ERROR carries it
    }

    @Test
    public void cancelWithNothingToCancelBroadcastsNothing() throws Exception {
        host.deliver(cancel("/a/song.mp3", 0));
        host.run();
        assertEquals(0, got.size());
    }

    @Test
    public void cancelStopsMatchingDownloadAndDeletesFile() throws Exception {
        File to = new File(tmp.getRoot(), "slow.mp3");
        host.deliver(request("/slow", to).putExtra(EXTRA_TIMESTAMP, 100L));
        // Waits until the download is reading the slow body, so the cancels find it running.
        assertTrue(started.await(10, SECONDS));
        // A wrong timestamp and a different URI must not cancel; the main looper is then idled to
        // flush any broadcast.
        host.deliver(cancel("/slow", 99));
        host.deliver(cancel("/other", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(last(ACTION_CANCELLED));
        // The worker thread is taken now, because the matching cancel stops the service and Host
        // destroys it on delivery.
        Thread worker = ((Looper) ReflectionHelpers.getField(host.service(FileDownloader.class), "mServiceLooper")).getThread();
        host.deliver(cancel("/slow", 100));
        // Frees the server, so the worker's pending read returns and it can end the cancelled
        // download.
        release.countDown();
        worker.join(10000); // the cancel stopped the service; its worker ends the download in hand
        host.run();
        assertEquals(base + "/slow", last(ACTION_CANCELLED).getStringExtra(EXTRA_FROM_URI));
        assertNull(last(ACTION_PROGRESS));
        assertNull(last(ACTION_DOWNLOADED));
        assertNull(last(ACTION_ERROR));
        // The partly written file is removed on cancel.
        assertFalse(to.exists());
    }
}
