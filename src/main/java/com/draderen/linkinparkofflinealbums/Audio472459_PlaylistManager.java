/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Each job records its progress as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, so the static status
 * helpers can answer from any context. A successful load or expand stores the resulting Playlist
 * in the static currentPlaylist. A later expand or save reads it from there, so a load must come
 * before either. Cancel intents are acted on in onStartCommand on the main thread, which marks the
 * running loader or expander as cancelled.
 */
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

public class Audio472459_PlaylistManager extends IntentService
{

    /**
     * Action and broadcast names share this prefix, and PREFS_NAME is derived from it, so changing
     * it also moves where the persisted status is stored.
     */
    private static final String ACTION_PREFIX = "com.example.linkinparkofflinealbums.Audio472459.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.example.linkinparkofflinealbums.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * ACTION_CANCEL takes effect in onStartCommand; onHandleIntent receives it too but does
     * nothing with it.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * ERROR broadcasts carry the status name and, when known, the filename or playlist id; LOADED
     * carries the filename and id, EXPANDED only the id, SAVED only the filename.
     */
    public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Sets the maximum accepted playlist age for a load; 0 or less turns off the age check, and a
     * missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * These are resource ids of the four string arrays that an expand merges into the current
     * playlist; each defaults to 0 when absent, so expand callers must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The prefix without its trailing dot names the SharedPreferences file that setStatus writes
     * and readStatus reads.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * Computed in int arithmetic: 24*60*60*1000 = 86,400,000, far below Integer.MAX_VALUE, so it
     * does not overflow before widening to long.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Set in onCreate; every result broadcast goes through it and stays within this app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last status passed to setStatus; the static helpers read the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only onStartCommand sets this, and only to true, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    // Static helpers

