/*
 * Base activity for the player screens. onCreate registers a local receiver for the manager's
 * loaded, expanded and not-loaded broadcasts, then asks the manager to load the screen's playlist
 * file; the receiver either starts an expand of the default playlist or copies the current
 * playlist into the grid. A tap sets currentTrack, starts a track-list load, shows progress dialog
 * 3 and submits a track-info read to one shared background thread, whose result runnable is posted
 * to the UI thread. Subclasses supply the manager calls and per-item callbacks, which report back
 * through showTrackList, applyTrackInfo, stopTrackInfoFetch and refreshTrackInfoState.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * What the three player screens share. Each shows its playlist, kept by its own playlist manager,
 * in a grid; on the first run the manager expands the screen's default playlist and saves it. A
 * tap makes an item the current track, shows its track list below the grid and its track info in
 * dialog 2, through the callbacks that each screen hands on.
 */
abstract class AudioPlayerScreen extends Activity {
    private static final String EXTRA_PREFIX = "com.garbenor.kicau_buurng_trucukan.PlaylistManager.extra.";
    /**
     * One static thread shared by every screen instance, so track-info reads run one at a time in
     * tap order and never on the UI thread.
     */
    private static final ExecutorService TRACK_INFO_READER = Executors.newSingleThreadExecutor();

