/*
 * Exercises Audio535668's long-press menu against a bound AudioCacheService under Robolectric.
 * Each test picks a row's menu item through the real dialog, then drives the main looper. For
 * Info, it also waits for the TrackLookup threads so that their posted answers run. Shadow
 * metadata and exceptions keyed by file path decide what each lookup reads. Dialog 3 is expected
 * while a lookup is pending, and dialog 2 holds the result.
 */
package com.torveza.songs.lasthitrs;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The context menu of Audio535668's rows: Download and Delete through the cache, Info through TrackLookup. */
@RunWith(RobolectricTestRunner.class)
public class Audio535668Test {
    /**
     * The ids are one-based menu positions: menu() clicks item id - 1.
     */
    private static final int DOWNLOAD = 1, DELETE = 2, INFO = 3;
    private Host host;
    private AudioCacheService service;
    private Audio535668 activity;
    private ListView list;

    @Before
    public void start() throws Exception {
        host = new Host();
        service = host.bindCacheService();
        activity = Robolectric.buildActivity(Audio535668.class).setup().get();
        list = activity.getListView();
        host.run();
        // A ListView has no row children until it is measured and laid out, and menu() long-clicks
        // getChildAt(row).
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    /** Long-presses the row and picks the menu item with the id, as the user does. */
    private AudioItem menu(int row, int id) {
        assertTrue(list.getChildAt(row).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(id - 1);
        return (AudioItem) list.getItemAtPosition(row);
    }

    /** Waits (bounded) for the lookup threads to post their answers. */
    private static void join() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matches the name that TrackLookup gives its threads; a thread that has already
            // finished returns at once.
            if (t.getName().equals("TrackLookup")) t.join(5000);
        }
    }

    private static void settle() throws InterruptedException {
        join();
        // Runs what the lookup threads posted to the main looper, which is where the listener is
        // answered.
        shadowOf(getMainLooper()).idle();
    }

    /** Dialog 2 shows the item with the message; Robolectric's removeDialog drops dialog 3 without dismissing it. */
    private void assertInfo(AudioItem item, String message) {
        assertNull(shadowOf(activity).getDialogById(3));
        AlertDialog info = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(item.title, shadowOf(info).getTitle());
        assertEquals(message + "Description: " + item.description, shadowOf(info).getMessage());
    }

    @Test
    public void infoShowsTheTrackTags() throws Exception {
        AudioItem first = (AudioItem) list.getItemAtPosition(0);
        ShadowMediaMetadataRetriever.addMetadata(first.file, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(first.file, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(first.file, METADATA_KEY_ALBUM, "Record");
        menu(0, INFO);
        // The pending lookup shows dialog 3 before its answer has run.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        settle();
        assertInfo(first, "Track: Song\nArtist: Band\nAlbum: Record\n");
    }

    @Test
    public void lookupErrorIsTheNoteAtTheTimeOut() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                ((AudioItem) list.getItemAtPosition(1)).file), new IllegalArgumentException("no source"));
        AudioItem second = menu(1, INFO);
        join();
        // Advances the main looper clock by the activity's timeout so work delayed by it runs; the
        // lookup error is then expected as a Note line.
        shadowOf(getMainLooper()).idleFor(Audio535668.INFO_TIMEOUT_MILLIS, MILLISECONDS);
        assertInfo(second, "Note: no source\n");
    }

    /** A newer Info drops what older lookups left: a stored error, a late answer and the time-outs. */
    @Test
    public void newerInfoDropsTheOlderLookups() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                ((AudioItem) list.getItemAtPosition(0)).file), new IllegalArgumentException("stale"));
        menu(0, INFO);
        // The first lookup on row 0 fails, and its error is delivered.
        settle();
        menu(0, INFO);
        // The second lookup on row 0 has posted its answer, but the answer hasn't run yet, so it
        // arrives late, after row 1's Info.
        join();
        AudioItem untagged = menu(1, INFO);
        settle();
        Dialog info = shadowOf(activity).getDialogById(2);
        // Row 1 has no shadow metadata, so its lookup finds no tags and the message is empty;
        // neither row 0's error nor its late answer shows.
        assertInfo(untagged, "");
        shadowOf(getMainLooper()).idleFor(Audio535668.INFO_TIMEOUT_MILLIS, MILLISECONDS);
        // Running out the time-outs of all three lookups must leave the same dialog in place.
        assertSame(info, shadowOf(activity).getDialogById(2));
    }

    @Test
    public void offlineInfoReadsTheCachedFileElseToasts() throws Exception {
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        String file = menu(0, DOWNLOAD).file;
        // Sets the item's flag so that the offline Info reads the file at getFilePath, where the
        // shadow title is registered, instead of the URI.
        service.setItemFlag(file, true);
        ShadowMediaMetadataRetriever.addMetadata(service.getFilePath(file), METADATA_KEY_TITLE, "Cached");
        shadowOf(cm).setActiveNetworkInfo(null);
        AudioItem first = menu(0, INFO);
        settle();
        assertInfo(first, "Track: Cached\n");
        // Row 1 has no cached copy, so offline Info is expected to toast and leave no dialog 3.
        menu(1, INFO);
        shadowOf(getMainLooper()).idle();
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void downloadQueuesAndDeleteRemovesTheFile() throws Exception {
        AudioItem first = menu(0, DOWNLOAD);
        String file = first.file;
        assertEquals(CacheItem.State.QUEUED, service.getItem(file).state);
        // The status broadcast refreshes the row.
        shadowOf(getMainLooper()).idle();
        list.layout(0, 0, 480, 800);
        assertEquals(first.title + " (Queued)", ((TextView) list.getChildAt(0)).getText().toString());
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(file, download.getStringExtra("com.torveza.songs.lasthitrs.extra.FROM_URI"));
        File cached = new File(service.getFilePath(file));
        assertEquals(cached.getPath(), download.getStringExtra("com.torveza.songs.lasthitrs.extra.TO_PATH"));
        // Creates the file at the cache path so Delete has a file to remove.
        assertTrue(cached.createNewFile());
        service.setItemFlag(file, true);
        menu(0, DELETE);
        // Deletion finishes off the test thread, so this polls up to 500 times at 10 ms, about 5
        // seconds, idling the main looper so posted results run.
        for (int i = 0; i < 500 && service.isInCache(file); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(cached.exists());
        assertFalse(service.isInCache(file));
        // After deletion the item returns to READY rather than disappearing.
        assertEquals(CacheItem.State.READY, service.getItem(file).state);
    }
}
