/*
 * Tracks connectivity with a ConnectivityManager callback for cellular or Wi-Fi networks. The
 * callback keeps connectedStatus current and calls a listener when a network becomes available
 * after the first report. getInstance returns one shared instance that holds the listener and
 * state, and registerNetworkCallback registers once, using the context from HCFramework. The
 * nested receiver maps the active network type to a status code with the older NetworkInfo API.
 */
package com.alvolor.hcframework.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.util.Log;

import com.alvolor.hcframework.HCFramework;
import com.alvolor.hcframework.utils.CallbackListener;

public class NetworkChangeHandler {
    private static final String TAG = "HCFramework";

    /**
     * Created on the first getInstance call.
     */
    private static NetworkChangeHandler instance = null;
    private CallbackListener onReconnectedListener;
    /**
     * Stays false until the first onAvailable.
     */
    public boolean connectedStatus;
    /**
     * Separates the first availability report from later ones.
     */
    private boolean isFirstCallback = true;

    public static NetworkChangeHandler getInstance() {
        if (instance == null) {
            instance = new NetworkChangeHandler();
        }
        return instance;
    }

    public void onNetworkConnected() {
        Log.i(TAG, "NetworkChangeHandler: on network connected");
    }

    /**
     * Register network change callback.
     *
     * @param listener gets called when the network is reconnected
     */
    public void registerNetworkCallback(CallbackListener listener) {
        // Once a listener is set, later calls return without registering again or replacing it.
        if (onReconnectedListener != null) return;
        onReconnectedListener = listener;
        // A network that has either transport matches the request.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        ConnectivityManager connectivityManager = (ConnectivityManager) HCFramework.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                connectedStatus = true;
                // ConnectivityManager calls onAvailable soon after registration if a matching
                // network already exists, so the first call is the initial state, not a reconnect.
                // Example: Wi-Fi is up at registration and only a log line is written; Wi-Fi is
                // then lost and comes back, and the listener runs.
                if (isFirstCallback) {
                    isFirstCallback = false;
                    Log.i(TAG, "NetworkChangeHandler: on network available.");
                } else {
                    Log.i(TAG, "NetworkChangeHandler: on network reconnected.");
                    if (onReconnectedListener != null) {
                        onReconnectedListener.onCallback();
                    }
                }
            }

            @Override
            public void onLost(Network network) {
                Log.i(TAG, "NetworkChangeHandler: on network lost");
                // isFirstCallback is not reset here, so every later onAvailable counts as a
                // reconnect.
                connectedStatus = false;
            }
        };
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    public static class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * The TYPE_ and NETWORK_STATUS_ constants share the values 0 to 2.
         */
        public static final int TYPE_NOT_CONNECTED = 0;
        public static final int TYPE_WIFI = 1;
        public static final int TYPE_MOBILE = 2;

        public static final int NETWORK_STATUS_NOT_CONNECTED = 0;
        public static final int NETWORK_STATUS_WIFI = 1;
        public static final int NETWORK_STATUS_MOBILE = 2;

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }

        /**
         * When there is no active network, or it is neither Wi-Fi nor mobile (Ethernet, for
         * example), the result is TYPE_NOT_CONNECTED.
         */
        private int getConnectivityStatus(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (null != activeNetwork) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return TYPE_WIFI;
                }
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return TYPE_MOBILE;
                }
            }
            return TYPE_NOT_CONNECTED;
        }

        /**
         * Maps TYPE_* to NETWORK_STATUS_* with the same numbers.
         */
        int getNetworkStatus(Context context) {
            int conn = getConnectivityStatus(context);
            // Starts at not-connected, so any code outside the three known ones also maps to
            // not-connected.
            int status = NETWORK_STATUS_NOT_CONNECTED;
            if (conn == TYPE_WIFI) {
                status = NETWORK_STATUS_WIFI;
            } else if (conn == TYPE_MOBILE) {
                status = NETWORK_STATUS_MOBILE;
            } else if (conn == TYPE_NOT_CONNECTED) {
                status = NETWORK_STATUS_NOT_CONNECTED;
            }
            return status;
        }
    }
}
