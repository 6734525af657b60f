/*
 * Runs a playlist screen in stages. onCreate listens for the manager's loaded, not-loaded and
 * expanded broadcasts and asks the manager service to load this screen's playlist file. On
 * not-loaded, the receiver stores an empty playlist and asks for it to be expanded from the
 * screen's arrays and then saved. On either of the other two, it copies the playlist's segments
 * into items for the list. A tap plays a track. A long press either shows the info directly, or
 * downloads the file with dialog 3 up, reads its tags and shows dialog 2.
 */
package com.draderen.onedirectiondailyoffical;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the six audio screens share: the header art, the list of their playlist's tracks from
 * their own PlaylistManager, playback on a tap and the track info dialogs on a long press.
 * Dialog 3 is the wait while a track's file downloads, dialog 2 shows its info.
 */
public abstract class AudioActivity extends Activity {
    static final String EXTRA_PREFIX = "com.example.onedirectiondailyoffical.PlaylistManager.extra.";

    /**
     * Each subclass's constructor fixes these values. The id names the saved playlist file, and
     * the four array ids are sent to the manager when nothing is saved yet.
     */
    private final String playlistId;
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;

    final List<AudioItem> items = new ArrayList<>();
    /**
     * There is at most one player and one downloader at a time. stopPlayback and stopDownload
     * release them and set the field back to null.
     */
    MediaPlayer player;
    TrackInfoDownloader downloader;
    /**
     * Built in onCreate and used as dialog 2's view, so the text showInfo sets is what that dialog
     * displays.
     */
    private TextView infoText;
    private DetachingRecyclerView trackList;

