/*
 * Shows the current playlist as a list whose rows add each track's cache state, and routes the
 * user's download, delete and info requests to the audio cache service and a track lookup.
 * onCreate registers one local receiver for playlist and cache broadcasts, shows whatever playlist
 * is already current, starts the playlist load and the cache service, and binds to the cache.
 * Download and delete only reach the cache once the binding has set cacheService. An info request
 * shows a progress dialog and races a TrackLookup against a 15-second timeout: whichever finishes
 * first fills the shared info fields, cancels the other through cancelLookup and opens the info
 * dialog built from those fields.
 */
package com.torveza.songs.lasthitrs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The launcher activity: it lists the current playlist, starts the playlist manager and the audio
 * cache, and lets the user download, delete and look up the info of each track.
 */
public class Audio535668 extends ListActivity {

    /**
     * File name the playlist manager is asked to load from and, after expanding the default
     * playlist, to save to.
     */
    static final String PLAYLIST_FILENAME = "playlist.dat";
    static final String PLAYLIST_ID = "default";
    static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * 15000 ms, so a lookup that has not answered within 15 s is replaced by LookupTimeout's
     * dialog, built from the item's own title and description.
     */
    static final long INFO_TIMEOUT_MILLIS = 15000;

    /**
     * Dialog ids for showDialog; they are a separate set from the menu ids below, so equal values
     * such as 2 do not clash.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    private static final int MENU_DOWNLOAD = 1;
    private static final int MENU_DELETE = 2;
    private static final int MENU_INFO = 3;

    /**
     * Message of the last lookup error with code -1 or -3; takeTrackError moves it into infoExtra
     * once and clears it, and showInfo clears it for each new request.
     */
    private String trackErrorMessage;
    /**
     * Fields read by onCreateDialog when it builds the info dialog; InfoDialogCallback and
     * LookupTimeout set all of them before calling showDialog.
     */
    private String infoItemTitle;
    private String infoTrackName;
    private String infoArtist;
    private String infoAlbum;
    private String infoExtra;
    private String infoItemDescription;
    /**
     * Stays false until the first info is ready; while false, a request for DIALOG_INFO falls
     * through to the superclass. No shown code sets it back to false.
     */
    private boolean infoDialogPending;

