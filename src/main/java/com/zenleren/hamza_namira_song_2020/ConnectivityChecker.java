/*
 * Tells whether a network is connected without the caller passing a Context. isAvailable gets the
 * Application through getApplicationContext and asks its ConnectivityManager for the active
 * network's NetworkInfo.
 */
package com.zenleren.hamza_namira_song_2020;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.InvocationTargetException;

public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * Whether the device has a connected network now, as ConnectivityManager reports it.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable, and so does a network that
        // exists but is not yet connected.
        return info != null && info.isConnected();
    }

    /**
     * The callers have no Context at hand, so the application is taken from
     * ActivityThread.currentApplication(), the process's own record of it. AudioCacheMap finds its
     * folder through it as well.
     */
    static Context getApplicationContext() {
        try {
            return (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Any reflection failure becomes an unchecked exception, so callers of isAvailable
            // need no catch.
            throw new IllegalStateException(e);
        }
    }
}
