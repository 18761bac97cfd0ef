/*
 * Tests the audio cache service end to end under Robolectric. Each test builds a fresh Host and
 * binds AudioCacheService through bind(), which records every cache broadcast in got and switches
 * to a cache file key. host.run() then drives the queued service intents and worker loopers until
 * they are idle. Downloads come from a loopback HttpServer that url() starts on first use. The
 * checks read the last broadcast of a kind, the file on disk, and the map reloaded through
 * AudioCacheMap.load or a second Host bound to the same key.
 */
package com.torveza.songs.lasthitrs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio cache as the activity drives it, with FileDownloader fetching from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Shared prefix: cache broadcasts, the SAVE_CACHE action and every extra name are built on it.
     */
    private static final String P = "com.torveza.songs.lasthitrs.";
    /**
     * Each cache broadcast action is this plus a suffix such as DOWNLOADED, which bind() and
     * last() both append.
     */
    private static final String BC = P + "AudioCache.broadcast.";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";
    /**
     * The server answers every path with these bytes, so a finished download must equal them byte
     * for byte.
     */
    private static final byte[] BODY = "ID3 audio bytes".getBytes();
    /**
     * Every cache broadcast received, in arrival order; bind() clears it.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Stays null until the first url() call, so tests that never download start no server, and
     * stopServer skips it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The URL of name on the test's server, which answers text/html for a path with "html" in it. */
    private String url(final String name) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back when the URL is built.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                // For example, "html/song.mp3" has path "/html/song.mp3", which contains "html"
                // and gets text/html; "song.mp3" gets audio/mpeg.
                final boolean html = exchange.getRequestURI().getPath().contains("html");
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
                // A fixed length equal to BODY makes the whole body a single known-size response.
                exchange.sendResponseHeaders(200, BODY.length);
                exchange.getResponseBody().write(BODY);
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Binds the service as the activity does, recording its broadcasts, and switches to key. */
    private AudioCacheService bind(final Host host, final String key) {
        // Cleared so that a second bind in the same test cannot satisfy last() with the first
        // Host's broadcasts.
        got.clear();
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(BC + name);
        }
        // An intent filter passes an intent only if it holds every category the intent carries, so
        // this keeps broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the LocalBroadcastManager singleton; a new Host resets that singleton, so
        // receivers of an earlier Host no longer fire.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                got.add(intent);
            }
        }, filter);
        final AudioCacheService service = host.bindCacheService();
        // The key is also the file name that the map is saved under and loaded from, as the
        // FILENAME extra of SAVED and LOADED shows.
        service.switchCache(key, true);
        return service;
    }

    /**
     * Returns the latest broadcast with that suffix, or null if none came; later matches overwrite
     * earlier ones.
     */
    private Intent last(final String name) {
        Intent found = null;
        for (final Intent intent : got) {
            if (intent.getAction().equals(BC + name)) {
                found = intent;
            }
        }
        return found;
    }

    private void save(final Host host) throws Exception {
        // Delivered straight to the service rather than started, then run so the save and its
        // broadcast finish.
        host.deliver(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.run();
    }

    @Test
    public void downloadEndsInCacheIsSavedThenIsAlreadyInCache() throws Exception {
        final Host host = new Host();
        final String uri = url("song.mp3");
        final AudioCacheService service = bind(host, "a.dat");
        // Lets the load begun by switchCache finish before anything is queued.
        host.run();
        assertTrue(service.queueDownload(uri));
        // Delivers the downloader intent the queue started and runs its worker until the download
        // and the follow-up save end.
        host.run();
        final String path = service.getFilePath(uri);
        assertEquals(path, last("DOWNLOADED").getStringExtra(TO_PATH));
        assertTrue(service.isInCache(uri));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(uri).state);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        // The map is saved once the last download ends.
        assertEquals("a.dat", last("SAVED").getStringExtra(FILENAME));
        assertTrue(AudioCacheMap.load(host.app, "a.dat").isInCache(uri));

        // A second queue of a cached URI still returns true, but starts no service; the service
        // answers with ALREADY_IN_CACHE instead.
        assertTrue(service.queueDownload(uri));
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.run();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        // Nothing was started, so the service does not go back to the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() throws Exception {
        final Host host = new Host();
        // The path contains "html", so the server labels the body text/html.
        final String uri = url("html/song.mp3");
        final AudioCacheService service = bind(host, "a.dat");
        host.run();
        assertTrue(service.queueDownload(uri));
        host.run();
        // The error's FILE extra names the refused content type.
        assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.State.ERROR, service.getItem(uri).state);
        assertFalse(service.isInCache(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesFileAndItem() throws Exception {
        final Host host = new Host();
        final String uri = url("song.mp3");
        final AudioCacheService service = bind(host, "a.dat");
        service.queueDownload(uri);
        host.run();
        final File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());
        assertTrue(service.deleteCached(uri));
        // DELETED does not appear after one run, so this polls up to 500 rounds of 10 ms (about 5
        // s), running the host each round.
        for (int i = 0; i < 500 && last("DELETED") == null; i++) {
            Thread.sleep(10);
            host.run();
        }
        assertEquals(file.getPath(), last("DELETED").getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void savedMapLoadsBackUnderItsKeyKeepingLiveChanges() throws Exception {
        Host host = new Host();
        AudioCacheService service = bind(host, "k.dat");
        host.run();
        service.setItemFlag("u", true);
        service.setItemState("u", CacheItem.State.DOWNLOADED);
        save(host);
        assertEquals("k.dat", last("SAVED").getStringExtra(FILENAME));

        // A new Host clears the service registry and broadcast manager, standing in for a fresh
        // process that must read k.dat back.
        host = new Host();
        service = bind(host, "k.dat");
        // Set while the load runs: merged into the loaded map.
        service.setItemFlag("v", true);
        host.run();
        assertEquals("k.dat", last("LOADED").getStringExtra(FILENAME));
        assertTrue(service.isInCache("u"));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem("u").state);
        assertTrue(service.isInCache("v"));
    }

    @Test
    public void downloadIsRefusedOffline() throws Exception {
        final Host host = new Host();
        final AudioCacheService service = bind(host, "a.dat");
        host.run();
        // With no active network info the service refuses to queue.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Port 9 is never contacted; the refusal happens before any request.
        final String uri = "http://127.0.0.1:9/song.mp3";
        assertFalse(service.queueDownload(uri));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertFalse(service.isTracked(uri));
    }

    @Test
    public void downloadForCacheNoLongerLiveIsRecordedByUpdater() throws Exception {
        Host host = new Host();
        final String uri = url("song.mp3");
        AudioCacheService service = bind(host, "a.dat");
        host.run();
        assertTrue(service.queueDownload(uri));
        // The cache switches while the download is still queued, so it finishes after a.dat is no
        // longer live.
        service.switchCache("b.dat", true);
        host.run();
        final String path = last("DOWNLOADED").getStringExtra(TO_PATH);
        // The live map is now b.dat, which never saw the item.
        assertFalse(service.isInCache(uri));

        host = new Host();
        // Binding a.dat again shows that the finished download was written into a.dat's saved map
        // with the same path.
        service = bind(host, "a.dat");
        host.run();
        assertTrue(service.isInCache(uri));
        assertEquals(path, service.getFilePath(uri));
        assertTrue(new File(path).exists());
    }

    @Test
    public void mergeAndDeleteLoadFoldsOldFileIntoLiveMap() throws Exception {
        Host host = new Host();
        AudioCacheService service = bind(host, "old.dat");
        host.run();
        service.setItemFlag("u", true);
        save(host);
        host = new Host();
        service = bind(host, "live.dat");
        host.run();
        service.setItemFlag("v", true);
        // Loads old.dat with MERGE_AND_DELETE, folding its items into the live map of live.dat.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(FILENAME, "old.dat").putExtra(P + "extra.MERGE_AND_DELETE", true));
        host.run();
        assertEquals("old.dat", last("LOADED").getStringExtra(FILENAME));
        final File old = host.app.getFileStreamPath("old.dat");
        // The file's deletion is waited for by polling up to about 5 s, not by running the host.
        for (int i = 0; i < 500 && old.exists(); i++) {
            Thread.sleep(10);
        }
        host.run();
        assertFalse(old.exists());
        // After the deletion, the service reports the old key as not found.
        assertTrue(AudioCacheService.isNotFound(host.app, "old.dat"));
        assertTrue(service.isInCache("u"));
        assertTrue(service.isInCache("v"));
    }
}
