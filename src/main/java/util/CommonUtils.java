/*
 * Small shared helpers: Cordova results that can keep the web callback open, a location permission
 * check, the first local IPv4 address, and the hex text of a byte array.
 */
package util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Helpers shared by the device tasks.
 */
public class CommonUtils {

    /**
     * Sends an OK result with the message; keepCallback leaves the web side's callback open.
     */
    public static void sendResult(CallbackContext callbackContext, boolean keepCallback, String message) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }

    public static boolean hasLocationPermission(Context context) {
        // Only fine location counts; coarse permission alone gives false.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The phone's IPv4 address, or null when it has none besides loopback.
     */
    public static String getLocalIpAddress() {
        try {
            // Interfaces are walked in the order the system lists them, and the first non-loopback
            // IPv4 address wins, whichever network it belongs to.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // On failure the error is only logged and null is returned.
            e.printStackTrace();
        }
        return null;
    }

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes positive: -1 prints as ff and 10 as 0a, so
            // {10, -1} gives 0aff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