    private final String managerPrefix;
    private final Class<? extends Service> manager;
    private final String playlistId;
    private final int[] defaultPlaylist;
    private final List<AudioItem> items = new ArrayList<>();
    private final ItemAdapter adapter = new ItemAdapter();
    private TextView trackListView;
    private AlertDialog trackInfoDialog;
    /**
     * The queued or running read for the last tap; null when there is none, and cancelled before
     * each new tap replaces it.
     */
    private Future<?> trackInfoFetch;
    /**
     * The last tapped item; showTrackList ignores replies for any other item.
     */
    AudioItem currentTrack;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The three actions share the manager prefix, so they are told apart by suffix; loaded
            // and expanded both take the else branch.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // First run: the default playlist becomes the screen's playlist file.
                setCurrentPlaylist(new Playlist(playlistId, getTitle().toString()));
                // Asks for the same file name, playlistId plus .playlist, that onCreate asks the
                // manager to load.
                startService(new Intent(managerPrefix + ".action.EXPAND", null, AudioPlayerScreen.this, manager)
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", defaultPlaylist[0])
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", defaultPlaylist[1])
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", defaultPlaylist[2])
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", defaultPlaylist[3])
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true)
                        .putExtra(EXTRA_PREFIX + "FILENAME", playlistId + ".playlist"));
            } else {
                Playlist playlist = currentPlaylist();
                // Clear and refill from the manager's current playlist; a null playlist leaves the
                // grid empty rather than showing old items.
                items.clear();
                if (playlist != null) {
                    items.addAll(playlist.items);
                }
                // A full refresh, since the list can change in length and content at once.
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * @param managerPrefix   the prefix of the manager's action and broadcast names.
     * @param playlistId      the id of the screen's playlist, and the name of its file.
     * @param defaultPlaylist the string arrays of the default playlist's files, titles,
     *                        descriptions and track types.
     */
    AudioPlayerScreen(String managerPrefix, Class<? extends Service> manager, String playlistId, int... defaultPlaylist) {
        this.managerPrefix = managerPrefix;
        this.manager = manager;
        this.playlistId = playlistId;
        // The varargs array is kept as passed; onReceive reads indexes 0 to 3, so callers must
        // pass at least four ids.
        this.defaultPlaylist = defaultPlaylist;
    }

    /**
     * The manager's load request for the given file, which onCreate sends with startService.
     */
    abstract Intent loadIntent(String filename);

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract TrackListLoader.LoadListener trackListListener(AudioItem item);

    abstract TrackInfoCallback trackInfoCallback(AudioItem item);

    /** Run when the item is not a local file. */
    abstract Runnable noTrackInfo(AudioItem item);

    /** Run when the item's file can't be read. */
    abstract Runnable trackInfoFailed();

    /** The text of dialog 2, from the fields that the callbacks set. */
    abstract String trackInfoText();

    abstract boolean isTrackInfoReady();

    /** The message the track list listener kept, shown when there is no track list. */
    abstract String trackListMessage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        trackListView = findViewById(R.id.track_list);
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED"}) {
            filter.addAction(managerPrefix + ".broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request goes out, so a reply that comes back
        // quickly is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent(playlistId + ".playlist"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Cancelling interrupts a running read, whose task then posts nothing to the finished
        // activity.
        stopTrackInfoFetch();
        super.onDestroy();
    }

    private void onItemTapped(AudioItem item) {
        // Set first, so track-list replies for earlier taps fail showTrackList's check.
        currentTrack = item;
        new TrackListLoader(this, trackListListener(item)).execute(item);
        // The previous read is cancelled before the new one is submitted, so only one fetch is
        // tracked at a time.
        stopTrackInfoFetch();
        // Progress dialog 3, which the result runnables in the screen subclasses remove with
        // removeDialog(3).
        showDialog(3);
        // The callbacks are made here on the UI thread and captured by the task, so the background
        // thread only reads the file.
        TrackInfoCallback callback = trackInfoCallback(item);
        Runnable noInfo = noTrackInfo(item);
        Runnable failed = trackInfoFailed();
        trackInfoFetch = TRACK_INFO_READER.submit(() -> {
            Runnable result = noInfo;
            // A path containing :// is taken as a URL and gets the no-info runnable without any
            // read.
            if (!item.path.contains("://")) {
                try {
                    TrackInfo info = TrackInfo.read(new File(item.path));
                    // info is captured in a lambda so onTrackInfo runs later on the UI thread, not
                    // on this one.
                    result = () -> callback.onTrackInfo(info);
                } catch (IOException e) {
                    result = failed;
                }
            }
            // cancel(true) interrupts this thread, so a task cancelled by a newer tap or by
            // onDestroy posts nothing.
            if (!Thread.currentThread().isInterrupted()) {
                runOnUiThread(result);
            }
        });
    }

    /** Shows the item's tracks below the grid, or the kept message when it has none. */
    void showTrackList(AudioItem item, TrackList trackList) {
        // Identity check: a reply for an item that is no longer current is dropped.
        if (item != currentTrack) {
            return;
        }
        StringBuilder text = new StringBuilder();
        if (trackList == null) {
            // A null list means the load failed, so the message kept by the screen's listener is
            // shown instead.
            text.append(trackListMessage());
        } else {
            for (AudioItem track : trackList.tracks) {
                // Titles are joined with line breaks, none before the first; an empty track list
                // shows empty text.
                text.append(text.length() > 0 ? "\n" : "").append(track.title);
            }
        }
        trackListView.setText(text);
    }

    /** Ends the running track info fetch. */
    void stopTrackInfoFetch() {
        if (trackInfoFetch != null) {
            // cancel(true) removes a queued task or interrupts a running one, and nulling the
            // field makes a second call do nothing.
            trackInfoFetch.cancel(true);
            trackInfoFetch = null;
        }
    }

    /** Puts the track info fields into dialog 2. */
    void applyTrackInfo() {
        if (trackInfoDialog != null) {
            // Updates a dialog that already exists; before the first showDialog(2) there is none,
            // and onCreateDialog reads the fields itself then.
            trackInfoDialog.setMessage(trackInfoText());
        }
    }

    void refreshTrackInfoState() {
        // Rebuilds the options menu so onPrepareOptionsMenu reads isTrackInfoReady again.
        invalidateOptionsMenu();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused, so each tap gets a new progress
        // dialog only because the result runnables call removeDialog(3).
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            // Kept in trackInfoDialog because showDialog reuses this dialog without calling here
            // again, so later text changes go through applyTrackInfo.
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_player, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disabled until the screen reports its info ready; refreshTrackInfoState makes this check
        // run again.
        menu.findItem(R.id.track_info).setEnabled(isTrackInfoReady());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.track_info) {
            showDialog(2);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each item to the root view of R.layout.audio_item, which the cast in onBindViewHolder
     * takes to be a TextView.
     */
    private final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.audio_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Each bind sets a new listener holding the item at that position, so a tap on a
            // recycled view goes to the item it now shows.
            holder.itemView.setOnClickListener(view -> onItemTapped(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
