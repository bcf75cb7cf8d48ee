/*
 * Runs playlist work on a background worker thread and reports each result as a local broadcast.
 * Each intent asks it to load a playlist file, expand the loaded playlist from resource string
 * arrays, or save it. A successful load puts the playlist in a static slot, and expand and save
 * later read that slot, so both depend on an earlier load in the same process. Every step writes
 * its status to a field and to a private shared-preferences file, so other components can check
 * progress through the static read methods without binding. Cancel requests arrive through
 * onStartCommand on the main thread, which flags the loader and expander while onHandleIntent is
 * still using them.
 */
package com.draderen.linkinparkofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {

    /**
     * Base for every action, extra, broadcast and preference name below, which keeps them all
     * under one prefix.
     */
    private static final String PACKAGE_BASE = "com.sampledev.linkinparkofflinealbums";

    public static final String ACTION_LOAD = PACKAGE_BASE +
            ".Audio472455" +
            ".PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_BASE +
            ".Audio472455" +
            ".PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_BASE +
            ".Audio472455" +
            ".PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_BASE +
            ".Audio472455" +
            ".PlaylistManager.action.CANCEL";

    /**
     * Extras use their own prefix, without the ".Audio472455" segment that actions and broadcasts
     * carry.
     */
    public static final String EXTRA_PREFIX = PACKAGE_BASE +
            ".PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "SAVE_AFTER_EXPANDING";
    /**
     * Read only by the load action. Zero or a negative value accepts the file whatever its age; if
     * the extra is absent, the default is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_ACTION_PREFIX = PACKAGE_BASE + ".Audio472455" +
            ".PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Name of the private preferences file, which holds only the latest status under STATUS_KEY.
     */
    private static final String PREFERENCES_NAME = PACKAGE_BASE +
            ".Audio472455" +
            ".PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * The volatile fields are written on the worker thread and read or changed on the main thread
     * by onStartCommand and onDestroy. Once cancelled is set, it stays true for the rest of this
     * service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Set in onCreate, and every broadcast goes through it, so receivers must register with the
     * same local manager in this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    //
    // THE LOADED PLAYLIST (ONLY ONE AT A TIME)
    //
    private static Playlist loadedPlaylist;

    /**
     * The name passed to super is used to name the worker thread.
     */
    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    /**
     * Returns whatever was stored last, or null if nothing has been stored in this process.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Sets the max age to 0, so loadPlaylist accepts the file whatever its timestamp and this
     * request never ends as STALE.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent requestLoad = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
        requestLoad.putExtra(EXTRA_FILENAME, playlistFilename);
        requestLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return requestLoad;
    }

    /**
     * Reads the persisted status rather than the field, so any component with a context can call
     * this even when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN until a status has been written. The stored text is an enum name written by
     * setStatus, so valueOf maps it back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            String statusText = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusText);
        }
        return result;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before ever reaching
     * SAVING. Otherwise it wraps the playlist in a new loader that cancel can flag and writes it
     * out. Success gives SAVED plus a PLAYLIST_SAVED broadcast; an IOException gives ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        PlaylistStatus errorStatus;
        try {
            loader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcastManager.sendBroadcast(broadcast);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_SAVING;
        }

        setStatus(errorStatus);
        broadcastError(playlistFilename, null);

    }

    /**
     * Returns a playlist only on a fresh load, and null on every other path. Stale, missing and
     * unreadable files set STALE, NOT_FOUND or ERROR_LOADING; a cancelled or failed loader returns
     * without changing the status.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        PlaylistStatus errorStatus;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The clock is read before the load, so the time spent reading does not count toward
            // the file's age.
            long timeBeforeRead = System.currentTimeMillis();
            loader.load(this, playlistFilename);
            if (loader.isCancelled() || loader.isFailed()) {
                return playlist;
            }
            long lastModified = loader.timestamp;
            // Example with a one-day max (86,400,000 ms): a file written 2 hours earlier has an
            // age of 7,200,000 and is FRESH, while one written 2 days earlier has an age of
            // 172,800,000 and is STALE. A negative age, meaning a timestamp in the future, is
            // refused unless the max is zero or less.
            long age = timeBeforeRead - lastModified;
            if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist here, before onHandleIntent stores it and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } else {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(errorStatus);
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long maxAgeMilliseconds;
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // sets 0.
            maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);

            // Cancellation is checked after the load returns and overrides any result. An expander
            // left cancelled by an earlier expand in this instance also counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name lets receivers tell STALE, NOT_FOUND and the other outcomes
                // apart.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver that calls
                    // getLoadedPlaylist gets the new playlist.
                    Audio472455_PlaylistManager.setLoadedPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            //
            // GET PLAYLIST TO BE EXPANDED
            //
            Playlist loadedPlaylist = Audio472455_PlaylistManager.getLoadedPlaylist();
            // Expansion works only on a playlist that an earlier load or expand has stored.
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept for the error broadcasts further down.
            String playlistId = loadedPlaylist.id;

            //
            // GET PARAMETERS FROM INTENT AND INITIALIZE OTHER USEFUL VARIABLES
            //
            int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // Each resource id defaults to 0 when its extra is absent, and each must name a string
            // array for getStringArray below.
            int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename passes this test, and
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(playlistFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            Resources resources;

            // The cancel flag is checked before any resources are read or any expansion work
            // starts.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;

            } else if (loadedPlaylist != null && (resources = getResources()) != null) {

                //
                // INITIALIZE THE EXPANDER OBJECT
                //
                expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                        loadedPlaylist.name);

                //
                // TRY TO EXPAND
                //
                if (expander != null) {
                    // The four arrays are passed to expand in this order.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                    // Copies the loaded playlist's metadata so the expanded playlist keeps it; the
                    // id and name come in through the constructor.
                    expander.description = loadedPlaylist.description;
                    expander.coverImage = loadedPlaylist.coverImage;
                    expander.author = loadedPlaylist.author;
                    expander.createdDate = loadedPlaylist.createdDate;
                    expandedPlaylist = expander.expand(files, titles, descriptions,
                            trackTypeNames).build();
                }
            }
            // A cancel during expansion wins over any result expand produced.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);

            } else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was loaded, before the expanded one
                // replaces it in the static slot.
                AudioService.onPlaylistExpanded(loadedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the stored playlist means a later SAVE writes the expanded
                    // version.
                    Audio472455_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding) {
                    // The save writes to the same filename. Its status, SAVED or ERROR_SAVING,
                    // replaces EXPANDED.
                    savePlaylist(expandedPlaylist, playlistFilename);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            Playlist loadedPlaylist = Audio472455_PlaylistManager.getLoadedPlaylist();

            //
            // GET PARAMETERS FROM INTENT
            //
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever the static slot holds; a null slot ends in ERROR_SAVING.
            savePlaylist(loadedPlaylist, playlistFilename);

        }

    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can reach work that is
     * already running instead of waiting behind it. The loader is flagged by setting its state,
     * the expander through cancel(), and then the service asks to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to super so that it is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is flagged only when the status is not SAVING, which leaves a save in
        // progress running; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The field is updated, then commit writes the preferences synchronously, so readStatus in
     * other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, so the status name carried here is the reason for the error.
     * The filename and id are added only when they are not null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The shared prefix of action names, which add "action.", and broadcast names, which add
     * "broadcast."; extras use a different prefix.
     */
    public static String getActionPrefix() {
        return PACKAGE_BASE + ".Audio472455" + ".PlaylistManager.";
    }

}
