package com.draderen.linkinparkofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the six album screens do alike. A screen shows its album's cover above the list of its
 * tracks, which its own playlist manager loads from the album's playlist file or, on the first
 * start, expands from the album's string arrays and saves. A tap plays a track, downloading it
 * through AudioCacheService first when it is not in the cache; a long press shows the track's
 * info (dialog 2) read from the tag of its downloaded file, with dialog 3 showing meanwhile.
 * Each screen gives its album's resources, its manager's names, its info fields and the four
 * helpers that call back into it.
 */
abstract class AlbumActivity extends Activity
{
    static final int DIALOG_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    private final String albumId;
    private final int nameRes, playlistFileRes, cacheFileRes;
    private final int filesRes, titlesRes, descriptionsRes, trackTypesRes;
    private final Class<? extends Service> managerClass;
    private final String actionPrefix, extraPrefix;

    private final Handler handler = new Handler( Looper.getMainLooper() );
    private final List<AudioItem> items = new ArrayList<>();
    private AudioCacheService cacheService;
    /** The running track info lookup; a result is shown only while its lookup is still this. */
    private Object infoLookup;
    /** The value views of dialog 2 while it exists. */
    private TextView[] infoViews;

    private final ServiceConnection connection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings( "unchecked" )
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            cacheService = ( ( ServiceBinder<AudioCacheService> ) binder ).getService();
            cacheService.switchCurrent( getString( cacheFileRes ) );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            if ( ( actionPrefix + "broadcast.PLAYLIST_NOT_LOADED" ).equals( intent.getAction() ) )
            {
                expandPlaylist();
            }
            else
            {
                showPlaylist( getPlaylist() );
            }
        }
    };

    AlbumActivity( String albumId, int nameRes, int playlistFileRes, int cacheFileRes, int filesRes, int titlesRes,
            int descriptionsRes, int trackTypesRes, Class<? extends Service> managerClass, String actionPrefix, String extraPrefix )
    {
        this.albumId = albumId;
        this.nameRes = nameRes;
        this.playlistFileRes = playlistFileRes;
        this.cacheFileRes = cacheFileRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.trackTypesRes = trackTypesRes;
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
    }

    /* WHAT EACH SCREEN GIVES */

    abstract Intent createLoadIntent( String fileName );

    abstract void setPlaylist( Playlist playlist );

    abstract Playlist getPlaylist();

    /** The labels of the six info fields, in the order of infoFields. */
    abstract int[] infoLabels();

    abstract String[] infoFields();

    abstract DownloadTask.CompletionListener newDownloadListener( AudioItem item );

    abstract AlbumInfoCallback newInfoCallback( AudioItem item );

    abstract Runnable newInfoFallback( AudioItem item );

    abstract Runnable newUnableToGetInfo();

    /* OPEN */

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.album );

        ListView tracks = findViewById( R.id.tracks );
        tracks.setOnItemClickListener( ( parent, view, position, id ) -> play( items.get( position ) ) );
        tracks.setOnItemLongClickListener( ( parent, view, position, id ) ->
        {
            lookUpInfo( items.get( position ) );
            return true;
        } );

        // The action is nothing to the bind; should the intent reach onStartCommand (a host that
        // records binds among the starts hands it on), START does nothing there.
        bindService( new Intent( AudioCacheService.START_ACTION, null, this, AudioCacheService.class ), connection, BIND_AUTO_CREATE );

        IntentFilter filter = new IntentFilter();
        filter.addAction( actionPrefix + "broadcast.PLAYLIST_LOADED" );
        filter.addAction( actionPrefix + "broadcast.PLAYLIST_NOT_LOADED" );
        filter.addAction( actionPrefix + "broadcast.PLAYLIST_EXPANDED" );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( this ).registerReceiver( playlistReceiver, filter );

        startService( createLoadIntent( getString( playlistFileRes ) ) );
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( playlistReceiver );
        unbindService( connection );
        super.onDestroy();
    }

    /** The first start: the album's playlist is made from its arrays and saved to its file. */
    private void expandPlaylist()
    {
        setPlaylist( new Playlist( albumId, getString( nameRes ) ) );
        Intent intent = new Intent( actionPrefix + "action.EXPAND", null, this, managerClass );
        intent.putExtra( extraPrefix + "FILES_RES_ID", filesRes );
        intent.putExtra( extraPrefix + "TITLES_RES_ID", titlesRes );
        intent.putExtra( extraPrefix + "DESCRIPTIONS_RES_ID", descriptionsRes );
        intent.putExtra( extraPrefix + "TRACK_TYPES_RES_ID", trackTypesRes );
        intent.putExtra( extraPrefix + "FILENAME", getString( playlistFileRes ) );
        intent.putExtra( extraPrefix + "SAVE_AFTER_EXPANDING", true );
        startService( intent );
    }

    private void showPlaylist( Playlist playlist )
    {
        items.clear();
        List<Map<String, String>> rows = new ArrayList<>();
        for ( Playlist.Track track : playlist.tracks )
        {
            items.add( new AudioItem( track.title, track.description, track.file ) );
            Map<String, String> row = new HashMap<>();
            row.put( "title", track.title );
            row.put( "description", track.description );
            rows.add( row );
        }
        ListView tracks = findViewById( R.id.tracks );
        tracks.setAdapter( new SimpleAdapter( this, rows, android.R.layout.simple_list_item_2,
                new String[] { "title", "description" }, new int[] { android.R.id.text1, android.R.id.text2 } ) );
    }

    /* PLAY */

    private void play( AudioItem item )
    {
        if ( cacheService.isAvailable( item.path ) )
        {
            startService( AudioService.createPlayIntent( this, cacheService.getPath( item.path ) ) );
        }
        else
        {
            new DownloadTask( this, cacheService, item.path, newDownloadListener( item ) ).execute();
        }
    }

    /** A download ended: its file is played, or the message its listener kept is shown. */
    final void trackDownloaded( DownloadResult result, String message )
    {
        if ( !result.isFailed() )
        {
            startService( AudioService.createPlayIntent( this, result.path ) );
        }
        else
        {
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
        }
    }

    /* TRACK INFO */

    private void lookUpInfo( AudioItem item )
    {
        showDialog( DIALOG_PROGRESS );
        Object lookup = new Object();
        infoLookup = lookup;
        if ( cacheService.isAvailable( item.path ) )
        {
            File file = new File( cacheService.getPath( item.path ) );
            AlbumInfoCallback callback = newInfoCallback( item );
            new Thread( () ->
            {
                Runnable result;
                try
                {
                    TrackInfo info = TrackInfo.read( file );
                    result = () -> callback.onTrackInfo( info );
                }
                catch ( IOException e )
                {
                    result = newUnableToGetInfo();
                }
                post( lookup, result );
            } ).start();
        }
        else
        {
            post( lookup, newInfoFallback( item ) );
        }
    }

    /** Runs the lookup's result on the main thread, unless the lookup was cancelled meanwhile. */
    private void post( Object lookup, Runnable result )
    {
        handler.post( () ->
        {
            if ( infoLookup == lookup )
            {
                result.run();
            }
        } );
    }

    /** The lookup has ended: a later cancel of dialog 3 has nothing to stop. */
    final void forgetInfoLookup()
    {
        infoLookup = null;
    }

    /** Writes the info fields into dialog 2, where that dialog exists. */
    final void showInfoFields()
    {
        if ( infoViews != null )
        {
            String[] fields = infoFields();
            for ( int i = 0; i < infoViews.length; i++ )
            {
                infoViews[i].setText( fields[i] );
            }
        }
    }

    /** Drops the dialog 2 of an earlier track, so that showDialog(2) builds it from the fields. */
    final void removeInfoDialog()
    {
        removeDialog( DIALOG_INFO );
        infoViews = null;
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        if ( id == DIALOG_PROGRESS )
        {
            ProgressDialog dialog = new ProgressDialog( this );
            dialog.setMessage( getString( R.string.reading_track_info ) );
            dialog.setIndeterminate( true );
            dialog.setCancelable( true );
            dialog.setOnCancelListener( d -> forgetInfoLookup() );
            return dialog;
        }
        if ( id == DIALOG_INFO )
        {
            LinearLayout layout = new LinearLayout( this );
            layout.setOrientation( LinearLayout.VERTICAL );
            int padding = ( int ) ( 16 * getResources().getDisplayMetrics().density );
            layout.setPadding( padding, padding, padding, padding );
            int[] labels = infoLabels();
            infoViews = new TextView[labels.length];
            for ( int i = 0; i < labels.length; i++ )
            {
                TextView label = new TextView( this );
                label.setText( labels[i] );
                label.setTextAppearance( this, android.R.style.TextAppearance_Small );
                layout.addView( label );
                infoViews[i] = new TextView( this );
                infoViews[i].setTextAppearance( this, android.R.style.TextAppearance_Medium );
                layout.addView( infoViews[i] );
            }
            showInfoFields();
            ScrollView scroll = new ScrollView( this );
            scroll.addView( layout );
            return new AlertDialog.Builder( this ).setTitle( R.string.track_info ).setView( scroll )
                    .setPositiveButton( android.R.string.ok, null ).create();
        }
        return super.onCreateDialog( id );
    }
}
