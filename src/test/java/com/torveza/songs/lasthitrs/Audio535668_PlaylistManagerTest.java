/*
 * Drives Audio535668_PlaylistManager with explicit intents through a Host and checks the local
 * broadcasts it sends back, recorded as short strings. Playlist files are written with
 * PlaylistStore and their timestamps patched in place, so age checks can be tested against exact
 * offsets from now. The tests cover the expand-and-save round trip and the load checks for age,
 * absence and a bad marker. They also cover failing without a current playlist, cancellation, and
 * a write that runs out of space.
 */
package com.torveza.songs.lasthitrs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio535668_PlaylistManagerTest {

    /**
     * Prefix shared by the action intents and the broadcasts; "action." or "broadcast." plus a
     * name follows it.
     */
    private static final String ACTION = "com.torveza.songs.lasthitrs.Audio535668.PlaylistManager.";
    private static final String EXTRA = "com.torveza.songs.lasthitrs.PlaylistManager.extra.";
    private static final long HOUR = 3600000L;
    private static final int[] ARRAYS = {R.array.playlist_files, R.array.playlist_titles,
        R.array.playlist_descriptions, R.array.playlist_types};

    private Host host;
    private final List<String> got = new ArrayList<>();

    private void start() {
        host = new Host();
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(ACTION + "broadcast." + name);
        }
        // An intent matches a filter only if the filter lists each of the intent's categories, so
        // this lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                final String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                // Skipping the prefix and the 10 characters of "broadcast." turns an action ending
                // in broadcast.PLAYLIST_LOADED with id old into "PLAYLIST_LOADED old".
                got.add(intent.getAction().substring(ACTION.length() + 10) + (status == null ? "" : " " + status) + (id == null ? "" : " " + id));
            }
        }, filter);
    }

    // Delivers the intents, runs the host and returns the broadcasts as "ACTION [STATUS] [ID]".
    private List<String> send(final Intent... intents) throws Exception {
        got.clear();
        for (final Intent intent : intents) {
            host.deliver(intent);
        }
        host.run();
        // Returns a copy, since the next send clears got.
        return new ArrayList<>(got);
    }

    private Intent intent(final String action) {
        // Explicit intent: the component routes it to the manager regardless of action.
        return new Intent(ACTION + "action." + action, null, host.app, Audio535668_PlaylistManager.class);
    }

    private Intent load(final String file, final long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // SAVE_AFTER_EXPANDING makes a successful run send PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, with the save going to p.dat.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", ARRAYS[0]).putExtra(EXTRA + "TITLES_RES_ID", ARRAYS[1])
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ARRAYS[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", ARRAYS[3])
            .putExtra(EXTRA + "FILENAME", "p.dat").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // Writes a playlist file through PlaylistStore, then moves its timestamp age millis into the past.
    private void write(final String file, final long age) throws Exception {
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(file, 0))) {
            // The written playlist has id "old", name "Old", empty other fields and no items.
            new Playlist.PlaylistStore(new Playlist.PlaylistExpander("old", "Old").build()).write(out);
        }
        try (RandomAccessFile raf = new RandomAccessFile(host.app.getFileStreamPath(file), "rw")) {
            // Offset 4 skips the int marker and lands on the long timestamp that write() just
            // stamped; a negative age puts it in the future.
            raf.seek(4);
            raf.writeLong(System.currentTimeMillis() - age);
        }
    }

    private static String text(final Playlist p) {
        // Fields and then each item's file, title, description and type, joined by "|", so two
        // playlists compare as one string.
        final StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.source + "|" + p.mode + "|" + p.options + "|" + p.extras);
        for (final AudioItem item : p.items) {
            s.append('|').append(item.file).append('|').append(item.title).append('|').append(item.description).append('|').append(item.type);
        }
        return s.toString();
    }

    @Test
    public void expandSavesAPlaylistThatLoadsBackWhole() throws Exception {
        start();
        final Playlist.PlaylistExpander source = new Playlist.PlaylistExpander("id1", "Name");
        source.source = "src";
        source.mode = "shuffle";
        source.options = "opt";
        source.extras = "ext";
        Audio535668_PlaylistManager.setCurrentPlaylist(source.build());
        assertEquals(asList("PLAYLIST_EXPANDED id1", "PLAYLIST_SAVED"), send(expand()));
        final StringBuilder want = new StringBuilder("id1|Name|src|shuffle|opt|ext");
        // Builds the expected items index by index, taking each array in ARRAYS order, which
        // matches the item order in text().
        for (int i = 0; i < host.app.getResources().getStringArray(ARRAYS[0]).length; i++) {
            for (final int array : ARRAYS) {
                want.append('|').append(host.app.getResources().getStringArray(array)[i]);
            }
        }
        assertEquals(want.toString(), text(Audio535668_PlaylistManager.getCurrentPlaylist()));
        // Expansion also hands the same playlist object to AudioService's static field.
        assertSame(Audio535668_PlaylistManager.getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        Audio535668_PlaylistManager.setCurrentPlaylist(null);
        // Clearing the current playlist first shows that the load really comes from p.dat.
        assertEquals(asList("PLAYLIST_LOADED id1"), send(Audio535668_PlaylistManager.createLoadIntent(host.app, "p.dat")));
        assertEquals(want.toString(), text(Audio535668_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadRejectsStaleFutureMissingAndBrokenFiles() throws Exception {
        start();
        write("old.dat", 48 * HOUR);
        // Without the extra the max age is one day; createLoadIntent's 0 turns the check off.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), send(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.dat")));
        assertEquals(asList("PLAYLIST_LOADED old"), send(Audio535668_PlaylistManager.createLoadIntent(host.app, "old.dat")));
        write("new.dat", -60000);
        // A timestamp a minute in the future counts as stale too, even though it is well inside
        // the hour.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), send(load("new.dat", HOUR)));
        write("new.dat", 60000);
        assertEquals(asList("PLAYLIST_LOADED old"), send(load("new.dat", HOUR)));
        // A file that doesn't exist reports NOT_FOUND rather than an error.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(load("missing.dat", HOUR)));
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("bad.dat", 0))) {
            out.writeInt(42);
        }
        // 42 is not the marker, so the load fails even with the age check off.
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(load("bad.dat", 0)));
    }

    @Test
    public void expandWithoutCurrentPlaylistFails() throws Exception {
        start();
        // Without a current playlist set, expansion fails with a single ERROR broadcast and no
        // save.
        assertEquals(asList("ERROR ERROR_EXPANDING"), send(expand()));
    }

    @Test
    public void cancelDiscardsTheLoadInHand() throws Exception {
        start();
        write("p.dat", 0);
        final Audio535668_PlaylistManager service = host.service(Audio535668_PlaylistManager.class);
        // CANCEL on its own sends no broadcast.
        assertEquals(asList(), send(intent("CANCEL")));
        // The load that the worker was running when CANCEL came.
        service.onHandleIntent(load("p.dat", 0));
        // The direct call returns before its broadcast is seen; the empty send() clears got and
        // runs the host so the broadcast arrives.
        assertEquals(asList("ERROR CANCELLED_LOADING"), send());
        assertNull(Audio535668_PlaylistManager.getCurrentPlaylist());
        // An expansion that was queued behind the CANCEL.
        Audio535668_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id1", "Name").build());
        service.onHandleIntent(expand());
        // The cancel still holds for this second request, and the id comes from the current
        // playlist.
        assertEquals(asList("ERROR CANCELLED_EXPANDING id1"), send());
        // The status is also persisted, so readStatus sees it afterwards.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio535668_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void saveOnAFullDiskFailsAndClosesTheFile() throws Exception {
        start();
        Audio535668_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id1", "Name").build());
        // Writes through the link reach /dev/full, which on Linux fails every write for lack of
        // space.
        Files.createSymbolicLink(host.app.getFileStreamPath("full.dat").toPath(), Paths.get("/dev/full"));
        assertEquals(asList("ERROR ERROR_SAVING"), send(intent("SAVE").putExtra(EXTRA + "FILENAME", "full.dat")));
        // Lists this process's open descriptors; none may still resolve to /dev/full, so the
        // failed save must have closed its stream.
        for (final File fd : new File("/proc/self/fd").listFiles()) {
            assertEquals(fd.getPath(), false, "/dev/full".equals(fd.getCanonicalPath()));
        }
    }
}
