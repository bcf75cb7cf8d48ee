package com.draderen.linkinparkofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

/**
 * The tests' and the host's stand-in for the device. Robolectric only records the services that
 * the app starts and binds; this hands them to the real service classes, one instance per class
 * until it stops itself, and tells Robolectric's MediaPlayer of the files it is asked to play. It
 * also serves stubs/audio, the stand-in for the web server the tracks come from, on this machine.
 */
final class Device
{
    static final int TRACK_SERVER_PORT = 8080;

    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    private static HttpServer trackServer;

    private Device()
    {
    }

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets the services and local receivers of an earlier test; Robolectric gives each test a
     * new application, but LocalBroadcastManager keeps its instance in a static field.
     */
    static void reset()
    {
        try
        {
            Field instance = LocalBroadcastManager.class.getDeclaredField( "mInstance" );
            instance.setAccessible( true );
            instance.set( null, null );
        }
        catch ( ReflectiveOperationException e )
        {
            throw new AssertionError( e );
        }
        running.clear();
        lastStartId.clear();
        ShadowMediaPlayer.setMediaInfoProvider( dataSource -> new ShadowMediaPlayer.MediaInfo( 1000, 0 ) );
    }

    /** Creates the service now, so that a later bindService of it connects to this instance. */
    @SuppressWarnings( "unchecked" )
    static <T extends Service> T bindable( Class<T> serviceClass )
    {
        ServiceController<T> controller = ( ServiceController<T> ) running.get( serviceClass );
        if ( controller == null )
        {
            controller = Robolectric.buildService( serviceClass ).create();
            running.put( serviceClass, controller );
        }
        T service = controller.get();
        shadowOf( app() ).setComponentNameAndServiceForBindService(
                new ComponentName( app(), serviceClass ), service.onBind( new Intent( app(), serviceClass ) ) );
        return service;
    }

    /** Hands each service start that the app asked for to the service class, as the system would. */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    static void deliverStartedServices()
    {
        Intent intent;
        while ( ( intent = shadowOf( app() ).getNextStartedService() ) != null )
        {
            Class<? extends Service> serviceClass;
            try
            {
                serviceClass = ( Class<? extends Service> ) Class.forName( intent.getComponent().getClassName() );
            }
            catch ( ClassNotFoundException e )
            {
                throw new AssertionError( e );
            }
            ServiceController controller = running.get( serviceClass );
            if ( controller == null )
            {
                controller = Robolectric.buildService( serviceClass, intent ).create();
                running.put( serviceClass, controller );
            }
            int startId = lastStartId.getOrDefault( serviceClass, 0 ) + 1;
            lastStartId.put( serviceClass, startId );
            controller.withIntent( intent ).startCommand( 0, startId );
        }
        // A service that stopped itself after its last start is destroyed; a later start makes a
        // new instance.
        running.entrySet().removeIf( entry ->
        {
            ShadowService shadow = shadowOf( entry.getValue().get() );
            int stopId = shadow.getStopSelfId();
            if ( shadow.isStoppedBySelf() && ( stopId == 0 || stopId == lastStartId.getOrDefault( entry.getKey(), 0 ) ) )
            {
                entry.getValue().destroy();
                lastStartId.remove( entry.getKey() );
                return true;
            }
            return false;
        } );
    }

    /**
     * Runs the main looper and delivers service starts until the condition holds; the services'
     * own threads go on meanwhile. Fails after ten seconds.
     */
    static void settle( BooleanSupplier done )
    {
        long end = System.currentTimeMillis() + 10000;
        while ( true )
        {
            deliverStartedServices();
            shadowOf( Looper.getMainLooper() ).idle();
            if ( done.getAsBoolean() )
            {
                return;
            }
            if ( System.currentTimeMillis() > end )
            {
                throw new AssertionError( "the app did not get there in time" );
            }
            try
            {
                Thread.sleep( 10 );
            }
            catch ( InterruptedException e )
            {
                throw new AssertionError( e );
            }
        }
    }

    /** Serves stubs/audio on the loopback address, where the album arrays point. */
    static synchronized void serveTracks() throws IOException
    {
        if ( trackServer != null )
        {
            return;
        }
        File directory = new File( "stubs/audio" );
        trackServer = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), TRACK_SERVER_PORT ), 0 );
        trackServer.createContext( "/", exchange ->
        {
            File file = new File( directory, exchange.getRequestURI().getPath() );
            if ( file.isFile() )
            {
                byte[] body = Files.readAllBytes( file.toPath() );
                exchange.getResponseHeaders().set( "Content-Type", "audio/mpeg" );
                exchange.sendResponseHeaders( 200, body.length );
                try ( OutputStream out = exchange.getResponseBody() )
                {
                    out.write( body );
                }
            }
            else
            {
                exchange.sendResponseHeaders( 404, -1 );
            }
            exchange.close();
        } );
        trackServer.start();
    }
}
