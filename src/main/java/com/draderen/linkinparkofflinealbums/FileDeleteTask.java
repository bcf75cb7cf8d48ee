package com.draderen.linkinparkofflinealbums;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path on a background thread and tells the listener, on the main
 * thread, whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Listener
    {
        void onDeleted( boolean deleted );
    }

    private final Listener listener;

    public FileDeleteTask( Listener listener )
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground( String... paths )
    {
        return new File( paths[0] ).delete();
    }

    @Override
    protected void onPostExecute( Boolean deleted )
    {
        listener.onDeleted( deleted );
    }
}
