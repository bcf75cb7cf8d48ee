/*
 * The screen of one album: its resources, manager class and prefixes go to AlbumActivity, and its
 * playlist lives in the manager's static shared playlist, set before expanding and read back on
 * each playlist broadcast. DownloadListener stores failure text for trackDownloaded, and the three
 * info helpers, posted to the main thread while their lookup is current, either fill the six
 * fields behind dialog 2 or show a toast.
 */
package com.draderen.linkinparkofflinealbums;

import android.content.Intent;
import android.widget.Toast;

/**
 * The album screen of album 472452.
 */
public class Audio472452 extends AlbumActivity
{
  /**
   * Index i here labels index i of infoFields, e.g. entry 5 (location) sits over infoPath;
   * showInfoFields reads one field per value view, so the fields must cover every label.
   */
  private static final int[] INFO_LABELS = { R.string.info_title, R.string.info_artist, R.string.info_album,
      R.string.info_year, R.string.info_comment, R.string.info_location };

  /** The message of the last failed download. */
  String statusMessage;
  String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
  /** Set by the info helpers as they show dialog 2. */
  boolean infoDialogRequested;

  public Audio472452()
  {
    // The literal extra prefix is the stem of every EXPAND extra key, e.g. prefix plus
    // SAVE_AFTER_EXPANDING carries true and prefix plus FILENAME the playlist file name.
    super("472452", R.string.album_472452_name, R.string.album_472452_playlist_file, R.string.album_472452_cache_file,
        R.array.album_472452_files, R.array.album_472452_titles, R.array.album_472452_descriptions,
        R.array.album_472452_track_types, Audio472452_PlaylistManager.class,
        // The manager's preferences name ends in a dot, which makes it its action prefix.
        Audio472452_PlaylistManager.getActionPrefix(),
        "com.example.linkinparkofflinealbums.PlaylistManager.extra.");
  }

  @Override
  Intent createLoadIntent(String fileName)
  {
    return Audio472452_PlaylistManager.createLoadIntent(this, fileName);
  }

  @Override
  void setPlaylist(Playlist playlist)
  {
    // expandPlaylist stores its new empty playlist here before starting the manager, and
    // showPlaylist later reads the manager's copy back through getSharedPlaylist.
    Audio472452_PlaylistManager.setSharedPlaylist(playlist);
  }

  @Override
  Playlist getPlaylist()
  {
    return Audio472452_PlaylistManager.getSharedPlaylist();
  }

  @Override
  int[] infoLabels()
  {
    return INFO_LABELS;
  }

  @Override
  String[] infoFields()
  {
    return new String[] { infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath };
  }

  @Override
  DownloadTask.CompletionListener newDownloadListener(AudioItem item)
  {
    return new DownloadListener(this, item);
  }

  @Override
  AlbumInfoCallback newInfoCallback(AudioItem item)
  {
    return new InfoCallback(this, item);
  }

  @Override
  Runnable newInfoFallback(AudioItem item)
  {
    return new InfoFallback(this, item);
  }

  @Override
  Runnable newUnableToGetInfo()
  {
    return new UnableToGetInfo(this);
  }

  static final class DownloadListener
    implements DownloadTask.CompletionListener
  {
    final Audio472452 owner;
    final AudioItem item;

    DownloadListener(Audio472452 audio, AudioItem audioItem)
    {
      this.owner = audio;
      this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
      // Every listener of this screen writes the same statusMessage, so the text shown for a
      // failed result is the latest -1 or -3 status from any download.
      this.owner.trackDownloaded(result, this.owner.statusMessage);
    }

    @Override
    public final void onStatus(String message, int code)
    {
      // Code -1 or -3 matches an empty case and falls past the switch's end into the assignment;
      // any other code, say 0, takes default and returns, leaving the message as it was.
      switch (code)
      {
      default:
        return;
      case -1:
      case -3:
      }
      this.owner.statusMessage = message;
    }
  }

  /**
   * Fills the owner's info fields from a track lookup and then opens dialog 2.
   */
  static final class InfoCallback
    implements AlbumInfoCallback
  {
    final Audio472452 owner;
    final AudioItem item;

    InfoCallback(Audio472452 audio, AudioItem audioItem)
    {
      this.owner = audio;
      this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      this.owner.removeDialog(DIALOG_PROGRESS);
      this.owner.forgetInfoLookup();
      this.owner.infoTitle = this.item.title;
      // A null result blanks artist, album and year, so values from an earlier item are not shown.
      if (trackInfo != null)
      {
        this.owner.infoArtist = trackInfo.artist;
        this.owner.infoAlbum = trackInfo.album;
        this.owner.infoYear = trackInfo.year;
      }
      else
      {
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
      }
      this.owner.infoComment = "";
      this.owner.infoPath = this.item.path;
      // Writes into an old dialog 2 if one is still held; the fresh dialog gets these fields when
      // showDialog rebuilds it after removeInfoDialog.
      this.owner.showInfoFields();
      this.owner.infoDialogRequested = true;
      this.owner.removeInfoDialog();
      this.owner.showDialog(DIALOG_INFO);
    }
  }

  /**
   * Opens dialog 2 with only title and path filled in. Every other info field is blanked.
   */
  static final class InfoFallback
    implements Runnable
  {
    final Audio472452 owner;
    final AudioItem item;

    InfoFallback(Audio472452 audio, AudioItem audioItem)
    {
      this.owner = audio;
      this.item = audioItem;
    }

    @Override
    public final void run()
    {
      this.owner.removeDialog(DIALOG_PROGRESS);
      this.owner.forgetInfoLookup();
      // With dialog 2 dropped before the fields change, showInfoFields below finds no views, and
      // the rebuilt dialog shows the fields.
      this.owner.removeInfoDialog();
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoComment = "";
      this.owner.infoPath = this.item.path;
      this.owner.showInfoFields();
      this.owner.infoDialogRequested = true;
      this.owner.showDialog(DIALOG_INFO);
    }
  }

  /**
   * Closes dialog 3 and shows a long toast in place of the track info.
   */
  static final class UnableToGetInfo
    implements Runnable
  {
    final Audio472452 owner;

    UnableToGetInfo(Audio472452 audio)
    {
      this.owner = audio;
    }

    @Override
    public final void run()
    {
      // Reached after TrackInfo.read threw IOException: no info field changes and dialog 2 stays
      // closed.
      this.owner.removeDialog(DIALOG_PROGRESS);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
