/*
 * Keeps one process-wide record of the active network's type and name, refreshed by a connectivity
 * broadcast receiver, and passes changes on to registered listeners. The first getInstance call
 * builds the observer, reads the current network and then registers the receiver. Each register
 * call gets the current value through a message posted to the main thread. Later calls come only
 * when onReceive finds that the type differs from the previous one.
 */
package com.ts.lib.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches connectivity for the whole process and tells each listener the network type
 * (a ConnectivityManager TYPE_* value, -1 when offline) and its name ("WIFI", "MOBILE", "OFFLINE"),
 * on the main thread: once when it registers, then whenever the type changes.
 */
public final class NetworkTypeObserver {

    public interface Listener {
        void onNetworkTypeChanged(int networkType, String networkFlag);
    }

    private static final int TYPE_OFFLINE = -1;
    /**
     * Built lazily under the class lock; it keeps the application context rather than the
     * caller's, since it lives as long as the process.
     */
    private static NetworkTypeObserver instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener can register while onReceive iterates, without a
     * concurrent-modification failure.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ConnectivityManager connectivityManager;
    private int networkType = TYPE_OFFLINE;
    private String networkFlag = "OFFLINE";

    public static synchronized NetworkTypeObserver getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkTypeObserver(context.getApplicationContext());
        }
        return instance;
    }

    private NetworkTypeObserver(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reads the network before the receiver exists, so a listener that registers straight away
        // gets a real value instead of the OFFLINE default.
        update();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int oldType = networkType;
                update();
                // Only the type is compared, so a repeated broadcast, or a new name with the same
                // type, reaches no listener.
                if (networkType != oldType) {
                    for (Listener listener : listeners) {
                        listener.onNetworkTypeChanged(networkType, networkFlag);
                    }
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The listener is called later on the main thread, so a player that registers from its
     * constructor is complete by then.
     */
    public void register(Listener listener) {
        listeners.add(listener);
        mainHandler.post(() -> listener.onNetworkTypeChanged(networkType, networkFlag));
    }

    /**
     * With no active network, or one that is not yet connected, both fields fall back to the
     * offline values.
     */
    private void update() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        networkType = connected ? info.getType() : TYPE_OFFLINE;
        networkFlag = connected ? info.getTypeName() : "OFFLINE";
    }
}
