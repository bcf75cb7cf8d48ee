/*
 * Starts each album screen through Robolectric the way the launcher would, waits until its track
 * list has filled in, prints the screen title and every row's two texts, and saves a PNG of the
 * whole window under target/screens. The shared setup has to come first and in this order:
 * Device.reset clears what an earlier run left, serveTracks starts the local track server that the
 * playlists point to, and bindable creates the cache service before any screen binds to it.
 */
package com.draderen.linkinparkofflinealbums;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (see README): launches each album screen as the launcher would, lets it
 * load its playlist, prints what it shows and saves a screenshot of it under target/screens/.
 * Not a test: run it by name.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w360dp-h640dp-xhdpi" )
public class AlbumsHost
{
    private static final String[] SCREENS = { "Audio471013", "Audio472452", "Audio472455", "Audio472457", "Audio472459", "Audio472461" };

    @Test
    public void startTheAlbumScreens() throws Exception
    {
        Device.reset();
        Device.serveTracks();
        // Created before the first screen, so that each screen's bindService connects to this one
        // instance.
        Device.bindable( AudioCacheService.class );
        File screenshots = new File( "target/screens" );
        screenshots.mkdirs();

        for ( String name : SCREENS )
        {
            // MAIN plus LAUNCHER makes the screen's getIntent() look like a start from the home
            // screen.
            Intent launcher = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER )
                    .setClassName( Device.app(), "com.draderen.linkinparkofflinealbums." + name );
            Class<? extends Activity> screenClass = Class.forName( launcher.getComponent().getClassName() ).asSubclass( Activity.class );
            // setup() takes the activity through create, start, resume and visible, so its views
            // are laid out before the wait below.
            Activity screen = Robolectric.buildActivity( screenClass, launcher ).setup().get();
            ListView tracks = screen.findViewById( R.id.tracks );
            // A ListView only makes children for rows that fit on screen, so this needs every
            // track row to fit in 640dp; otherwise settle gives up after ten seconds.
            Device.settle( () -> tracks.getAdapter() != null && tracks.getChildCount() == tracks.getAdapter().getCount() );

            System.out.println( name + ": " + screen.getTitle() );
            for ( int i = 0; i < tracks.getChildCount(); i++ )
            {
                View row = tracks.getChildAt( i );
                // Each row must have both text1 and text2, or the cast result is null and the run
                // stops here.
                System.out.println( "  " + ( ( TextView ) row.findViewById( android.R.id.text1 ) ).getText()
                        + " - " + ( ( TextView ) row.findViewById( android.R.id.text2 ) ).getText() );
            }

            View decor = screen.getWindow().getDecorView();
            // The window follows the 360x640dp xhdpi qualifiers, which gives 720x1280 pixels when
            // it fills the display.
            Bitmap bitmap = Bitmap.createBitmap( decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888 );
            // The NATIVE graphics mode on the class is what makes draw put real pixels into the
            // bitmap.
            decor.draw( new Canvas( bitmap ) );
            File file = new File( screenshots, name + ".png" );
            try ( OutputStream out = new FileOutputStream( file ) )
            {
                // PNG is lossless, so the quality value 100 has no effect; an earlier file of the
                // same name is overwritten.
                bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
            }
            System.out.println( "  screenshot: " + file );
        }
    }
}
