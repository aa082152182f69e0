package com.ixlevan.usarock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device state that cache work depends on, readable without a Context: whether the storage
 * for cached files is ready, and whether a network is there to download over. The screens call
 * {@link #init(Context)} when they are created, so the network can be asked later.
 */
public final class NetworkState {
    private static Context appContext;

    private NetworkState() {
    }

    /**
     * Keeps the application context for later network checks.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns true while external storage is mounted, so cached files can be trusted and written.
     */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true while a network is connected, so downloads may start. Before
     * {@link #init(Context)} there is nothing to ask, and the network is taken as there.
     */
    public static boolean isAvailable() {
        Context context = appContext;
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