    /**
     * Bound to the looper of the thread that builds the activity, so the timeout and the offline
     * toast run on that thread.
     */
    private final Handler handler = new Handler();
    private ArrayAdapter<AudioItem> adapter;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the binding connects and after it drops; each use is guarded by a null check.
     */
    private AudioCacheService cacheService;
    private TrackLookup trackLookup;
    /**
     * Item of the lookup in flight; onLookupResult drops a result for any other item, and
     * cancelLookup sets it to null so a late result after a timeout or a new request is ignored.
     */
    private AudioItem lookupItem;
    /**
     * Kept so cancelLookup can remove the pending timeout from the handler.
     */
    private Runnable lookupTimeout;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is cast to ServiceBinder, so the cache service must hand out one; the
            // list is then refreshed so rows show cache states that were hidden while cacheService
            // was null.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.switchCache(AUDIO_CACHE_FILENAME, true);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Until the next connection, rows fall back to bare titles and download or delete do
            // nothing.
            cacheService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Actions are matched by suffix, so the manager's prefix need not be repeated. A
            // playlist that could not be loaded leads to the default one being expanded from
            // resources.
            if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
                expandDefaultPlaylist();
            } else if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
                showPlaylist();
            } else {
                // Any other action, the cache's STATUS_CHANGE or LOADED, only changes cache
                // states, so the rows are redrawn without rebuilding the list.
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getView lets the stock layout build the row and then swaps its text for rowText; the
        // cast relies on simple_list_item_1 being a single TextView.
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1, new ArrayList<AudioItem>()) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(rowText(getItem(position)));
                return row;
            }
        };
        setListAdapter(adapter);
        // Long-pressing a row opens the menu from onCreateContextMenu.
        registerForContextMenu(getListView());

        broadcastManager = LocalBroadcastManager.getInstance(this);
        final String playlistPrefix = Audio535668_PlaylistManager.getActionPrefix() + "broadcast.";
        final IntentFilter filter = new IntentFilter(playlistPrefix + "PLAYLIST_LOADED");
        filter.addAction(playlistPrefix + "PLAYLIST_EXPANDED");
        filter.addAction(playlistPrefix + "PLAYLIST_NOT_LOADED");
        filter.addAction("com.torveza.songs.lasthitrs.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.torveza.songs.lasthitrs.AudioCache.broadcast.LOADED");
        // Broadcasts that carry the default category, as AudioCacheWorker's do, match an
        // IntentFilter only if it lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);

        // Shows a playlist the manager already holds at once; the load started next updates the
        // list through PLAYLIST_LOADED or leads to the default playlist through
        // PLAYLIST_NOT_LOADED.
        showPlaylist();
        startService(Audio535668_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        startService(new Intent("com.torveza.songs.lasthitrs.AudioCache.action.START", null, this, AudioCacheService.class));
        // BIND_AUTO_CREATE creates the service if needed; cacheService stays null until
        // onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Removes a pending timeout so it cannot open a dialog after the activity is gone.
        cancelLookup();
        broadcastManager.unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * The state label is picked by enum ordinal, so R.array.cache_states must list labels in
     * CacheItem.State's order: a DOWNLOADED item, ordinal 3, shows the fourth label, giving "Title
     * (label)".
     */
    private String rowText(final AudioItem item) {
        if (cacheService != null && cacheService.isTracked(item.file)) {
            final String state = getResources().getStringArray(R.array.cache_states)[cacheService.getItem(item.file).state.ordinal()];
            return item.title + " (" + state + ")";
        }
        return item.title;
    }

    /**
     * Clears before adding so a reload replaces the rows rather than appending; a null playlist
     * leaves the list empty.
     */
    private void showPlaylist() {
        final Playlist playlist = Audio535668_PlaylistManager.getCurrentPlaylist();
        adapter.clear();
        if (playlist != null) {
            adapter.addAll(playlist.items);
        }
    }

    /**
     * Installs a new playlist with PLAYLIST_ID and the app's name as the current one, then asks
     * the manager to expand it from the four resource arrays and save it to PLAYLIST_FILENAME;
     * PLAYLIST_EXPANDED then redraws the list.
     */
    private void expandDefaultPlaylist() {
        Audio535668_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).build());
        final Intent intent = new Intent(Audio535668_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio535668_PlaylistManager.class);
        intent.putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        intent.putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_types);
        intent.putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.torveza.songs.lasthitrs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
        menu.add(0, MENU_DELETE, 0, R.string.delete);
        menu.add(0, MENU_INFO, 0, R.string.info);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The menu was registered on the list view, so its info is AdapterContextMenuInfo and
        // position indexes the adapter.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        final AudioItem item = adapter.getItem(info.position);
        switch (menuItem.getItemId()) {
        // Download and delete need the bound service and do nothing before it connects.
        case MENU_DOWNLOAD:
            if (cacheService != null) {
                cacheService.queueDownload(item.file);
            }
            return true;
        case MENU_DELETE:
            if (cacheService != null) {
                cacheService.deleteCached(item.file);
            }
            return true;
        case MENU_INFO:
            showInfo(item);
            return true;
        default:
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Reads the item's tags from the cached file when the cache has it, else from its URI; the
     * time-out falls back to the item's own title and description.
     */
    private void showInfo(final AudioItem item) {
        // Drops any earlier lookup and its timeout first, so only this item's result or timeout
        // can open the dialog.
        cancelLookup();
        trackErrorMessage = null;
        // The progress dialog shows even on the offline path below; InfoUnavailableToast then
        // removes it.
        showDialog(DIALOG_PROGRESS);
        final boolean inCache = cacheService != null && cacheService.isInCache(item.file);
        // A cached file can be looked up offline; only a lookup of the item's URI needs a
        // connected network.
        if (!inCache && !ConnectivityChecker.isAvailable()) {
            // Posted to the handler, which removes the progress dialog and shows the toast on a
            // later turn of the loop.
            handler.post(new InfoUnavailableToast(this));
            return;
        }
        lookupItem = item;
        // Looks up the cached file's path when the cache holds it, else the item's URI.
        trackLookup = new TrackLookup(inCache ? cacheService.getFilePath(item.file) : item.file, new LookupListener(this, item));
        lookupTimeout = new LookupTimeout(this, item);
        // Posted before start, so a lookup that never answers still ends in a dialog after 15 s.
        handler.postDelayed(lookupTimeout, INFO_TIMEOUT_MILLIS);
        trackLookup.start();
    }

    private void onLookupResult(final AudioItem item, final TrackResult result) {
        // A result for an item other than lookupItem, or one arriving after cancelLookup set it to
        // null, is dropped.
        if (item != null && item == lookupItem) {
            new InfoDialogCallback(this, item).onInfo(result.track);
        }
    }

    /**
     * Moves a stored error into infoExtra once; callers set infoExtra to an empty string first, so
     * with no error appendField skips the Extra line.
     */
    private void takeTrackError() {
        if (trackErrorMessage != null) {
            infoExtra = trackErrorMessage;
            trackErrorMessage = null;
        }
    }

    /**
     * Cancels the lookup, forgets its item and removes the pending timeout, so nothing from the
     * old request reaches the dialog; with nothing in flight it only nulls lookupItem.
     */
    private void cancelLookup() {
        if (trackLookup != null) {
            trackLookup.cancel();
            trackLookup = null;
        }
        lookupItem = null;
        if (lookupTimeout != null) {
            handler.removeCallbacks(lookupTimeout);
            lookupTimeout = null;
        }
    }

    /**
     * removeDialog discards the managed dialog, so the next showDialog calls onCreateDialog again
     * with the new fields; without it showDialog would reuse the old message.
     */
    private void dismissInfoDialog() {
        removeDialog(DIALOG_INFO);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Indeterminate spinner shown while a lookup runs.
        if (id == DIALOG_PROGRESS) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        // Each field becomes a "label: value" line and empty ones are dropped; a track with name
        // and album but no artist gives a Track line and an Album line, then Description if the
        // item has one.
        if (id == DIALOG_INFO && infoDialogPending) {
            final StringBuilder message = new StringBuilder();
            appendField(message, R.string.info_track, infoTrackName);
            appendField(message, R.string.info_artist, infoArtist);
            appendField(message, R.string.info_album, infoAlbum);
            appendField(message, R.string.info_extra, infoExtra);
            appendField(message, R.string.info_description, infoItemDescription);
            return new AlertDialog.Builder(this)
                    .setTitle(infoItemTitle)
                    .setMessage(message.toString())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Adds nothing for a null or empty value and puts a newline only between entries, so no
     * leading or trailing blank line appears.
     */
    private void appendField(final StringBuilder message, final int label, final String value) {
        if (value != null && value.length() > 0) {
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(getString(label)).append(": ").append(value);
        }
    }

    /**
     * Carries the requested item, so onLookupResult can check the result against lookupItem.
     */
    private static final class LookupListener implements TrackLookup.TrackListener {

        final Audio535668 outer;
        final AudioItem item;

        LookupListener(final Audio535668 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackResult(final TrackResult result) {
            outer.onLookupResult(this.item, result);
        }

        @Override
        public final void onTrackError(final String errorMessage, final int errorCode) {
            // Only codes -1 and -3 keep their message for the Extra line; other errors are
            // ignored, and the dialog still comes from the result or the timeout.
            switch (errorCode) {
            case (-1):
            case (-3): {
                outer.trackErrorMessage = errorMessage;
                break;
            }
            }
        }
    }

    private static final class InfoDialogCallback implements InfoCallback {

        final Audio535668 outer;
        final AudioItem item;

        InfoDialogCallback(final Audio535668 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onInfo(final TrackInfo track) {
            // The progress dialog is dismissed before the info dialog opens, whether or not the
            // lookup returned a track.
            outer.removeDialog(DIALOG_PROGRESS);
            // Removes the timeout so it cannot open a second dialog for this item.
            outer.cancelLookup();
            if (track != null) {
                outer.infoItemTitle = item.title;
                outer.infoTrackName = track.name;
                outer.infoArtist = track.artist;
                outer.infoAlbum = track.album;
                outer.infoExtra = "";
                outer.infoItemDescription = item.description;
                outer.takeTrackError();
                outer.infoDialogPending = true;
                // Dropped before showDialog so the dialog is rebuilt from the fields just set.
                outer.dismissInfoDialog();
                outer.showDialog(DIALOG_INFO);
            } else {
                outer.infoItemTitle = item.title;
                outer.infoTrackName = "";
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoExtra = "";
                outer.infoItemDescription = item.description;
                outer.takeTrackError();
                outer.infoDialogPending = true;
                outer.dismissInfoDialog();
                outer.showDialog(DIALOG_INFO);
            }
        }
    }

    /**
     * Runs INFO_TIMEOUT_MILLIS after showInfo unless cancelLookup removed it first.
     */
    private static final class LookupTimeout implements Runnable {

        final Audio535668 outer;
        final AudioItem item;

        LookupTimeout(final Audio535668 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_PROGRESS);
            // Cancels the lookup and clears lookupItem, so a result arriving later is ignored by
            // onLookupResult.
            outer.cancelLookup();
            // Unlike the info callback, dismissInfoDialog runs here before the fields are filled
            // rather than after takeTrackError.
            outer.dismissInfoDialog();
            outer.infoItemTitle = item.title;
            outer.infoTrackName = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoExtra = "";
            outer.infoItemDescription = item.description;
            // An error reported before the timeout still appears as the Extra line.
            outer.takeTrackError();
            outer.infoDialogPending = true;
            outer.showDialog(DIALOG_INFO);
        }
    }

    /**
     * Posted when the item is not cached and no network is connected.
     */
    private static final class InfoUnavailableToast implements Runnable {

        final Audio535668 outer;

        InfoUnavailableToast(final Audio535668 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
