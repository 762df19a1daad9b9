/*
 * Wraps WifiManager and ConnectivityManager for the device tasks, always on the application
 * context. Joining a network goes one of two ways: from SDK 29 a network request built from a
 * Wi-Fi specifier, before that a WifiConfiguration that is added and enabled through WifiManager.
 */
package helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

/**
 * Wi-Fi operations of the device tasks.
 */
public class WifiHelper {
    private final Context context;
    private final WifiManager wifiManager;

    private WifiHelper(Context context) {
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiHelper getInstance(Context context) {
        // No instance is cached; each call builds its own helper.
        return new WifiHelper(context);
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void openWifi() {
        if (!wifiManager.isWifiEnabled()) {
            // Wi-Fi is switched on only when it is off.
            wifiManager.setWifiEnabled(true);
        }
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    /**
     * The SSID the phone is joined to, without quotes.
     */
    public String getCurrentSsid() {
        String ssid = wifiManager.getConnectionInfo().getSSID();
        // Every double quote is removed, so a reported "Home" becomes Home.
        return ssid == null ? null : ssid.replace("\"", "");
    }

    /**
     * Joins the network; a null or empty password joins an open one. From SDK 29 this asks for
     * the network with a request for that SSID.
     */
    public boolean connectWifi(String ssid, String pwd) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The result is true as soon as the request is filed; the callback passed in overrides
            // nothing, so the outcome is not awaited here.
            requestNetwork(context, ssid, pwd, new ConnectivityManager.NetworkCallback());
            return true;
        }
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and passphrase in double quotes, e.g. Home becomes
        // "Home".
        config.SSID = "\"" + ssid + "\"";
        if (TextUtils.isEmpty(pwd)) {
            // Without a password the entry allows no key management, so it describes an open
            // network.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + pwd + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        // addNetwork gives -1 when the entry is refused; true asks enableNetwork to disable the
        // other configured networks.
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    public void removeNetwork(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        for (WifiConfiguration config : configs) {
            // Every entry with the quoted SSID is removed, not only the first one.
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                wifiManager.removeNetwork(config.networkId);
            }
        }
    }

    /**
     * Asks for the Wi-Fi network with that SSID, one without internet capability such as a
     * device's own AP; the callback hears when it is available.
     */
    public static void requestNetwork(Context context, String ssid, String pwd, ConnectivityManager.NetworkCallback callback) {
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (!TextUtils.isEmpty(pwd)) {
            // With no password the specifier stays open.
            specifier.setWpa2Passphrase(pwd);
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier.build())
                .build();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.requestNetwork(request, callback);
    }
}
