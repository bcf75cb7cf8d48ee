/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker, driven
 * by intents whose actions start with getActionPrefix(). Each step records its progress through
 * setStatus, which updates the in-memory status and also persists its name in private preferences,
 * so other components can query it through the static readStatus helpers. A loaded or expanded
 * playlist is kept in the static sharedPlaylist, which the expand and save actions then read, so a
 * load must succeed before either can work. Results go out as local broadcasts, and a cancel
 * intent is acted on at once in onStartCommand rather than waiting in the queue.
 */
package com.draderen.linkinparkofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each started intent to onHandleIntent on one worker thread in arrival order,
 * so LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Audio472452_PlaylistManager
extends IntentService {
    private static final String PREFS_NAME = "com.example.linkinparkofflinealbums.Audio472452.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.example.linkinparkofflinealbums.Audio472452.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.linkinparkofflinealbums.Audio472452.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.linkinparkofflinealbums.Audio472452.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.linkinparkofflinealbums.Audio472452.PlaylistManager.action.CANCEL";
    private LocalBroadcastManager broadcaster;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing here clears it, so it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept as fields, not locals, so onStartCommand and onDestroy can cancel the work in progress
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Process-wide and outliving any one service instance; written after a successful load or
     * expansion and read by EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;

    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is; without this extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.example.linkinparkofflinealbums.Audio472452.PlaylistManager.action.LOAD", null, context, Audio472452_PlaylistManager.class);
        intent.putExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader succeeds and its timestamp passes the age check;
     * every other path returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left
     * unchanged when the loader itself reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long timestamp;
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file is not
                // counted in the age.
                timestamp = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    return playlist;
                }
                long age = timestamp - this.loader.timestamp;
                // A non-positive maximum age disables the staleness check
                if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // The audio service is told here, before onHandleIntent stores the playlist as
                    // shared and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            catch (FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without the service running;
     * missing preferences or key yield UNKNOWN, and a stored name matching no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // The actions and broadcasts are named with the preferences name and a dot.
        return PREFS_NAME + ".";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
     * storage; success sets SAVED and sends PLAYLIST_SAVED with the filename, while an IOException
     * sends the error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Status becomes SAVING before the write, which onDestroy checks so that it does not
        // cancel a save in progress.
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
        }
        catch (IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.linkinparkofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(localIntent);
    }

    /**
     * commit() writes synchronously, so once this returns the static readers such as isExpanding
     * see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers set the error status first; filename
     * and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.linkinparkofflinealbums.Audio472452.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            localIntent.putExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio472452_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the helpers around it, this reads the persisted value, not any instance's field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio472452_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio472452_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running load as cancelled but leaves a save alone while status is SAVING.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.FILENAME");
            // Without the extra the default is one day, so a file older than that is reported
            // STALE.
            long maxAge = intent.getLongExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Cancellation is checked before the null test, so a cancelled load reports
            // CANCELLED_LOADING through the error broadcast even if loadPlaylist had already set
            // FRESH.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                Intent localIntent = new Intent();
                localIntent.setAction("com.example.linkinparkofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still
                // LOADING when the loader reported failure without throwing.
                localIntent.putExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
                localIntent.putExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(localIntent);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.example.linkinparkofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so a receiver that calls getSharedPlaylist
                // gets this playlist.
                Audio472452_PlaylistManager.setSharedPlaylist(playlist);
                loadedIntent.putExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(loadedIntent);
            }
        } else {
            if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier LOAD; with none, it fails at
                // once with ERROR_EXPANDING.
                Playlist playlist = Audio472452_PlaylistManager.getSharedPlaylist();
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // These extras must carry string-array resource IDs; the default 0 names no
                // resource, and getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // Saving follows only when the SAVE_AFTER_EXPANDING extra is true and the filename
                // is not empty; a null filename passes here, and savePlaylist then reports
                // ERROR_SAVING.
                if (!("".equals(filename) || !intent.getBooleanExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the source playlist, since the expander is
                            // built from its ID and name only.
                            this.expander.author = playlist.author;
                            this.expander.category = playlist.category;
                            this.expander.description = playlist.description;
                            this.expander.coverImage = playlist.coverImage;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                }
                // A cancel during expansion takes precedence over any result the expander
                // returned.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the playlist as it was before expansion; the
                    // expanded one becomes the shared playlist just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.example.linkinparkofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio472452_PlaylistManager.setSharedPlaylist(expandedPlaylist);
                        expandedIntent.putExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs on this worker thread within the same intent, so status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever is currently shared, which is null until a load succeeds, and
                // then ends in ERROR_SAVING.
                Playlist playlist = Audio472452_PlaylistManager.getSharedPlaylist();
                String filename = intent.getStringExtra("com.example.linkinparkofflinealbums.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping leads to onDestroy, which again cancels a loader or expander still running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
