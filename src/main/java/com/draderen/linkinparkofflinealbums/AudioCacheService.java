/*
 * Tracks which remote audio URIs have been downloaded into local files. It keeps one in-memory map
 * per cache file and hands the loading, saving and updating of those maps to separate services
 * that it starts by intent. Results come back as local broadcasts to inner receivers registered in
 * onCreate. Those receivers update the current map and the download bookkeeping, then re-announce
 * events under this service's own action names. Maps are also kept in a static registry keyed by
 * filename; a map is registered there before a saver or loader runs and is looked up again when
 * that service reports back. A foreground notification stays up while activeDownloads is above
 * zero. When the count returns to zero, the current map is saved if a status change was recorded
 * after the last completed save.
 */
package com.draderen.linkinparkofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, whose requests arrive as actions in onStartCommand, and as a
 * bound one, whose callers use the public methods directly. All broadcast receivers are inner
 * classes registered with LocalBroadcastManager, which delivers on the main thread, so they share
 * the instance fields below with those methods.
 */
public class AudioCacheService extends Service
        implements AudioCacheListener
{
    /* INTENT ACTIONS */

    static final String START_ACTION = "com.draderen.linkinparkofflinealbums.AudioCache.action.START";
    /**
     * onStartCommand compares the incoming action with equals against each of these. START_ACTION
     * only returns START_NOT_STICKY and does nothing else.
     */
    static final String SAVE_CACHE_ACTION = "com.draderen.linkinparkofflinealbums.AudioCache.action.SAVE_CACHE";
    static final String LOAD_CACHE_ACTION = "com.draderen.linkinparkofflinealbums.AudioCache.action.LOAD_CACHE";
    static final String SET_ITEM_ACTION = "com.draderen.linkinparkofflinealbums.AudioCache.action.SET_ITEM";
    static final String DOWNLOAD_ACTION = "com.draderen.linkinparkofflinealbums.AudioCache.action.DOWNLOAD";
    static final String DELETE_ACTION = "com.draderen.linkinparkofflinealbums.AudioCache.action.DELETE";

    /* INTENT BROADCAST ACTIONS */

    static final String DOWNLOADED_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCache.broadcast.DOWNLOADED";
    /**
     * Every broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process whose filters include that category receive it.
     */
    static final String ALREADY_IN_CACHE_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String DOWNLOADING_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCache.broadcast.DOWNLOADING";
    static final String DELETED_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCache.broadcast.DELETED";
    static final String STATUS_CHANGE_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCache.broadcast.STATUS_CHANGE";
    static final String SAVED_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCache.broadcast.SAVED";
    static final String CANCELLED_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCache.broadcast.CANCELLED";
    static final String LOADED_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCache.broadcast.LOADED";
    static final String ERROR_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCache.broadcast.ERROR";

    /* INTENT BROADCAST EXTRA VALUES */

    static final String STATUS_EXTRA = "com.draderen.linkinparkofflinealbums.extra.STATUS";
    /**
     * FILE_EXTRA holds the URI in STATUS_CHANGE broadcasts, but in ERROR broadcasts it holds the
     * message, or the downloader's detail text, while ERROR_MESSAGE_EXTRA holds the details.
     */
    static final String ERROR_MESSAGE_EXTRA = "com.draderen.linkinparkofflinealbums.extra.ERROR_MESSAGE";
    static final String FILE_EXTRA = "com.draderen.linkinparkofflinealbums.extra.FILE";
    static final String FROM_URI_EXTRA = "com.draderen.linkinparkofflinealbums.extra.FROM_URI";
    static final String TO_PATH_EXTRA = "com.draderen.linkinparkofflinealbums.extra.TO_PATH";
    static final String FILENAME_EXTRA = "com.draderen.linkinparkofflinealbums.extra.FILENAME";

    /* INTENT EXTRA VALUES */

    private static final String ONLY_IF_CHANGED_EXTRA = "com.draderen.linkinparkofflinealbums.extra.ONLY_IF_CHANGED";
    /**
     * MERGE_AND_DELETE is set by requestLoad and read back from the loader's broadcasts to tell a
     * merge-load apart from an ordinary load of the current file.
     */
    private static final String AUTOPLAY_EXTRA = "com.draderen.linkinparkofflinealbums.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT_EXTRA = "com.draderen.linkinparkofflinealbums.extra.AUTOPLAY_INTENT";
    private static final String MERGE_AND_DELETE_EXTRA = "com.draderen.linkinparkofflinealbums.extra.MERGE_AND_DELETE";

    /**
     * download() always sends false for this extra to the downloader. The overwrite argument only
     * decides whether the already-cached check is skipped.
     */
    private static final String OVERWRITE_EXTRA = "com.draderen.linkinparkofflinealbums.extra.OVERWRITE";

    /* MISC */

    private static final String SHARED_PREFS = "AudioCacheService";
    /**
     * Preference keys are this prefix plus the filename, so "a.cache" becomes "notfound_a.cache".
     * When the stored value is true, requestLoad drops any request for that name.
     */
    private static final String NOTFOUND_PF = "notfound_";
    /**
     * Used both for the channel created in onCreate on API 26 and later and for the notification
     * builder.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /* CACHE MAP */

    private static Map<String, AudioCacheMap> caches;
    /**
     * URIs whose downloads were started by download() or reported as DOWNLOADING. The set is
     * created on the first add and set back to null whenever a removal leaves it empty, so null
     * means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * The registry is static, so it outlives any one service instance. It is created on first use,
     * and a null or empty filename is ignored. A null map removes the entry instead of storing it,
     * since ConcurrentHashMap rejects null values.
     */
    static void putCache( String filename, AudioCacheMap cache )
    {
        if ( filename != null && filename.length() > 0 )
        {
            if ( caches == null )
            {
                caches = new ConcurrentHashMap<>();
            }
            if ( caches != null )
            {
                if ( cache != null )
                {
                    caches.put( filename, cache );
                }
                else
                {
                    caches.remove( filename );
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * exists under that name.
     */
    public static AudioCacheMap getCache( String filename )
    {
        if ( filename != null && filename.length() > 0 && caches != null )
        {
            return caches.get( filename );
        }

        return null;
    }

    /* BROADCAST */

    LocalBroadcastManager broadcastManager;

    /* TIMESTAMPS */

    private long lastSaveTime, lastChangeTime;

    /**
     * currentFile names the cache file whose map is held in `cache`; it stays empty until the
     * first switch. When nextFile is non-empty, it is loaded once a save ends, and it is cleared
     * whenever that name is loaded.
     */
    private String currentFile = "", nextFile = "";

    /* CACHE */

    private AudioCacheListener.StatusListener listener;
    /**
     * Attached to every map that becomes current. A successful delete becomes a DELETED broadcast.
     * A failed one becomes an ERROR broadcast carrying the URI and a message that names the path.
     */
    private AudioCacheMap.ItemDeleteListener cacheListener = ( fromUri, toPath, deleted ) ->
    {
        if ( deleted )
        {
            broadcastDeleted( fromUri, toPath );
        }
        else
        {
            broadcastError( fromUri, getString( R.string.unable_to_delete_file, toPath ) );
        }
    };

    /**
     * cacheListener is declared above this field, so it is already set when this initializer runs.
     * statusListener is declared below and is still null at this point, which is why onCreate
     * attaches it afterwards.
     */
    AudioCacheMap cache = new AudioCacheMap( cacheListener );

    /**
     * These three setters forward to the current map and do nothing once onDestroy has set `cache`
     * to null.
     */
    public final void setProgress( String fromUri, int progressInPercent )
    {
        if ( cache != null )
        {
            cache.setProgress( fromUri, progressInPercent );
        }
    }

    public final void setStatus( String fromUri, CacheItem.Status status )
    {
        if ( cache != null )
        {
            cache.setStatus( fromUri, status );
        }
    }

    public final void setCached( String fromUri, boolean available )
    {
        if ( cache != null )
        {
            cache.setCached( fromUri, available );
        }
    }

    /**
     * Installed as the status listener of the current map, so every status change on an item
     * passes through here.
     */
    private AudioCacheListener.StatusListener statusListener = ( fromUri, status ) ->
    {
        // Stamping the change time makes hasChanges true until a later SAVED result moves
        // lastSaveTime past it. saveCache relies on that test.
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction( STATUS_CHANGE_BROADCAST );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The enum constant name is sent as a string, so receivers turn it back with
        // CacheItem.Status.valueOf.
        intent.putExtra( STATUS_EXTRA, status.name() );
        intent.putExtra( FILE_EXTRA, fromUri );
        broadcastManager.sendBroadcast( intent );

        if ( listener != null )
        {
            listener.onStatusChanged( fromUri, status );
        }
    };

    /**
     * Returns CacheItem.empty() rather than null once the service has been destroyed.
     */
    public final CacheItem getItem( String fromUri )
    {
        if ( cache != null )
        {
            return cache.getItem( fromUri );
        }
        else
        {
            return CacheItem.empty();
        }
    }

    /* CHANGE CURRENT FILE*/

    public final void switchCurrent( String filename )
    {
        // A null filename throws here, and an empty one is ignored.
        if ( filename.length() > 0 )
        {
            if ( cache != null )
            {
                // Switching to the file that is already current does nothing, so no save or load
                // is started.
                if ( filename.equals( currentFile ) )
                {
                    return;
                }

                // On the first switch there is no earlier file to save. Passing true makes
                // switchTo keep the map collected so far and register it under the new name,
                // instead of dropping it.
                if ( currentFile == null || currentFile.length() <= 0 )
                {
                    switchTo( filename, true );
                    return;
                }

                // Before leaving a file, its map is registered under the old name and a save is
                // started. For example, with current "a" and a switch to "b", map A is stored as
                // "a", a saver for "a" starts, and switchTo("b", false) then either reuses a
                // registered "b" map or creates an empty one and loads "b".
                putCache( currentFile, cache );
                saveFile( currentFile );
            }

            // Also reached when `cache` is null. switchTo then builds a fresh map for the new
            // file.
            switchTo( filename, false );
        }
    }

    /**
     * Listeners are reattached on every switch, because a map taken from the registry may have
     * been built elsewhere without them.
     */
    private void switchTo( final String filename, final boolean loadExisting )
    {
        // A map already in the registry is reused. Otherwise a fresh empty map, or on the first
        // switch the map collected so far, becomes current at once and a load is started. The
        // LOADED handler then calls this method again with loadExisting true.
        AudioCacheMap newCache = getCache( filename );

        if ( newCache == null )
        {
            // With loadExisting true and a map present, the current map itself is kept and
            // registered under the new name while the load runs.
            if ( !loadExisting || cache == null )
            {
                cache = new AudioCacheMap( cacheListener );
            }
            cache.statusListener = statusListener;
            putCache( filename, cache );
            loadFile( filename );
        }
        else
        {
            newCache.cacheListener = cacheListener;
            newCache.statusListener = statusListener;
            // If the registry still holds the same map that was registered before the load,
            // nothing is merged. If another map has replaced it, that map's merge is given the map
            // that was current during the load, and the replacement becomes current.
            if ( loadExisting && cache != null && newCache != cache )
            {
                newCache.merge( cache );
            }
            cache = newCache;
        }
        // currentFile changes only after the map has been chosen. The receivers compare incoming
        // names against it to decide which events belong to the current map.
        currentFile = filename;
    }

    /* LOADING */

    private String loadingFile;

    /**
     * loadingFile prevents a second loader start for a file whose load is still outstanding. The
     * LOADED, CANCELLED, FILE_NOT_FOUND and ERROR handlers reset it to empty, as do onCreate and
     * onDestroy.
     */
    final void loadFile( String filename )
    {
        if ( filename != null && filename.length() > 0 && !filename.equals( loadingFile ) )
        {
            Intent intent = new Intent( this, AudioCacheLoader.class );
            intent.putExtra( FILENAME_EXTRA, filename );
            loadingFile = filename;
            startService( intent );
            // A queued nextFile with this same name is cleared so that it is not loaded again
            // after the next save finishes.
            if ( filename.equals( nextFile ) )
            {
                nextFile = "";
            }
        }
    }

    /**
     * Starts a merge-load of another file, whose items are later folded into the current map by
     * the LOADED handler. These loads do not use loadingFile, so several can be in flight. A null
     * filename throws.
     */
    public final void requestLoad( String filename )
    {
        if ( filename.length() > 0 )
        {
            boolean notFound = false;

            if ( filename.length() > 0 )
            {
                SharedPreferences prefs = getSharedPreferences( SHARED_PREFS, Context.MODE_PRIVATE );

                if ( prefs != null )
                {
                    // The flag is written by markNotFound after a merge-load has been applied, or
                    // when a merge-load reports FILE_NOT_FOUND.
                    notFound = prefs.getBoolean( NOTFOUND_PF + filename, false );
                }
            }

            if ( !notFound )
            {
                // Loading the current file in merge mode would merge a map into itself, so such a
                // request is skipped.
                if ( !filename.equals( currentFile ) )
                {
                    Intent intent = new Intent( this, AudioCacheLoader.class );
                    intent.putExtra( FILENAME_EXTRA, filename );
                    intent.putExtra( MERGE_AND_DELETE_EXTRA, true );
                    startService( intent );
                }
            }
        }
    }

    /**
     * Sent after a loaded map has been applied, whether it was an ordinary load or a merge-load.
     */
    final void broadcastLoaded( String filename )
    {
        Intent intent = new Intent();
        intent.setAction( LOADED_BROADCAST );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( FILENAME_EXTRA, filename );
        broadcastManager.sendBroadcast( intent );
    }

    /* SAVING */

    private String savingFile;

    /**
     * The saved map is always the current one, whatever filename is given. A SAVE_CACHE request
     * that names another file therefore writes the current items under that name.
     */
    private void saveFile( String filename )
    {
        startSaver( filename, cache );
    }

    /**
     * The map is registered under the filename just before the saver starts, so it stays reachable
     * by name through getCache. While a save of the same name is outstanding, a second request is
     * dropped rather than queued; savingFile is cleared by the saver receiver.
     */
    private void startSaver( String filename, AudioCacheMap saveCache )
    {
        if ( filename != null && filename.length() > 0 )
        {
            if ( saveCache != null )
            {
                if ( !filename.equals( savingFile ) )
                {
                    Intent intent = new Intent( this, AudioCacheSaver.class );
                    putCache( filename, saveCache );

                    intent.putExtra( FILENAME_EXTRA, filename );
                    savingFile = filename;
                    // ContextCompat uses startForegroundService on API 26 and later and plain
                    // startService below that.
                    ContextCompat.startForegroundService( this, intent );
                }
            }
        }
    }

    /**
     * Used for cancelled loads and cancelled saves alike; the filename tells them apart.
     */
    final void broadcastCancelled( String filename )
    {
        Intent intent = new Intent();
        intent.setAction( CANCELLED_BROADCAST );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( FILENAME_EXTRA, filename );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * Saves only when a status change came after the last completed save. For example, with
     * lastChangeTime 1000 and lastSaveTime 900 a save starts; with both at 1000 nothing happens.
     * An empty currentFile is ignored by startSaver.
     */
    private void saveCache()
    {
        if ( hasChanges() )
        {
            startSaver( currentFile, cache );
        }
    }

    /**
     * Sends an ERROR broadcast with an empty FILE_EXTRA and no message extra.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction( ERROR_BROADCAST );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( FILE_EXTRA, "" );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * The message goes into FILE_EXTRA and the details into ERROR_MESSAGE_EXTRA. The delete paths
     * pass the URI as the message.
     */
    final void broadcastError( String message, String details )
    {
        Intent intent = new Intent();
        intent.setAction( ERROR_BROADCAST );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( ERROR_MESSAGE_EXTRA, details );
        intent.putExtra( FILE_EXTRA, message );
        broadcastManager.sendBroadcast( intent );
    }

    final void broadcastDeleted( String fromUri, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction( DELETED_BROADCAST );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( FROM_URI_EXTRA, fromUri );
        intent.putExtra( TO_PATH_EXTRA, toPath );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * Returns false once onDestroy has cleared the map.
     */
    public final boolean isAvailable( String fromUri )
    {
        if ( cache != null )
        {
            return cache.isCached( fromUri );
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns false when there is no map; otherwise the map's isLoaded answers.
     */
    public final boolean isLoaded( String filename )
    {
        if ( cache != null )
        {
            return cache.isLoaded( filename );
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public final String getPath( String fromUri )
    {
        if ( cache != null )
        {
            return cache.getPath( fromUri );
        }
        else
        {
            return "";
        }
    }

    /**
     * Static, so it only needs a Context; the loader receiver passes the outer service.
     */
    private static void markNotFound( Context context, String filename )
    {
        if ( filename != null && filename.length() > 0 )
        {
            SharedPreferences prefs = context.getSharedPreferences( SHARED_PREFS, Context.MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putBoolean( NOTFOUND_PF + filename, true );
                    // apply writes to disk in the background, but the in-memory preferences change
                    // at once, so the next getBoolean in requestLoad already sees true.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Both timestamps start at 0, so this is false until the first status change has been
     * recorded.
     */
    private boolean hasChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /* DOWNLOADING */

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused. Each caller overwrites the content text, and the progress bar in the
     * PROGRESS handler, on the same builder. setOnlyAlertOnce keeps repeated progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if ( notificationBuilder == null )
        {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), NOTIFICATION_CHANNEL_ID )
                    .setContentTitle( getString( R.string.status_downloading ) )
                    .setCategory( NotificationCompat.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" ).setOnlyAlertOnce( true )
                    .setOngoing( true ).setShowWhen( false );
        }
        return notificationBuilder;
    }

    /**
     * Set in onCreate and used to post progress updates under the same id as the foreground
     * notification, so each update replaces it in place.
     */
    private NotificationManager notificationManager;
    /**
     * Raised by one for each download started in download(). It is lowered by a DOWNLOADED,
     * CANCELLED or ERROR event that counts as active, and by updater results for pending URIs. It
     * is clamped at zero. With two downloads it goes 2 to 1, which keeps the notification, then 1
     * to 0, which saves the cache and stops foreground.
     */
    private int activeDownloads;

    /**
     * Null-safe: false while the set does not exist or when the URI is null.
     */
    final boolean isPending( String fromUri )
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains( fromUri );
    }

    /**
     * Adding a URI that is already in the set changes nothing, so the DOWNLOADING handler can add
     * again after download() without duplicating it.
     */
    private void addPending( String fromUri )
    {
        if ( pendingDownloads == null )
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add( fromUri );
    }

    /**
     * Each receiver field is set only in onCreate, while null, and cleared in onDestroy after it
     * is unregistered.
     */
    private FileDownloaderReceiver downloaderReceiver;

    final void broadcastDownloaded( String fromUri, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction( DOWNLOADED_BROADCAST );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( FROM_URI_EXTRA, fromUri );
        intent.putExtra( TO_PATH_EXTRA, toPath );
        broadcastManager.sendBroadcast( intent );
    }

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /* BINDER */

    @Override
    public IBinder onBind( final Intent intent )
    {
        // Each bind returns a new ServiceBinder wrapping this instance, through which clients
        // reach the public methods.
        return new ServiceBinder<>( this );
    }

    @Override
    public boolean onUnbind( final Intent intent )
    {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    /* LIFECYCLE */

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set before anything else, because statusListener and every broadcast helper send through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        notificationManager = ( NotificationManager ) getSystemService( NOTIFICATION_SERVICE );

        // Notification channels exist only from API 26. On older versions the builder's channel id
        // has no effect.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationChannel notificationChannel = new NotificationChannel( NOTIFICATION_CHANNEL_ID,
                    getString( R.string.audio_manager_notification_channel ),
                    NotificationManager.IMPORTANCE_LOW );
            // IMPORTANCE_LOW with lights, vibration and badge turned off keeps download progress
            // silent. VISIBILITY_SECRET hides it on the lock screen.
            notificationChannel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            notificationChannel.setShowBadge( false );
            notificationChannel.enableLights( false );
            notificationChannel.enableVibration( false );
            notificationManager.createNotificationChannel( notificationChannel );
        }

        // EMPTY is compared by identity. A map that is absent, or that is the shared empty
        // instance, is replaced so that items can be stored in it.
        if ( cache == null || cache == AudioCacheMap.EMPTY )
        {
            cache = new AudioCacheMap( cacheListener );
        }
        // Attached here because the field initializer ran before statusListener was assigned.
        cache.statusListener = statusListener;

        // The null guards keep a receiver from being registered twice with the same manager.
        if ( downloaderReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.draderen.linkinparkofflinealbums.FileDownloader.broadcast.DOWNLOADED" );
            intentFilter.addAction( "com.draderen.linkinparkofflinealbums.FileDownloader.broadcast.DOWNLOADING" );
            intentFilter.addAction( "com.draderen.linkinparkofflinealbums.FileDownloader.broadcast.PROGRESS" );
            intentFilter.addAction( "com.draderen.linkinparkofflinealbums.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.draderen.linkinparkofflinealbums.FileDownloader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            downloaderReceiver = new FileDownloaderReceiver();

            if ( downloaderReceiver != null )
            {
                broadcastManager.registerReceiver( downloaderReceiver, intentFilter );
            }
        }

        if ( saverReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.draderen.linkinparkofflinealbums.AudioCacheSaver.broadcast.SAVED" );
            intentFilter.addAction( "com.draderen.linkinparkofflinealbums.AudioCacheSaver.broadcast.CANCELLED" );
            intentFilter.addAction( "com.draderen.linkinparkofflinealbums.AudioCacheSaver.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            saverReceiver = new AudioCacheSaverReceiver();

            if ( saverReceiver != null )
            {
                broadcastManager.registerReceiver( saverReceiver, intentFilter );
                // No save is tracked at start, so a SAVED, CANCELLED or ERROR result for any name
                // is ignored until startSaver records one.
                savingFile = "";
            }
        }

        if ( loaderReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.draderen.linkinparkofflinealbums.AudioCacheLoader.broadcast.LOADED" );
            intentFilter.addAction( "com.draderen.linkinparkofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            intentFilter.addAction( "com.draderen.linkinparkofflinealbums.AudioCacheLoader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.draderen.linkinparkofflinealbums.AudioCacheLoader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            loaderReceiver = new AudioCacheLoaderReceiver();

            if ( loaderReceiver != null )
            {
                broadcastManager.registerReceiver( loaderReceiver, intentFilter );
                // No load is tracked at start, so loadFile may start any file and loader results
                // are matched against later loads only.
                loadingFile = "";
            }
        }

        if ( updaterReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.draderen.linkinparkofflinealbums.AudioCacheUpdater.broadcast.SAVED" );
            intentFilter.addAction( "com.draderen.linkinparkofflinealbums.AudioCacheUpdater.broadcast.CANCELLED" );
            intentFilter.addAction( "com.draderen.linkinparkofflinealbums.AudioCacheUpdater.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if ( updaterReceiver != null )
            {
                broadcastManager.registerReceiver( updaterReceiver, intentFilter );
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no result changes the fields while they are being
        // torn down.
        if ( downloaderReceiver != null )
        {
            broadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }

        if ( saverReceiver != null )
        {
            broadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFile = "";
        }

        if ( loaderReceiver != null )
        {
            broadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFile = "";
        }

        if ( updaterReceiver != null )
        {
            broadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }

        // The save started here reports to no receiver, because all of them are gone. The map
        // stays reachable through the static registry, where startSaver put it.
        saveCache();

        if ( cache != null )
        {
            // The registry may keep this map after the service is gone, so its listeners are
            // detached to stop callbacks into a destroyed instance.
            cache.statusListener = null;
            cache.cacheListener = null;
        }
        // With no map, the public getters return their defaults and the setters do nothing.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved( Intent rootIntent )
    {
        super.onTaskRemoved( rootIntent );
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Every start intent must carry an action; a null action throws here. START_NOT_STICKY
        // means the system does not restart the service with a null intent after killing it.
        String action = intent.getAction();

        if ( action.equals( START_ACTION ) )
        {
            return START_NOT_STICKY;
        }
        else if ( action.equals( SAVE_CACHE_ACTION ) )
        {
            String filename = intent.getStringExtra( FILENAME_EXTRA );

            // A missing name falls back to currentFile. If both are empty, startSaver ignores the
            // request.
            if ( filename == null || filename.length() == 0 )
            {
                if ( currentFile != null && currentFile.length() > 0 )
                {
                    filename = currentFile;
                }
            }

            // Without ONLY_IF_CHANGED the save always starts. With it, a save starts only when
            // hasChanges is true.
            if ( !intent.getBooleanExtra( ONLY_IF_CHANGED_EXTRA, false ) || hasChanges() )
            {
                saveFile( filename );
            }
        }
        else if ( action.equals( LOAD_CACHE_ACTION ) )
        {
            String filename = intent.getStringExtra( FILENAME_EXTRA );

            if ( filename == null || filename.length() == 0 )
            {
                if ( currentFile != null && currentFile.length() > 0 )
                {
                    filename = currentFile;
                }
            }

            // The same fallback to currentFile applies here; an empty or null name is ignored by
            // loadFile.
            loadFile( filename );
        }
        else if ( action.equals( SET_ITEM_ACTION ) )
        {

        }
        else if ( action.equals( DOWNLOAD_ACTION ) )
        {
            // A missing PendingIntent extra comes back as null and is simply not forwarded to the
            // downloader.
            String fromUri = intent.getStringExtra( FROM_URI_EXTRA );
            boolean overwrite = intent.getBooleanExtra( OVERWRITE_EXTRA, false );
            boolean autoplay = intent.getBooleanExtra( AUTOPLAY_EXTRA, false );
            PendingIntent autoplayIntent = intent.getParcelableExtra( AUTOPLAY_INTENT_EXTRA );
            download( fromUri, overwrite, autoplay, autoplayIntent );
        }
        else if ( action.equals( DELETE_ACTION ) )
        {
            deleteFile( intent.getStringExtra( FROM_URI_EXTRA ) );
        }

        return START_NOT_STICKY;
    }

    /* PUBLIC SERVICE METHODS */

    public final boolean downloadFile( String fromUri )
    {
        // Plain download: no overwrite, no autoplay and no PendingIntent.
        return download( fromUri, false, false, null );
    }

    /**
     * A URI that is already pending returns true and starts nothing new. The foreground
     * notification is started and counted with the downloader. A cached entry whose file still
     * exists is reported as already in the cache. An entry whose file is missing falls through and
     * is downloaded again. Returns false when offline or when the URI is null or empty.
     */
    public final boolean download( String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent )
    {
        // Returning early for a pending URI keeps activeDownloads from being raised twice for the
        // same download.
        if ( isPending( fromUri ) )
        {
            return true;
        }

        if ( cache != null && fromUri != null && fromUri.length() > 0 )
        {
            if ( !overwrite && cache.isCached( fromUri ) )
            {
                String toPath = cache.getPath( fromUri );

                if ( new File( toPath ).exists() )
                {
                    // An entry that is cached with its file present is set to READY without
                    // starting a new download.
                    cache.setStatus( fromUri, CacheItem.Status.READY );

                    Intent intent = new Intent();
                    intent.setAction( AudioCacheService.ALREADY_IN_CACHE_BROADCAST );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                    intent.putExtra( AudioCacheService.FROM_URI_EXTRA, fromUri );
                    intent.putExtra( AudioCacheService.TO_PATH_EXTRA, toPath );
                    broadcastManager.sendBroadcast( intent );
                    return true;
                }
            }

            // Offline, nothing changes and the method falls through to return false.
            if ( NetworkChecker.isOnline() )
            {
                // QUEUED is set before the downloader starts. cancelDownload accepts that state,
                // so a queued download can be cancelled before it reports DOWNLOADING.
                cache.setStatus( fromUri, CacheItem.Status.QUEUED );

                File outputDir = new File( cache.getDirectory() );
                outputDir.mkdirs();

                // The path from newPath is stored in the map first, and the intent then reads it
                // back through getPath.
                String toPath = cache.newPath( fromUri );
                cache.setPath(fromUri, toPath);

                Intent intent = new Intent( this, FileDownloader.class );
                intent.putExtra( AudioCacheService.FROM_URI_EXTRA, fromUri );
                intent.putExtra( AudioCacheService.TO_PATH_EXTRA, cache.getPath( fromUri ) );
                intent.putExtra( "com.draderen.linkinparkofflinealbums.extra.ACCEPT_HEADER", "audio/*" );

                intent.putExtra( AUTOPLAY_EXTRA, autoplay );
                // The name of the current cache file travels with the download and comes back in
                // the downloader's broadcasts. FileDownloaderReceiver compares it with currentFile
                // to decide which map owns the result.
                intent.putExtra( "com.draderen.linkinparkofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFile );
                intent.putExtra( "com.draderen.linkinparkofflinealbums.extra.TIMESTAMP", System.currentTimeMillis() );

                if ( autoplayIntent != null )
                {
                    intent.putExtra( AUTOPLAY_INTENT_EXTRA, autoplayIntent );
                }

                // The already-cached check above handled the overwrite decision, so the downloader
                // itself is always told false.
                intent.putExtra( OVERWRITE_EXTRA, false );

                ArrayList<String> mimeTypes = new ArrayList<>();
                // The downloader receives text/html in a list of MIME types under its
                // unacceptable-types extra.
                mimeTypes.add( "text/html" );

                intent.putStringArrayListExtra( "com.draderen.linkinparkofflinealbums.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes );

                startService( intent );

                // The content text is blanked because the builder is shared and may still hold the
                // name from an earlier download.
                Notification notification = getNotificationBuilder().setContentText( "" ).build();
                activeDownloads++;
                // startForeground is called after every start. Repeating it with the same id
                // simply updates the foreground notification.
                startForeground( R.id.audio_download_notification, notification );

                addPending( fromUri );
                return true;
            }
        }

        return false;
    }

    public final boolean deleteFile( String fromUri )
    {
        // Returns false while offline, even though the delete itself is local. It also returns
        // false for URIs the map does not hold as cached.
        if ( cache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isOnline() )
        {
            if ( cache.isCached( fromUri ) )
            {
                final String toPath = cache.getPath( fromUri );

                if ( toPath != null && toPath.length() > 0 )
                {
                    if ( new File( toPath ).exists() )
                    {
                        // The delete runs asynchronously. The callback uses whatever map is in
                        // `cache` when it runs, none once the service is destroyed.
                        FileDeleteTask task = new FileDeleteTask( ( deleted ) ->
                        {
                            if ( deleted )
                            {
                                if ( cache != null )
                                {
                                    cache.setCached( fromUri, false );
                                    cache.setStatus( fromUri, CacheItem.Status.READY );
                                }
                                broadcastDeleted( fromUri, toPath );
                            }
                            else
                            {
                                broadcastError( fromUri, getString( R.string.unable_to_delete_file, toPath ) );
                            }
                        } );

                        task.execute( toPath );
                        return true;
                    }
                    else
                    {
                        // A cached entry whose file is already gone is only marked uncached and
                        // READY, and true is still returned.
                        cache.setCached( fromUri, false );
                        cache.setStatus( fromUri, CacheItem.Status.READY );
                    }
                }

                return true;
            }
        }

        return false;
    }

    public final void cancelDownload( String fromUri )
    {
        if ( cache != null && fromUri != null && fromUri.length() > 0 )
        {
            CacheItem.Status status = cache.getStatus( fromUri );
            // Only QUEUED or DOWNLOADING items can be cancelled. The downloader's CANCELLED
            // broadcast then updates the status and the download count.
            if ( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING )
            {
                Intent intent = new Intent( "com.draderen.linkinparkofflinealbums.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
                intent.putExtra( FROM_URI_EXTRA, fromUri );
                intent.putExtra( "com.draderen.linkinparkofflinealbums.extra.TIMESTAMP", System.currentTimeMillis() );
                intent.putExtra( "com.draderen.linkinparkofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFile );
                startService( intent );
            }
        }
    }
    
    /* DOWNLOADER RECEIVER */
    
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * An event is applied when its download was started under the current file, or when the
         * current map already knows the URI. An error is applied too while its download is pending,
         * so that a download started under another file is reported and let go of.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            // Echoes the currentFile value that download() or cancelDownload() put on the
            // downloader intent.
            final String filename = intent.getStringExtra( "com.draderen.linkinparkofflinealbums.extra.AUDIO_CACHE_FILENAME" );

            final boolean isCurrentFile = ( filename != null && filename.equals( currentFile ) );

            if ( "com.draderen.linkinparkofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
            {
                String fromUri = intent.getStringExtra( FROM_URI_EXTRA );

                if ( fromUri != null && fromUri.length() > 0 )
                {
                    // The same test is repeated for each action. A DOWNLOADING report for a URI
                    // that is neither owned by the current file nor loaded in its map is ignored.
                    if ( isCurrentFile || cache.isLoaded( fromUri ) )
                    {
                        String toPath = intent.getStringExtra( TO_PATH_EXTRA );

                        cache.setStatus( fromUri, CacheItem.Status.DOWNLOADING );

                        // Also covers downloads that download() did not start itself, so their
                        // later terminal event is matched as pending.
                        addPending( fromUri );

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction( AudioCacheService.DOWNLOADING_BROADCAST );
                        downloadingIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        downloadingIntent.putExtra( AudioCacheService.FROM_URI_EXTRA, fromUri );
                        downloadingIntent.putExtra( AudioCacheService.TO_PATH_EXTRA, toPath );
                        // Re-announced under this service's own action, so clients listen to one
                        // set of names.
                        broadcastManager.sendBroadcast( downloadingIntent );
                    }
                }
            }

            if ( "com.draderen.linkinparkofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( FROM_URI_EXTRA );

                if ( fromUri != null && fromUri.length() > 0 )
                {
                    if ( isCurrentFile || cache.isLoaded( fromUri ) )
                    {
                        String toPath = intent.getStringExtra( TO_PATH_EXTRA );

                        // Marked cached first, then DOWNLOADED. Each call goes through
                        // statusListener, stamping lastChangeTime before the save below.
                        cache.setCached( fromUri, true );
                        cache.setStatus( fromUri, CacheItem.Status.DOWNLOADED );

                        boolean autoplay = intent.getBooleanExtra( AUTOPLAY_EXTRA, false );
                        // The autoplay PendingIntent is fired once the file is in place. If it has
                        // been cancelled, the CanceledException is caught and playback simply does
                        // not start.
                        if ( autoplay )
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra( AUTOPLAY_INTENT_EXTRA );
                            if ( autoplayIntent != null )
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch ( PendingIntent.CanceledException exception )
                                {
                                }
                            }
                        }

                        // Must be computed before the removal below, since isPending would be
                        // false afterwards.
                        boolean isActiveDownload = isCurrentFile || isPending( fromUri );

                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( fromUri );
                            if ( pendingDownloads.isEmpty() )
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded( fromUri, toPath );

                        // Only an active download lowers the count. For example, a DOWNLOADED for
                        // a URI that was never pending, under another cache file, leaves
                        // activeDownloads unchanged.
                        if ( isActiveDownload )
                        {
                            activeDownloads--;
                            if ( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground( true );
                            }
                        }
                    }

                    // the download belongs to another cache file: let the updater record it there
                    if ( !isCurrentFile )
                    {
                        // This also runs when the block above applied the event through
                        // cache.isLoaded. In that case the later updater SAVED finds the URI no
                        // longer pending and only broadcasts DOWNLOADED again.
                        String toPath = intent.getStringExtra( TO_PATH_EXTRA );

                        if ( filename != null && filename.length() > 0 )
                        {
                            if ( fromUri != null && fromUri.length() > 0 )
                            {
                                if ( toPath != null && toPath.length() > 0 )
                                {
                                    Intent serviceIntent = new Intent( "com.draderen.linkinparkofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
                                    if ( intent != null )
                                    {
                                        Bundle bundle = intent.getExtras();
                                        // All of the downloader's extras are copied, autoplay ones
                                        // included, so that the updater's SAVED broadcast can
                                        // carry them back to AudioCacheUpdaterReceiver.
                                        serviceIntent.putExtras( bundle );
                                    }
                                    serviceIntent.putExtra( "com.draderen.linkinparkofflinealbums.extra.AUDIO_CACHE_FILENAME", filename );
                                    serviceIntent.putExtra( "com.draderen.linkinparkofflinealbums.extra.KEY", fromUri );
                                    serviceIntent.putExtra( "com.draderen.linkinparkofflinealbums.extra.PATH", toPath );
                                    ContextCompat.startForegroundService( AudioCacheService.this, serviceIntent );
                                }
                            }
                        }
                    }
                }
            }

            if ( "com.draderen.linkinparkofflinealbums.FileDownloader.broadcast.PROGRESS".equals( action ) )
            {
                String fromUri = intent.getStringExtra( FROM_URI_EXTRA );

                if ( fromUri != null && fromUri.length() > 0 )
                {
                    if ( isCurrentFile || cache.isLoaded( fromUri ) )
                    {
                        // Both values default to 0 when missing.
                        long progressBytes = intent.getLongExtra( "com.draderen.linkinparkofflinealbums.extra.PROGRESS_BYTES", 0 );
                        long totalBytes = intent.getLongExtra( "com.draderen.linkinparkofflinealbums.extra.TOTAL_BYTES", 0 );

                        String fileName = "";

                        String toPath = intent.getStringExtra( TO_PATH_EXTRA );
                        if ( toPath != null )
                        {
                            // Takes the text after the last '/', falling back to '\\'.
                            // "/data/x/song.mp3" gives "song.mp3", and a path with neither
                            // separator is used whole.
                            int pos = toPath.lastIndexOf( '/' );
                            if ( pos < 0 )
                            {
                                pos = toPath.lastIndexOf( '\\' );
                            }
                            if ( pos >= 0 )
                            {
                                fileName = toPath.substring( pos + 1 );
                            }
                            else
                            {
                                fileName = toPath;
                            }
                        }

                        // Both byte counts are cast to int for the notification's progress bar,
                        // and false selects a determinate bar.
                        Notification notification = getNotificationBuilder().setContentText( fileName ).setProgress( ( int ) totalBytes, ( int ) progressBytes, false ).build();
                        notificationManager.notify( R.id.audio_download_notification, notification );
                    }
                }
            }

            if ( "com.draderen.linkinparkofflinealbums.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( FROM_URI_EXTRA );

                if ( fromUri != null && fromUri.length() > 0 )
                {
                    if ( isCurrentFile || cache.isLoaded( fromUri ) )
                    {
                        cache.setStatus( fromUri, CacheItem.Status.CANCELLED );

                        // Computed before any removal. A cancel for a URI that is not pending and
                        // not under the current file changes the status only.
                        boolean isActiveDownload = isCurrentFile || isPending( fromUri );

                        if ( isActiveDownload )
                        {
                            if ( pendingDownloads != null )
                            {
                                pendingDownloads.remove( fromUri );
                                if ( pendingDownloads.isEmpty() )
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if ( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground( true );
                            }
                        }
                    }
                }
            }

            if ( "com.draderen.linkinparkofflinealbums.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                String fromUri = intent.getStringExtra( FROM_URI_EXTRA );

                if ( fromUri != null && fromUri.length() > 0 )
                {
                    // isPending is added for errors only, as described on this method, so a
                    // download started under another file still gets settled.
                    if ( isCurrentFile || cache.isLoaded( fromUri ) || isPending( fromUri ) )
                    {
                        cache.setStatus( fromUri, CacheItem.Status.ERROR );

                        String details = intent.getStringExtra( ERROR_MESSAGE_EXTRA );

                        // Here the downloader's detail text goes into FILE_EXTRA with no
                        // ERROR_MESSAGE_EXTRA. Without details, an ERROR with an empty FILE_EXTRA
                        // is sent.
                        if ( details != null && details.length() > 0 )
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction( ERROR_BROADCAST );
                            errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            errorIntent.putExtra( FILE_EXTRA, details );
                            broadcastManager.sendBroadcast( errorIntent );
                        }
                        else
                        {
                            broadcastError();
                        }

                        boolean isActiveDownload = isCurrentFile || isPending( fromUri );

                        if ( isActiveDownload )
                        {
                            if ( pendingDownloads != null )
                            {
                                pendingDownloads.remove( fromUri );
                                if ( pendingDownloads.isEmpty() )
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if ( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground( true );
                            }
                        }
                    }
                }
            }
        }
    }
    
    /* LOADER RECEIVER */

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles two kinds of load: an ordinary load of the current file, started by loadFile,
         * and a merge-load of another file, started by requestLoad and flagged with
         * MERGE_AND_DELETE.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            if ( "com.draderen.linkinparkofflinealbums.AudioCacheLoader.broadcast.LOADED".equals( action ) )
            {
                String filename = intent.getStringExtra( FILENAME_EXTRA );

                if ( filename != null && filename.length() > 0 )
                {
                    // For example, with current "b" and requestLoad("a"): map A absorbs b's map,
                    // becomes current and is registered as "b". The file "a" is deleted, its
                    // not-found flag is set, its registry entry is removed, and the change stamp
                    // makes the next saveCache write everything to "b".
                    if ( intent.getBooleanExtra( MERGE_AND_DELETE_EXTRA, false ) )
                    {
                        if ( filename != null && filename.length() > 0 && !filename.equals( currentFile ) )
                        {
                            // If no map was registered under the loaded name, the merge step is
                            // skipped.
                            AudioCacheMap loadedCache = getCache( filename );

                            if ( loadedCache != null )
                            {
                                if ( loadedCache != null )
                                {
                                    loadedCache.cacheListener = cacheListener;
                                    loadedCache.statusListener = statusListener;

                                    if ( loadedCache != cache && cache != null )
                                    {
                                        loadedCache.merge( cache );
                                    }
                                    cache = loadedCache;
                                    // Registered under the current name so that a later save or
                                    // switch finds the merged map.
                                    putCache( currentFile, cache );
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is removed.
                                File file = getFileStreamPath( filename );
                                String path = file.getAbsolutePath();

                                if ( file.exists() )
                                {
                                    FileDeleteTask task = new FileDeleteTask( ( deleted ) ->
                                    {
                                    } );

                                    task.execute( path );
                                }

                                // Marked so that requestLoad never merges this name again, and
                                // removed from the registry so it cannot be picked up as a map.
                                markNotFound( AudioCacheService.this, filename );
                                putCache( filename, null );
                                // Stamping a change makes hasChanges true, so the merged result is
                                // written by the next saveCache.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded( filename );

                                return;
                            }
                        }
                    }
                    else
                    {
                        // A result for a file that is no longer current is ignored.
                        if ( filename.equals( currentFile ) )
                        {
                            // With loadExisting true, switchTo merges any changes made while
                            // loading into the loaded map, as described there.
                            switchTo( filename, true );

                            if ( filename.equals( nextFile ) )
                            {
                                nextFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded( filename );
                            loadingFile = "";
                        }
                    }
                }
            }

            if ( "com.draderen.linkinparkofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
            {
                String filename = intent.getStringExtra( FILENAME_EXTRA );

                // Only the load being tracked is reported and released.
                if ( filename != null && filename.equals( loadingFile ) )
                {
                    broadcastCancelled( filename );
                    loadingFile = "";
                }
            }

            if ( "com.draderen.linkinparkofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
            {
                String filename = intent.getStringExtra( FILENAME_EXTRA );

                // A merge-load of a missing file is remembered, so requestLoad stops asking for
                // it. No error is broadcast.
                if ( intent.getBooleanExtra( MERGE_AND_DELETE_EXTRA, false ) )
                {
                    markNotFound( AudioCacheService.this, filename );
                }
                else
                {
                    // An ordinary load of a missing file is reported as a generic ERROR, and
                    // loadingFile is released for retries.
                    if ( filename != null && filename.equals( loadingFile ) )
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ( "com.draderen.linkinparkofflinealbums.AudioCacheLoader.broadcast.ERROR".equals( action ) )
            {
                String filename = intent.getStringExtra( FILENAME_EXTRA );

                // Errors from merge-loads are dropped without a broadcast.
                if ( !intent.getBooleanExtra( MERGE_AND_DELETE_EXTRA, false ) )
                {
                    if ( filename != null && filename.equals( loadingFile ) )
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /* SAVER RECEIVER */

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Each outcome is matched against savingFile. Once the tracked save ends, savingFile is
         * released and any queued nextFile is loaded, so such a load waits until the save is done.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            if ( "com.draderen.linkinparkofflinealbums.AudioCacheSaver.broadcast.SAVED".equals( action ) )
            {
                String filename = intent.getStringExtra( FILENAME_EXTRA );

                if ( filename != null && filename.equals( savingFile ) )
                {
                    // The current time, taken after the save has completed, becomes the save time.
                    // hasChanges then stays false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent saveIntent = new Intent();
                    saveIntent.setAction( SAVED_BROADCAST );
                    saveIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    saveIntent.putExtra( FILENAME_EXTRA, filename );
                    broadcastManager.sendBroadcast( saveIntent );

                    savingFile = "";

                    if ( nextFile != null && nextFile.length() > 0 )
                    {
                        loadFile( nextFile );
                        nextFile = "";
                    }
                }
            }

            if ( "com.draderen.linkinparkofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
            {
                String filename = intent.getStringExtra( FILENAME_EXTRA );

                // A cancelled save leaves lastSaveTime untouched, so hasChanges stays true and the
                // next saveCache tries again.
                if ( filename != null && filename.equals( savingFile ) )
                {
                    broadcastCancelled( filename );
                    savingFile = "";

                    if ( nextFile != null && nextFile.length() > 0 )
                    {
                        loadFile( nextFile );
                        nextFile = "";
                    }
                }
            }

            if ( "com.draderen.linkinparkofflinealbums.AudioCacheSaver.broadcast.ERROR".equals( action ) )
            {
                String filename = intent.getStringExtra( FILENAME_EXTRA );

                // A failed save also leaves lastSaveTime untouched, and only a generic ERROR is
                // broadcast.
                if ( filename != null && filename.equals( savingFile ) )
                {
                    broadcastError();
                    savingFile = "";

                    if ( nextFile != null && nextFile.length() > 0 )
                    {
                        loadFile( nextFile );
                        nextFile = "";
                    }
                }
            }
        }
    }

    /* UPDATER RECEIVER */

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Results of the updater started for downloads recorded under another cache file. Only
         * URIs still pending affect the download count and the foreground state.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            if ( "com.draderen.linkinparkofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.draderen.linkinparkofflinealbums.extra.KEY" );

                if ( fromUri != null && fromUri.length() > 0 )
                {
                    String toPath = intent.getStringExtra( "com.draderen.linkinparkofflinealbums.extra.PATH" );

                    // The autoplay extras are the ones copied from the downloader's broadcast when
                    // the updater was started.
                    boolean autoplay = intent.getBooleanExtra( AUTOPLAY_EXTRA, false );
                    if ( autoplay )
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra( AUTOPLAY_INTENT_EXTRA );
                        if ( autoplayIntent != null )
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch ( PendingIntent.CanceledException exception )
                            {
                            }
                        }
                    }

                    // A URI still pending settles one active download here; the DOWNLOADED event
                    // itself skipped that step because it did not count as active.
                    if ( isPending( fromUri ) )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( fromUri );
                            if ( pendingDownloads.isEmpty() )
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded( fromUri, toPath );

                        activeDownloads--;
                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground( true );
                        }
                    }
                    else
                    {
                        // A URI no longer pending was already settled, so DOWNLOADED is only
                        // announced again.
                        broadcastDownloaded( fromUri, toPath );
                    }
                }
            }

            if ( "com.draderen.linkinparkofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.draderen.linkinparkofflinealbums.extra.KEY" );

                if ( fromUri != null && fromUri.length() > 0 )
                {
                    // A cancelled or failed update only settles the count for a pending URI. No
                    // status is changed and nothing is broadcast.
                    if ( isPending( fromUri ) )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( fromUri );
                            if ( pendingDownloads.isEmpty() )
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground( true );
                        }
                    }
                }
            }

            if ( "com.draderen.linkinparkofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.draderen.linkinparkofflinealbums.extra.KEY" );

                if ( fromUri != null && fromUri.length() > 0 )
                {
                    if ( isPending( fromUri ) )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( fromUri );
                            if ( pendingDownloads.isEmpty() )
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }
}
