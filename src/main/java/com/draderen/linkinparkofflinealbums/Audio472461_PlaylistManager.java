package com.draderen.linkinparkofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Responsible for loading, expanding, and saving playlists.
 *
 * IntentService - runs in a separate thread wrt to UI
 */

public class Audio472461_PlaylistManager extends IntentService {

    /**
     * Receivers must filter on these exact action strings. The EXTRA_ keys use their own prefix
     * and do not depend on ACTION_PREFIX.
     */
    static final String ACTION_PREFIX = "com.example.linkinparkofflinealbums.Audio472461.PlaylistManager.";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.linkinparkofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.example.linkinparkofflinealbums.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.example.linkinparkofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.linkinparkofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.example.linkinparkofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.linkinparkofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.example.linkinparkofflinealbums.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.example.linkinparkofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.linkinparkofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String PREFS_PLAYLIST_MANAGER = "com.example.linkinparkofflinealbums.Audio472461.PlaylistManager";

    static final String PREFS_STATUS = "STATUS";

    // Default max age in milliseconds (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Currently loaded playlist
    private static Playlist currentPlaylist;

    /**
     * The fields below are written by onStartCommand and onDestroy on the main thread and read by
     * onHandleIntent on the worker thread.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;



    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    /*
     * Creates an intent for pre-loading the playlist in the background.
     * Parms:
     *      context - caller's context
     *      filename - name/path of file from which the playlist should be loaded.
     * Returns:
     *      new intent
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context,  Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // No max age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*
     * Loads playlist from file whose name/path is filename.
     * Called by onHandleIntent() to handle an ACTION_LOAD intent.
     * Sets playlistLoader to be used in loading the playlist.
     * If result is stale (too old), returns null.
     * Updates status
     * Parms:
     *     filename - name/path where playlist should be loaded
     *     maxAgeMilliSecs - max number of milliseconds the playlist can be 'old'
     * Returns:
     *      new Playlist object, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The loader is kept in a field so that onStartCommand and onDestroy can cancel it from
        // the main thread while this worker thread is loading.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
            try{
                long timeStamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // This returns null without changing status, so the status stays as the caller
                // last set it (LOADING for ACTION_LOAD).
                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                    return playlist;
                long age = timeStamp - playlistLoader.timestamp;
                // A maxAgeMilliSecs of 0 or less turns the age check off. A negative age means the
                // save time is later than now, and it is treated as stale. For example, with the
                // one-day default, a playlist saved 90,000,000 ms ago is older than 86,400,000 and
                // is rejected.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)){
                    // Expired
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified here, before onHandleIntent checks for cancellation, so
                // it can receive a playlist that is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }catch (FileNotFoundException fofe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /*
     * Returns the status last set in one of the threads.
     * Parms:
     *     contextWrapper - the caller's context
     *  Returns:
     *      last saved status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(sharedPref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    // Sets the current playlist to be used.
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /*
     * Save playlist to file filename.
     * Called by onHandleIntent() to handle an ACTION_SAVE or ACTION_EXPAND intent.
     * Parms:
     *      playlist - playlist to be saved
     *      filename - name/path where playlist should be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                //  Broadcast saved playlist
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra (EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /*
     * Save the status so the caller can check it on return.
     * Called on every state change.
     * Parms:
     *     status - the state which should be saved
     */
    private void setStatus(PlaylistStatus status){
        // Status is also written to shared preferences because the static is* helpers read it from
        // the caller's context, not from this instance. commit() writes synchronously, so a reader
        // sees the new value once this returns.
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (sharedPref != null){
            SharedPreferences.Editor spEditor = sharedPref.edit();
            if (spEditor != null) {
                spEditor.putString(PREFS_STATUS, status.name());
                spEditor.commit();
            }
        }
    }

