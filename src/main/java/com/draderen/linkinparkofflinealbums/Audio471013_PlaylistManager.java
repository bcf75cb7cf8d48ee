/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences. Other components can therefore query progress
 * through the static readStatus-based helpers without binding to the service. The loaded or
 * expanded playlist lives in a static field that EXPAND and SAVE read, so those actions depend on
 * an earlier LOAD or setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand on the main
 * thread: it sets the cancel flag, cancels the active loader or expander and stops the service.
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

public class Audio471013_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance and keeps the last loaded or expanded playlist
   * for the whole process.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by CANCEL and read on the worker thread, hence volatile. Nothing in
   * this class clears it, so it stays set for the rest of this instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio471013_PlaylistManager()
  {
    super("Audio471013_PlaylistManager");
  }

  /**
   * A max age of 0 disables the staleness check in loadPlaylist. Without this extra,
   * onHandleIntent would default to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.sampledev.linkinparkofflinealbums.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
    intent.putExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Loads the file with a fresh loader and returns the playlist only when the loader ends neither
   * cancelled nor failed and the file is not stale. In that case it sets FRESH and notifies
   * AudioService before returning. Every other path returns null: stale sets STALE, a missing file
   * NOT_FOUND, and other I/O errors ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, fileName);
        // When the loader is cancelled or failed, nothing is read. Null is returned and the status
        // stays LOADING.
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          // now is taken before loading starts. With a one-day max age, a file stamped two hours
          // earlier passes, while one stamped ahead of now gives a negative age and counts as
          // stale.
          long age = now - this.playlistLoader.timestamp;
          // With a positive max age, files that are too old or dated in the future are stale
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // This catch must come before the IOException one, because FileNotFoundException is a
        // subclass and would otherwise be reported as ERROR_LOADING.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Reads the value persisted by setStatus, so it works from any Context even when the service is
   * not running. A missing key yields UNKNOWN, and a stored string that names no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    SharedPreferences preferences = wrapper.getSharedPreferences("com.sampledev.linkinparkofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    if (preferences != null)
    {
      if (preferences.contains("STATUS"))
        result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  public static String getActionPrefix()
  {
    return "com.sampledev.linkinparkofflinealbums.Audio471013.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty file name, skips saving and ends as ERROR_SAVING with an
   * error broadcast. An IOException from save ends the same way after printing its stack trace.
   * Success sets SAVED and broadcasts PLAYLIST_SAVED with the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
      {
        return;
      }
      try
      {
        this.playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.sampledev.linkinparkofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously on the calling thread, so the new status is stored before any
   * broadcast that follows it is sent.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.sampledev.linkinparkofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, so every caller sets the failure status first.
   * The file name and playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.sampledev.linkinparkofflinealbums.Audio471013.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These checks read the persisted status, so they reflect the last recorded step rather than
   * this instance's field.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because every broadcast path in onHandleIntent and its helpers sends through
    // this manager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Outside the SAVING status, a loading or saving loader is marked cancelled, so a save already
    // under way is not interrupted. A pending or running expander is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.sampledev.linkinparkofflinealbums.Audio471013.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is recorded before the file name is checked, so a null or empty name moves
        // straight to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.FILENAME");
        // Intents built by createLoadIntent carry 0, which turns off the age check.
        long maxAge = intent.getLongExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // The load is reported as cancelled if the cancel flag is set, the loader is cancelled, or a
          // previous expander was cancelled.
          if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            // A null playlist here means stale, not found, an I/O error, or a failed loader. In
            // the failed case the status is still LOADING, and the NOT_LOADED broadcast reports
            // whichever status remains.
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.sampledev.linkinparkofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Published before the broadcast, so receivers that call getCurrentPlaylist see the
              // new playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.sampledev.linkinparkofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.sampledev.linkinparkofflinealbums.Audio471013.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist original = currentPlaylist;
        if (original != null)
        {
          String playlistId = original.id;
          boolean saveAfterExpanding = false;
          // Each resource id extra defaults to 0, and getStringArray throws
          // Resources.NotFoundException for an id it cannot resolve, so callers must supply all
          // four.
          int filesResId = intent.getIntExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.FILENAME");
          // Saving afterwards needs the flag and a name other than the empty string. A null name
          // passes this test, and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expanded;
          // The cancel flag is checked before any work, so an EXPAND queued behind a CANCEL stops
          // at once with the original's id.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original.id);
            return;
          }
          else if (original != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Metadata is copied from the original onto the expander before expand(...).build()
              // produces the new playlist.
              this.playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.playlistExpander.category = original.category;
                this.playlistExpander.author = original.author;
                this.playlistExpander.version = original.version;
                this.playlistExpander.description = original.description;
                expanded = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // Checked after building, so a cancel that arrives while expand runs discards the result
          // even if build returned one.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(original);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.sampledev.linkinparkofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast so receivers, and a later SAVE, see the expanded
            // playlist rather than the original.
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            if (saveAfterExpanding)
            {
              // The save runs on this same worker thread right after the EXPANDED broadcast and
              // reports through its own SAVED or ERROR broadcast.
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // There is no current playlist to expand, so the error carries neither a file name nor an
        // id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.sampledev.linkinparkofflinealbums.Audio471013.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds. savePlaylist sets SAVING again and reports a null
        // playlist or name as ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so CANCEL reaches a task already
    // running on the worker thread through the volatile fields. stopSelf() is called without a
    // start id, so the stop does not wait for other queued requests. The CANCEL intent still goes
    // to super, and onHandleIntent matches no action for it.
    if ((intent != null) && ("com.sampledev.linkinparkofflinealbums.Audio471013.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
