package com.draderen.linkinparkofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 471013; its helpers are Audio471013$16 to Audio471013$19.
 */
public class Audio471013 extends AlbumActivity
{
  private static final int[] INFO_LABELS = { R.string.info_title, R.string.info_artist, R.string.info_album,
      R.string.info_year, R.string.info_comment, R.string.info_location };

  /** The message of the last failed download. */
  String statusMessage;
  String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
  /** Set by the info helpers as they show dialog 2. */
  boolean infoDialogRequested;

  public Audio471013()
  {
    super("471013", R.string.album_471013_name, R.string.album_471013_playlist_file, R.string.album_471013_cache_file,
        R.array.album_471013_files, R.array.album_471013_titles, R.array.album_471013_descriptions,
        R.array.album_471013_track_types, Audio471013_PlaylistManager.class,
        Audio471013_PlaylistManager.getActionPrefix(),
        "com.sampledev.linkinparkofflinealbums.PlaylistManager.extra.");
  }

  static void access$3300(Audio471013 audio, AudioItem item, DownloadResult result)
  {
    audio.trackDownloaded(result, audio.statusMessage);
  }

  static void access$5100(Audio471013 audio)
  {
    audio.showInfoFields();
  }

  static void access$5300(Audio471013 audio)
  {
    audio.forgetInfoLookup();
  }

  static void access$5500(Audio471013 audio)
  {
    audio.removeInfoDialog();
  }

  @Override
  Intent createLoadIntent(String fileName)
  {
    return Audio471013_PlaylistManager.createLoadIntent(this, fileName);
  }

  @Override
  void setPlaylist(Playlist playlist)
  {
    Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getPlaylist()
  {
    return Audio471013_PlaylistManager.getCurrentPlaylist();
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
    return new Audio471013$16(this, item);
  }

  @Override
  AlbumInfoCallback newInfoCallback(AudioItem item)
  {
    return new Audio471013$17(this, item);
  }

  @Override
  Runnable newInfoFallback(AudioItem item)
  {
    return new Audio471013$18(this, item);
  }

  @Override
  Runnable newUnableToGetInfo()
  {
    return new Audio471013$19(this);
  }
}
