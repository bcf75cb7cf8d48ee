package com.draderen.linkinparkofflinealbums;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's player. PLAY_ACTION plays the file at PATH_EXTRA in place of whatever plays, and the
 * service stops itself when the track ends. The playlist managers tell it which playlist was
 * loaded.
 */
public class AudioService extends Service
{
    static final String PLAY_ACTION = "com.draderen.linkinparkofflinealbums.AudioService.action.PLAY";
    static final String PATH_EXTRA = "com.draderen.linkinparkofflinealbums.AudioService.extra.PATH";

    /** The playlist a manager loaded last, until it is expanded into a new one. */
    static Playlist loadedPlaylist;

    static void onPlaylistLoaded( Playlist playlist )
    {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded( Playlist original )
    {
        if ( loadedPlaylist == original )
        {
            loadedPlaylist = null;
        }
    }

    static Intent createPlayIntent( android.content.Context context, String path )
    {
        Intent intent = new Intent( PLAY_ACTION, null, context, AudioService.class );
        intent.putExtra( PATH_EXTRA, path );
        return intent;
    }

    private MediaPlayer player;

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null && PLAY_ACTION.equals( intent.getAction() ) )
        {
            play( intent.getStringExtra( PATH_EXTRA ) );
        }
        return START_NOT_STICKY;
    }

    private void play( String path )
    {
        release();
        player = new MediaPlayer();
        player.setOnCompletionListener( mediaPlayer -> stopSelf() );
        try
        {
            player.setDataSource( path );
            player.prepare();
            player.start();
        }
        catch ( IOException | IllegalStateException e )
        {
            e.printStackTrace();
            release();
            stopSelf();
        }
    }

    private void release()
    {
        if ( player != null )
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy()
    {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }
}
