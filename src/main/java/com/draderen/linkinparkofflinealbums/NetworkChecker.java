package com.draderen.linkinparkofflinealbums;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network. Callers hand it no Context, so the application is
 * taken from the process's ActivityThread.
 */
final class NetworkChecker
{
    private NetworkChecker()
    {
    }

    static boolean isOnline()
    {
        Application application;
        try
        {
            application = ( Application ) Class.forName( "android.app.ActivityThread" )
                    .getMethod( "currentApplication" ).invoke( null );
        }
        catch ( ReflectiveOperationException exception )
        {
            return false;
        }

        ConnectivityManager connectivityManager = ( ConnectivityManager ) application.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