    AudioActivity(String playlistId, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        this.playlistId = playlistId;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    /** The manager's prefix of its actions and broadcasts. */
    abstract String managerPrefix();

    String extraPrefix() {
        return EXTRA_PREFIX;
    }

    abstract Intent loadIntent(String filename);

    abstract Playlist currentPlaylist();

    abstract void setPlaylist(Playlist playlist);

    abstract TrackInfoDownloader.DownloadCallback newDownloadCallback(AudioItem item);

    /** Shows the info of an item with nothing to download. */
    abstract Runnable newInfoWithoutDetails(AudioItem item);

    abstract Runnable newDownloadFailure();

    /**
     * For example, id "471013" gives "audio471013.playlist".
     */
    private String playlistFile() {
        return "audio" + playlistId + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        Glide.with(this).load(R.drawable.header).into((ImageView)findViewById(R.id.header));
        infoText = new TextView(this);
        infoText.setId(R.id.track_info);
        infoText.setPadding(48, 24, 48, 0);
        IntentFilter filter = new IntentFilter();
        // The prefix and name are joined with no separator in between, so a prefix must end in its
        // own "." to give actions such as prefix + "broadcast.PLAYLIST_LOADED".
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"})
            filter.addAction(managerPrefix() + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request is sent, and it is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent(playlistFile()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list lets go of its adapter whenever it leaves the window.
        trackList = (DetachingRecyclerView)findViewById(R.id.tracks);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        // A new adapter is set on every start because the list drops its adapter when it is
        // detached. If a playlist broadcast arrived earlier, it has already filled items, and the
        // new adapter reads them.
        trackList.setAdapter(new TrackAdapter());
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps late playlist broadcasts away from a screen that is being
        // destroyed. After that, any download is cancelled and the player is released.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        stopDownload();
        stopPlayback();
        super.onDestroy();
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the three actions, so any other action is LOADED or EXPANDED,
            // and both show the manager's current playlist.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // Nothing saved yet: the playlist is made from this screen's arrays, then saved.
                Playlist playlist = new Playlist();
                playlist.id = playlistId;
                playlist.name = getTitle().toString();
                playlist.title = playlist.name;
                // The empty playlist is stored with the manager first. It carries this screen's
                // id, and its title serves as both name and title.
                setPlaylist(playlist);
                String extra = extraPrefix();
                // The four resource ids and the save flag go as extras named with extraPrefix, for
                // example EXTRA_PREFIX + "FILES_RES_ID".
                startService(loadIntent(playlistFile()).setAction(managerPrefix() + "action.EXPAND")
                        .putExtra(extra + "FILES_RES_ID", filesResId)
                        .putExtra(extra + "TITLES_RES_ID", titlesResId)
                        .putExtra(extra + "DESCRIPTIONS_RES_ID", descriptionsResId)
                        .putExtra(extra + "TRACK_TYPES_RES_ID", trackTypesResId)
                        .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
            } else {
                showTracks(currentPlaylist());
            }
        }
    };

    private void showTracks(Playlist playlist) {
        items.clear();
        if (playlist != null && playlist.segments != null) {
            // segments sets the count. segmentTitles, segmentDescriptions and segmentTypes are
            // read at the same index, so they must be at least as long.
            for (int i = 0; i < playlist.segments.length; i++)
                items.add(new AudioItem(playlist.segmentTitles[i], playlist.segmentDescriptions[i], playlist.segments[i], playlist.segmentTypes[i]));
        }
        // Before onStart the list has no adapter, so only items changes here. The adapter set in
        // onStart reads items at that point.
        if (trackList != null && trackList.getAdapter() != null)
            trackList.getAdapter().notifyDataSetChanged();
    }

    void play(AudioItem item) {
        stopPlayback();
        player = new MediaPlayer();
        try {
            player.setDataSource(item.path);
            // prepareAsync returns at once, and the prepared callback starts the player, so the
            // main thread does not wait.
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (IOException e) {
            stopPlayback();
            Toast.makeText(this, R.string.unable_to_play_track, Toast.LENGTH_LONG).show();
        }
    }

    void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void requestTrackInfo(AudioItem item) {
        stopDownload();
        // Items of type "stream" skip the download entirely. Their info comes from the subclass's
        // runnable, which runs at once on this thread.
        if ("stream".equals(item.type)) {
            newInfoWithoutDetails(item).run();
            return;
        }
        showDialog(3);
        // System.nanoTime gives each request its own cache file name. showTrackDetails deletes the
        // file after reading it.
        File file = new File(getCacheDir(), "track_info_" + System.nanoTime());
        downloader = new TrackInfoDownloader(item.path, file, newDownloadCallback(item)) {
            @Override
            protected void onFailed() {
                // The failure runnable closes a dialog and shows a toast, so it is posted to the
                // main thread.
                runOnUiThread(newDownloadFailure());
            }
        };
        downloader.start();
    }

    void stopDownload() {
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }
    }

    /** Reads the downloaded file's tags on this thread and hands them to listener on the main one. */
    void showTrackDetails(TrackInfo trackInfo, TrackInfoListener listener) {
        final TrackDetails details = trackInfo.readDetails();
        // The file is deleted before the listener runs, so listeners only ever get the parsed
        // details.
        trackInfo.file.delete();
        runOnUiThread(() -> listener.onTrackDetails(details));
    }

    /** Puts the info fields into dialog 2's view, one line each; blank ones are left out. */
    void showInfo(String... fields) {
        List<String> lines = new ArrayList<>();
        for (String field : fields) {
            // Null and empty fields are skipped. For example, ("Song", "", "Artist", null) becomes
            // "Song\nArtist".
            if (!TextUtils.isEmpty(field))
                lines.add(field);
        }
        infoText.setText(TextUtils.join("\n", lines));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each id is built only once until removeDialog is called. That is why every helper
        // removes dialog 3, so that the next request gets a fresh one. Cancelling this dialog
        // stops the download.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setOnCancelListener(d -> stopDownload());
            return dialog;
        }
        if (id == 2) {
            // Dialog 2 is built once, with infoText as its view. Callers change its content
            // through showInfo before calling showDialog(2).
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            ((TextView)holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView)holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
            holder.itemView.setOnClickListener(v -> play(item));
            holder.itemView.setOnLongClickListener(v -> {
                requestTrackInfo(item);
                // Returning true consumes the long press, so the tap listener does not also start
                // playback.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
