/*
 * Run as a Runnable, it reads the capabilities of the active network and stores 1 in WifiConnector
 * when they include Wi-Fi transport, else 0; no active network also gives 0.
 */
package checker;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import manager.WifiConnector;

/**
 * Checks whether the phone's active network is Wi-Fi and records it in WifiConnector.
 */
public class WifiConnChecker implements Runnable {
    private final Context context;

    public WifiConnChecker(Activity activity) {
        // Only the application context is kept, so the checker holds no reference to the activity.
        context = activity.getApplicationContext();
    }

    @Override
    public void run() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        boolean onWifi = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        WifiConnector.getInstance().updateStatus(onWifi ? 1 : 0);
    }
}