    /**
     * Creates the ACTION_LOAD intent
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        // The explicit component makes this intent start this service; onHandleIntent then
        // dispatches on the action string.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Forcing the playlist to be loaded and ignoring its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Gets the status value from private PlaylistManager preferences
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
    {
        // UNKNOWN is returned when nothing has been persisted yet, for example before the first
        // job runs.
        PlaylistStatus res = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(null != prefs)
        {
            if(prefs.contains(PREF_STATUS))
            {
                // Only setStatus writes this key, and it stores newStatus.name(), so valueOf maps
                // the text back to the same constant.
                res = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return res;
    }

    // Current playlist
    private static Playlist currentPlaylist = null;
    /**
     * Static, so the playlist outlives this IntentService, which stops itself once its queue is
     * empty; a later expand or save reads it from here.
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) { currentPlaylist = newCurrentPlaylist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Determines if expanding a playlist is in progress
     */
    static boolean isExpanding(ContextWrapper ctxWrapper)
    {
        // Reads the persisted status, so the answer reflects the last job state even when no
        // service instance is running.
        return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if loading or expanding a playlist is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus s = readStatus(ctxWrapper);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    /**
     * Determines if saving or expanding a playlist is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus s = readStatus(ctxWrapper);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    // Service

    /**
     * Creates an IntentService
     */
    public Audio472459_PlaylistManager()
    {
        // The name labels the worker thread on which onHandleIntent runs.
        super("Audio472459_PlaylistManager");
    }

    /**
     * Getting the broadcast manager
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left alone, so an ongoing save is not cancelled;
        // otherwise a loader that is still loading or saving is marked cancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if(null != loader && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expander that is pending or running is cancelled whatever the status.
        if(null != expander && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs the expand, load or save tasks
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService hands intents to this method one at a time on its worker thread, so loads,
        // expands and saves never overlap within one instance.
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // Loading the playlist specified by filename

                setStatus(PlaylistStatus.LOADING);

                // The extras are read after LOADING is persisted, so observers see LOADING even
                // for a request that then fails on an empty filename.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the playlist may be at most one day old; createLoadIntent
                // passes 0, which skips the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                if(filename != null && !"".equals(filename))
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any cancellation source takes priority over the load result, so a cancelled
                    // load reports CANCELLED_LOADING as an error even if a playlist was read.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null result covers stale, not-found, I/O error and a failed load, and
                        // the status extra tells them apart; a failed load that was not cancelled
                        // still carries LOADING, because loadPlaylist sets no status for it.
                        if(loadedPlaylist == null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else if(loadedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Setting the currentPlaylist field
                            setCurrentPlaylist(loadedPlaylist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get only the id and fetch the playlist itself through
                            // getCurrentPlaylist.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    // A null or empty filename ends the load with ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                // Expanding the current playlist using the given resource ids

                setStatus(PlaylistStatus.EXPANDING);

                boolean saveAfterExpanding = false;

                // Expanding works on whatever the last load or expand stored; when there is none,
                // it ends with ERROR_EXPANDING and an error broadcast without an id.
                Playlist oldPlaylist = getCurrentPlaylist();
                Playlist newPlaylist = null;
                String filename = "";
                String playlistId = null;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                if(oldPlaylist != null)
                {
                    playlistId = oldPlaylist.id;

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes the empty-string check; savePlaylist then
                    // reports ERROR_SAVING for it.
                    saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point stops the expand before any resources
                    // are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else
                    {
                        if(oldPlaylist != null)
                        {
                            Resources res = getResources();
                            if(null != res)
                            {
                                // The expander is stored in the field before it runs, so a
                                // concurrent cancel from onStartCommand or onDestroy can reach it.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                                if(null != expander)
                                {
                                    // The four arrays go to expand in this order, and it builds
                                    // the new playlist under the old playlist's id and name.
                                    String[] audioFilenames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Metadata the constructor does not take is copied from the
                                    // old playlist, so it survives the rebuild.
                                    expander.description = oldPlaylist.description;
                                    expander.genre = oldPlaylist.genre;
                                    expander.author = oldPlaylist.author;
                                    expander.comment = oldPlaylist.comment;

                                    newPlaylist = expander.expand(audioFilenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives while expand runs is detected here and reported with
                    // the old playlist's id.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if(newPlaylist != null)
                        {
                            // EXPANDED is persisted before the broadcast, so receivers that query
                            // the status see the finished state.
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is notified with the old playlist, before
                            // currentPlaylist is replaced below.
                            AudioService.onPlaylistExpanded(oldPlaylist);

                            if(newPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Setting the currentPlaylist field
                                setCurrentPlaylist(newPlaylist);

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the EXPANDED broadcast and moves the status on
                            // to SAVING, then to SAVED or ERROR_SAVING.
                            if(saveAfterExpanding)
                            {
                                savePlaylist(newPlaylist, filename);
                            }

                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }

                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saving the loaded and expanded playlist

                setStatus(PlaylistStatus.SAVING);

                // Saves the current playlist as it stands; if none is stored, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }

        }

    }

    /**
     * Setting the cancelled flag
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread,
        // which is how a cancel can interrupt the running job; the cancel intent still goes to
        // super and is queued, and onHandleIntent ignores it there.
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if(null != loader)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(null != expander)
                {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancellation checks.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Private methods

    /**
     * Loads a playlist from a file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist loadedPlaylist = null;

        // The new loader replaces the field before loading starts, so a cancel from the main
        // thread targets this load.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // now is taken before the load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Giving up if loading was cancelled or failed
                if(loader.isCancelled() || loader.isFailed())
                {
                    // Returns null without setting a status; onHandleIntent then chooses between
                    // CANCELLED_LOADING and NOT_LOADED.
                    return loadedPlaylist;
                }

                // Example: with a maximum of 86,400,000 and a timestamp two days before now, age
                // is 172,800,000, which is too large, so the result is STALE; a timestamp after
                // now makes age negative and is also STALE; a maximum of 0 accepts any age.
                long age = now - loader.timestamp;
                if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    loadedPlaylist = null;
                }
                else
                {
                    loadedPlaylist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // Only fresh playlists reach AudioService; a stale file's playlist is never
                    // read from the loader.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
            catch (FileNotFoundException ex)
            {
                // FileNotFoundException is caught before IOException because it is a subclass of
                // it; it maps to NOT_FOUND rather than ERROR_LOADING.
                loadedPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                loadedPlaylist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Exports the playlist to a file
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A missing playlist or filename fails before any loader is created.
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // The status is set again here because the expand path calls this method directly,
            // without going through ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);

            // The field is replaced so that a cancel intent, and onDestroy outside the SAVING
            // state, act on this save's loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if(null != loader)
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED is persisted before the broadcast, so a receiver that checks the
                    // status sees it.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

        }
    }

    /**
     * Updates the Status of the PlaylistManager and persists it to SharedPreferences
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field copy feeds the broadcasts; the persisted copy feeds readStatus and the static
        // helpers.
        status = newStatus;

        SharedPreferences aPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(null != aPrefs)
        {
            SharedPreferences.Editor aEditor = aPrefs.edit();
            if (null != aEditor)
            {
                aEditor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before any broadcast that follows.
                aEditor.commit();
            }
        }
    }

    /**
     * Broadcasts the execution status and parameter values
     */
    private void broadcastError(String filename, String playlistId)
    {
        // The status extra is the field's current value, so callers must call setStatus first.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are optional; null values are left out of the intent rather
        // than added as null extras.
        if(null != filename)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(null != playlistId)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);

    }

}
