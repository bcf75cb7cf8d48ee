package com.draderen.linkinparkofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 472452; its helpers are Audio472452$16 to Audio472452$19.
 */
public class Audio472452 extends AlbumActivity
{
  private static final int[] INFO_LABELS = { R.string.info_title, R.string.info_artist, R.string.info_album,
      R.string.info_year, R.string.info_comment, R.string.info_location };

  /** The message of the last failed download. */
  String statusMessage;
  String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
  /** Set by the info helpers as they show dialog 2. */
  boolean infoDialogRequested;

  public Audio472452()
  {
    super("472452", R.string.album_472452_name, R.string.album_472452_playlist_file, R.string.album_472452_cache_file,
        R.array.album_472452_files, R.array.album_472452_titles, R.array.album_472452_descriptions,
        R.array.album_472452_track_types, Audio472452_PlaylistManager.class,
        // The manager's preferences name ends in a dot, which makes it its action prefix.
        Audio472452_PlaylistManager.getPreferencesName(),
        "com.example.linkinparkofflinealbums.PlaylistManager.extra.");
  }

  static void access$3300(Audio472452 audio, AudioItem item, DownloadResult result)
  {
    audio.trackDownloaded(result, audio.statusMessage);
  }

  static void access$5100(Audio472452 audio)
  {
    audio.showInfoFields();
  }

  static void access$5300(Audio472452 audio)
  {
    audio.forgetInfoLookup();
  }

  static void access$5500(Audio472452 audio)
  {
    audio.removeInfoDialog();
  }

  @Override
  Intent createLoadIntent(String fileName)
  {
    return Audio472452_PlaylistManager.createLoadIntent(this, fileName);
  }

  @Override
  void setPlaylist(Playlist playlist)
  {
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
    return new Audio472452$16(this, item);
  }

  @Override
  AlbumInfoCallback newInfoCallback(AudioItem item)
  {
    return new Audio472452$17(this, item);
  }

  @Override
  Runnable newInfoFallback(AudioItem item)
  {
    return new Audio472452$18(this, item);
  }

  @Override
  Runnable newUnableToGetInfo()
  {
    return new Audio472452$19(this);
  }
}