    // Broadcasts error with optional filename and playlist ID info.
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra holds the current status field, so callers must call setStatus before
        // broadcastError.
        intent.putExtra (EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra (EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra (EXTRA_PLAYLIST_ID, playlistID);

        broadcaster.sendBroadcast(intent);
    }

    // Returns the current playlist.
    static  Playlist getCurrentPlaylist(){
        return  currentPlaylist;
    }

    // Returns true if the playlist is being expanded, else returns false.
    // Parms:
    //     contextWrapper - the caller's context
    // Returns:
    //      true if expanding, else false
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Returns true if the playlist is being loaded or expanded, else false.
    // Parms:
    //     contextWrapper - the caller's context
    // Returns:
    //      true if loading or expanding, else false
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING);
    }

    // Returns true if the playlist is being saved or expanded, else false.
    // Parms:
    //     cw - the caller's context
    // Returns:
    //      true if saving or expanding, else false
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Cancels any loading or expanding still in progress.
     */
    @Override
    public void onDestroy() {
        // An active save is not cancelled when status is SAVING, so a partly written playlist file
        // is not abandoned on destroy.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            // Cancel loading
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())){
            // Cancel expanding
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)){
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Cancellation takes precedence even when a playlist was loaded, and the loaded
                // playlist is then not made current.
                if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())){

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null){
                    if (playlist != null){
                        //  Broadcast playlist loaded
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so that receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        msg.putExtra (EXTRA_FILENAME, filename);
                        msg.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(msg);
                    }
                }else{
                    //  Broadcast playlist not loaded
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING if the loader failed or was cancelled.
                    msg.putExtra (EXTRA_STATUS, status.name());
                    msg.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(msg);
                }
            } else if (ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);

                Playlist existingPlaylist = getCurrentPlaylist();
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playListID = existingPlaylist.id;

                Playlist expandedPlaylist = null;
                // A missing resource ID extra defaults to 0, and getStringArray throws
                // Resources.NotFoundException for that ID.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A missing filename is null, so the extra is
                // still read, and savePlaylist then rejects the null name with ERROR_SAVING.
                final boolean saveWhenExpanded = !"".equals(filename)? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                } else {
                    Resources resources  = getResources();
                    if (resources != null){
                        playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                        if (playlistExpander != null){
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            // Selection, position, sort order and repeat mode are copied so that
                            // playback state carries over into the expanded playlist.
                            playlistExpander.selectedTrack = existingPlaylist.selectedTrack;
                            playlistExpander.position = existingPlaylist.position;
                            playlistExpander.sortOrder = existingPlaylist.sortOrder;
                            playlistExpander.repeatMode = existingPlaylist.repeatMode;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander can be cancelled during expand or build by onStartCommand or
                // onDestroy. This is checked before the result is used.
                if (playlistExpander != null &&  playlistExpander.isCancelled()){
                    // Expansion was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playListID);
                    return;
                }

                if (expandedPlaylist != null){

                    // Update status
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the service
                    AudioService.onPlaylistExpanded(existingPlaylist);

                    if (expandedPlaylist != null){
                        //  Broadcast playlist expanded
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the broadcast, and before
                        // any save, so receivers and savePlaylist see the same object.
                        currentPlaylist = expandedPlaylist;
                        msg.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(msg);
                    }

                    // Save playlist, if requested
                    if (saveWhenExpanded){
                        savePlaylist(expandedPlaylist, filename);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playListID);
                }

            } else if (ACTION_SAVE.equals(action)){
                // SAVING is set before the filename is read so isSavingOrExpanding reports the
                // save at once. savePlaylist sets SAVING again only when it has something to
                // write.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }



    /**
     * ACTION_CANCEL is handled here on the main thread because onHandleIntent runs queued intents
     * one at a time, so a cancel placed in the queue would only run after the work it is meant to
     * stop. The intent is still passed to super, which queues it, and onHandleIntent then ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This flag is never cleared in this class, so any load or expand that this
                // instance handles afterwards is reported as cancelled.
                cancelRequested = true;
                if (playlistLoader != null) {
                    // Cancel loading
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    // Cancel expanding
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
