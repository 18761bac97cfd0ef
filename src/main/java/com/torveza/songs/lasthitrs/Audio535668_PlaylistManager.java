/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist file, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes the current
 * playlist to a private file. Results go out as local broadcasts. Each step's status is kept both
 * in memory and in SharedPreferences, so the static readStatus helpers can query it from other
 * components. The static currentPlaylist links the actions: LOAD and EXPAND replace it, while
 * EXPAND and SAVE read it, so either one fails with an error status if nothing has been loaded.
 * CANCEL is handled on the main thread in onStartCommand, which sets flags that the worker checks
 * between steps; onCreate must set up broadcastManager before any broadcast is sent.
 */
package com.torveza.songs.lasthitrs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535668_PlaylistManager extends IntentService {

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives a single service instance, which stops between intents; the load,
     * expand and save steps in later intents all work on this one playlist.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    public Audio535668_PlaylistManager() {
        super("Audio535668_PlaylistManager");
        // UNKNOWN lives only in memory until the first setStatus call persists a real status.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent intent = new Intent("com.torveza.songs.lasthitrs.Audio535668.PlaylistManager.action.LOAD", null, context, Audio535668_PlaylistManager.class);
        intent.putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.FILENAME", playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets the one-day default in onHandleIntent.
        intent.putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null with the reason recorded by setStatus, except on cancel, where
     * no status is set here.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAge) {
        this.loader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        PlaylistStatus status;
        try {
            // The time is taken before the load, so the age is measured from when loading began.
            final long now = System.currentTimeMillis();
            this.loader.load(this, playlistFilename);
            // On cancel this returns null without setting a status, and onHandleIntent reports
            // CANCELLED_LOADING; a store failure is reported as ERROR_LOADING.
            if (this.loader.isCancelled()
                || this.loader.state == Playlist.PlaylistStore.StoreState.FAILED) {
                if (this.loader.state == Playlist.PlaylistStore.StoreState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: with maxAge one day (86,400,000 ms) and a timestamp two days old, age is
            // 172,800,000, which is greater than maxAge, so the playlist is STALE. A timestamp in
            // the future gives a negative age and is also treated as stale.
            final long age = now - this.loader.timestamp;
            if (maxAge > 0
                && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = new Playlist(this.loader);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist as current and
            // broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (final FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (final IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return null;
    }

    /**
     * Reads only the persisted status, so it reflects the last setStatus call even after the
     * service has stopped. It returns UNKNOWN if nothing has been stored, and valueOf needs the
     * stored text to be a constant name, which setStatus writes through name().
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.torveza.songs.lasthitrs.Audio535668.PlaylistManager", MODE_PRIVATE);
        if (prefs != null
            && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Every action and broadcast string in this class starts with this prefix; the extra keys
        // use a different one.
        return "com.torveza.songs.lasthitrs.Audio535668.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio535668_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null or empty name or a null playlist fails at once with ERROR_SAVING; the error broadcast
     * leaves out the filename extra when it is null.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null
            || fileName == null
            || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // A new store wraps the playlist so that a cancel or onDestroy can reach the save that is
        // in progress through the loader field.
        this.loader = new Playlist.PlaylistStore(playlist);

        try {
            this.loader.state = Playlist.PlaylistStore.StoreState.SAVING;
            DataOutputStream dos = null;
            try {
                // openFileOutput with MODE_PRIVATE replaces any existing file of that name in the
                // app's private storage.
                dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                this.loader.write(dos);
                this.loader.state = Playlist.PlaylistStore.StoreState.SAVED;
            } catch (final IOException e) {
                this.loader.state = Playlist.PlaylistStore.StoreState.FAILED;
                throw e;
            } finally {
                if (dos != null) {
                    try {
                        // close flushes first, and closes the file even when that flush fails.
                        dos.close();
                    } catch (final IOException closeError) {
                        // After a failed write, the write's own error is the one reported.
                        if (this.loader.state != Playlist.PlaylistStore.StoreState.FAILED) {
                            throw closeError;
                        }
                    }
                }
            }
            // SAVED is set only after close succeeds, because close flushes the buffered bytes to
            // the file.
            setStatus(PlaylistStatus.SAVED);
            broadcastManager.sendBroadcast(new Intent().setAction("com.torveza.songs.lasthitrs.Audio535668.PlaylistManager.broadcast.PLAYLIST_SAVED")
            .addCategory("android.intent.category.DEFAULT").putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.FILENAME", fileName));
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The status is kept in memory for broadcastError and persisted for readStatus. commit writes
     * synchronously, so another component calling readStatus after this returns sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.torveza.songs.lasthitrs.Audio535668.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra holds the current in-memory status, so every caller sets the status before
     * calling this. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(final String fileName, final String id) {
        final Intent intent = new Intent()
        .setAction("com.torveza.songs.lasthitrs.Audio535668.PlaylistManager.broadcast.ERROR")
        .addCategory("android.intent.category.DEFAULT")
        .putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.FILENAME", fileName);
        }
        if (id != null) {
            intent.putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio535668_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they return a stored EXPANDING, LOADING or SAVING
     * even if the service that wrote it is no longer running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is loading or saving is marked CANCELLED, unless the status is SAVING; in
        // that case it is left as it is.
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.state == Playlist.PlaylistStore.StoreState.LOADING
                || loader.state == Playlist.PlaylistStore.StoreState.SAVING)) {
            this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        // Only a pending or running expander is cancelled; a finished one is left alone.
        if (expander != null
            && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torveza.songs.lasthitrs.Audio535668.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the work starts, so isLoadingOrExpanding returns
                // true for as long as the load runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading, so a cancel that arrives during the load throws away even
                // a playlist that loaded successfully and reports CANCELLED_LOADING instead.
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    final Intent responseIntent = new Intent()
                    .setAction("com.torveza.songs.lasthitrs.Audio535668.PlaylistManager.broadcast.PLAYLIST_LOADED")
                    .addCategory("android.intent.category.DEFAULT");
                    // The playlist is stored as current before the broadcast, so receivers that
                    // call getCurrentPlaylist see the new one.
                    Audio535668_PlaylistManager.currentPlaylist = playlist;
                    responseIntent.putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.FILENAME", filename);
                    responseIntent.putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                } else {
                    final Intent errorIntent = new Intent()
                    .setAction("com.torveza.songs.lasthitrs.Audio535668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                    .addCategory("android.intent.category.DEFAULT")
                    .putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.STATUS", this.status.name())
                    .putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(errorIntent);
                }
            } else if ("com.torveza.songs.lasthitrs.Audio535668.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = Audio535668_PlaylistManager.currentPlaylist;
                String id = null;
                Playlist playlist = null;
                if (sourcePlaylist != null) {
                    id = sourcePlaylist.id;
                    final int filesArrayId = intent.getIntExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayId = intent.getIntExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayId = intent.getIntExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesArrayId = intent.getIntExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.FILENAME");
                    // With a null filename, "".equals returns false, so the boolean extra alone
                    // decides; savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // If cancelled, the expander is never created and CANCELLED_EXPANDING is the only
                    // broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes its id and name from the source playlist, and
                            // source, mode, options and extras are copied across, so the expanded
                            // playlist keeps them.
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            final String[] files = resources.getStringArray(filesArrayId);
                            final String[] titles = resources.getStringArray(titlesArrayId);
                            final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                            final String[] types = resources.getStringArray(typesArrayId);

                            final Playlist.PlaylistExpander currentExpander = this.expander;
                            currentExpander.source = sourcePlaylist.source;
                            currentExpander.mode = sourcePlaylist.mode;
                            currentExpander.options = sourcePlaylist.options;
                            currentExpander.extras = sourcePlaylist.extras;
                            // The four arrays are passed to expand together, each looked up from
                            // its own resource id in the intent.
                            playlist = currentExpander.expand(files, titles, descriptions, types).build();
                        }
                    }
                    // A CANCEL can reach the expander from the main thread while expand runs, so
                    // the result is checked against it before it is published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the playlist becomes current, then
                        // PLAYLIST_EXPANDED is broadcast; the save, if requested, comes last.
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent responseIntent = new Intent()
                        .setAction("com.torveza.songs.lasthitrs.Audio535668.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                        .addCategory("android.intent.category.DEFAULT");
                        Audio535668_PlaylistManager.currentPlaylist = playlist;
                        responseIntent.putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(responseIntent);
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.torveza.songs.lasthitrs.Audio535668.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself, and it reports ERROR_SAVING if no
                // playlist has been loaded or expanded yet.
                savePlaylist(Audio535668_PlaylistManager.currentPlaylist, intent.getStringExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.FILENAME"));
            } else if ("com.torveza.songs.lasthitrs.Audio535668.PlaylistManager.action.CANCEL".equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if ("com.torveza.songs.lasthitrs.Audio535668.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;

                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which marks any remaining load or expansion as
                // cancelled; the CANCEL intent is still passed to super and reaches
                // onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
