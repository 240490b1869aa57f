/*
 * Reports network availability asynchronously: execute() starts an AsyncTask that asks
 * ConnectivityManager for the active network in the background, then, back on the UI thread, logs
 * the result and calls onOnline or onOffline, which subclasses supply.
 */
package com.evvador.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

public abstract class OnlineChecker
{
    public static final String TAG = "OnlineChecker";

    private Context context;

    public OnlineChecker(Context context)
    {
        this.context = context;
    }

    /**
     * A new task per call, so execute can be called repeatedly.
     */
    public void execute()
    {
        isOnlineTask task = new isOnlineTask();
        task.execute();
    }

    public abstract void onOnline();
    public abstract void onOffline();

    private class isOnlineTask extends AsyncTask<Boolean, Void, Boolean>
    {
        /**
         * True when an active network exists and is connected or connecting; this reflects the
         * device's network state, not whether any server answers.
         */
        public boolean isInternetAvailable()
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnectedOrConnecting());
        }
        @Override
        protected void onPreExecute() { super.onPreExecute(); }

        @Override
        protected Boolean doInBackground(Boolean... params)
        {
            return isInternetAvailable();
        }

        @Override
        protected void onPostExecute(Boolean online)
        {
            AppSingleton.getInstance().database.logCatHelper.insert_D(TAG, "isOnline = " + online);

            if(online)
                onOnline();
            else
                onOffline();
        }
    }
}
