/*
 * Base for tasks that fetch or push data off the main thread and report back through a listener.
 * synchronizeInBackground runs the subclass's sync() in an AsyncTask. The result is judged with
 * didSuccess on the main thread and routed to the listener's success or failure callback. With
 * auto-sync enabled, each finished run posts the next one after the configured period, forming a
 * chain that continues while the flag stays set.
 */
package com.telmeno.naomicroservice.analyticsuploader.models;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.naomicroservice.analyticsuploader.interfaces.ISynchronizableListener;

public abstract class Synchronizable
{
    protected ISynchronizableListener listener;
    protected boolean isAutoSyncEnabled = false;
    protected int autoSyncPeriodInSeconds = 0;

    public void setListener(final ISynchronizableListener listener) {
        this.listener = listener;
    }

    public boolean isAutoSyncEnabled() { return isAutoSyncEnabled; }

    /**
     * Only sets the period; the chain starts when synchronizeInBackground is first called, and
     * each run schedules the next after it finishes.
     */
    public void enableAutoSync( final int period ) {
        this.isAutoSyncEnabled = true;
        this.autoSyncPeriodInSeconds = period;
    }

    public void disableAutoSync()
    {
        this.isAutoSyncEnabled = false;
        this.autoSyncPeriodInSeconds = 0;
    }

    private void onSyncStarted()
    {
    }

    /**
     * Runs on the main thread from onPostExecute. The listener is optional, but rescheduling
     * happens whether or not one is set.
     */
    private void onSyncFinished( final String results)
    {
        if ( listener != null ) {
            if ( didSuccess( results ) ) {
                listener.onSynchronizationSuccess( results );
            }
            else {
                listener.onSynchronizationFailure( results );
            }
        }

        // The flag is read after each run, so disableAutoSync ends the chain at the next finish; a
        // run already posted by the Handler still executes once.
        if ( this.isAutoSyncEnabled ) {
            this.synchronizeInBackgroundWithDelay( this.autoSyncPeriodInSeconds );
        }
    }

    public void synchronizeInBackground() {
        new AsyncTask<String, String, String>(){
            @Override
            protected void onPreExecute() { onSyncStarted(); };
            @Override
            protected String doInBackground(final String... params) {
                // Runs on a background thread; the returned string, possibly null, is handed to
                // onPostExecute on the main thread.
                return sync();
            }

            @Override
            protected void onPostExecute(String results) {
                onSyncFinished( results );
            }
        }.execute();
    }

    private void synchronizeInBackgroundWithDelay( final int timeInSeconds ) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronizeInBackground();
            }
        };

        final Handler timerHandler = new Handler( Looper.getMainLooper() );
        // Converted to milliseconds in int arithmetic; a period of 300 seconds posts after 300000
        // ms.
        timerHandler.postDelayed(runnable, timeInSeconds * 1000 );
    }

    public abstract String sync();
    public abstract boolean needToSynchronize();
    public abstract boolean didSuccess( final String results );
}
