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

import java.util.ArrayList;

/**
 * The launcher activity: it lists the current playlist, starts the playlist manager and the audio
 * cache, and lets the user download, delete and look up the info of each track.
 */
public class Audio535668 extends ListActivity {

    static final String PLAYLIST_FILENAME = "playlist.dat";
    static final String PLAYLIST_ID = "default";
    static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    static final long INFO_TIMEOUT_MILLIS = 15000;

    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    private static final int MENU_DOWNLOAD = 1;
    private static final int MENU_DELETE = 2;
    private static final int MENU_INFO = 3;

    String trackErrorMessage;
    String infoItemTitle;
    String infoTrackName;
    String infoArtist;
    String infoAlbum;
    String infoExtra;
    String infoItemDescription;
    boolean infoDialogPending;

    private final Handler handler = new Handler();
    private ArrayAdapter<AudioItem> adapter;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private TrackLookup trackLookup;
    private AudioItem lookupItem;
    private Runnable lookupTimeout;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.switchCache(AUDIO_CACHE_FILENAME, true);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
                expandDefaultPlaylist();
            } else if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
                showPlaylist();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1, new ArrayList<AudioItem>()) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(rowText(getItem(position)));
                return row;
            }
        };
        setListAdapter(adapter);
        registerForContextMenu(getListView());

        broadcastManager = LocalBroadcastManager.getInstance(this);
        final String playlistPrefix = Audio535668_PlaylistManager.getActionPrefix() + "broadcast.";
        final IntentFilter filter = new IntentFilter(playlistPrefix + "PLAYLIST_LOADED");
        filter.addAction(playlistPrefix + "PLAYLIST_EXPANDED");
        filter.addAction(playlistPrefix + "PLAYLIST_NOT_LOADED");
        filter.addAction("com.torveza.songs.lasthitrs.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.torveza.songs.lasthitrs.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);

        showPlaylist();
        startService(Audio535668_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        startService(new Intent("com.torveza.songs.lasthitrs.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        access$5300(this);
        broadcastManager.unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private String rowText(final AudioItem item) {
        if (cacheService != null && cacheService.isTracked(item.file)) {
            final String state = getResources().getStringArray(R.array.cache_states)[cacheService.getItem(item.file).state.ordinal()];
            return item.title + " (" + state + ")";
        }
        return item.title;
    }

    private void showPlaylist() {
        final Playlist playlist = Audio535668_PlaylistManager.getCurrentPlaylist();
        adapter.clear();
        if (playlist != null) {
            adapter.addAll(playlist.items);
        }
    }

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
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        final AudioItem item = adapter.getItem(info.position);
        switch (menuItem.getItemId()) {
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
        access$5300(this);
        trackErrorMessage = null;
        showDialog(DIALOG_PROGRESS);
        final boolean inCache = cacheService != null && cacheService.isInCache(item.file);
        if (!inCache && !ConnectivityChecker.isAvailable()) {
            handler.post(new Audio535668$19(this));
            return;
        }
        lookupItem = item;
        trackLookup = new TrackLookup(inCache ? cacheService.getFilePath(item.file) : item.file, new Audio535668$16(this, item));
        lookupTimeout = new Audio535668$18(this, item);
        handler.postDelayed(lookupTimeout, INFO_TIMEOUT_MILLIS);
        trackLookup.start();
    }

    static void access$3300(final Audio535668 activity, final AudioItem item, final TrackResult result) {
        if (item != null && item == activity.lookupItem) {
            new Audio535668$17(activity, item).onInfo(result.track);
        }
    }

    static void access$5100(final Audio535668 activity) {
        if (activity.trackErrorMessage != null) {
            activity.infoExtra = activity.trackErrorMessage;
            activity.trackErrorMessage = null;
        }
    }

    static void access$5300(final Audio535668 activity) {
        if (activity.trackLookup != null) {
            activity.trackLookup.cancel();
            activity.trackLookup = null;
        }
        activity.lookupItem = null;
        if (activity.lookupTimeout != null) {
            activity.handler.removeCallbacks(activity.lookupTimeout);
            activity.lookupTimeout = null;
        }
    }

    static void access$5500(final Audio535668 activity) {
        activity.removeDialog(DIALOG_INFO);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == DIALOG_PROGRESS) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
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

    private void appendField(final StringBuilder message, final int label, final String value) {
        if (value != null && value.length() > 0) {
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(getString(label)).append(": ").append(value);
        }
    }
}
