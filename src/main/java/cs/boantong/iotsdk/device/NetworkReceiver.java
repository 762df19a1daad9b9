/*
 * Converts Wi-Fi broadcasts into numeric status codes and forwards each one, with its action, to
 * the current DeviceTask's statusChange. An authentication error gives 11. A failed or
 * disconnected state gives 13, and so does an idle state with no active network. Wi-Fi hardware
 * becoming enabled passes on the WIFI_STATE_ENABLED value, and a connected network gives 12.
 * Nothing is forwarded when no task exists.
 */
package cs.boantong.iotsdk.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * NetworkListener
 */
public class NetworkReceiver extends BroadcastReceiver {
    public static final int CODE_ONE = 1;
    public static final int CODE_TWO = 2;
    public static final int CODE_THREE = 3;
    public static final int CODE_FOUR = 4;
    public static final int CODE_FIVE = 5;

    public final void notifyStatus(final String action, final int networkStatus) {

        // The task is looked up on every broadcast, so the status reaches whichever task is
        // current.
        DeviceTask task = DeviceTask.getInstance();
        if (task != null) {
            task.statusChange(action, networkStatus);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i("NetworkReceiver", "+++++++NetworkReceiver,action=" + intent.getAction());

        //监听wifi连接状态
        if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
            // This check and the state check below both run, so one broadcast can notify twice.
            if (supplicantError == WifiManager.ERROR_AUTHENTICATING) {
                notifyStatus(intent.getAction(), 11);
            }

            SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(supplicantState);
            Log.i("NetworkReceiver", "+++++++NetworkReceiver,state=" + state);
            if (state == NetworkInfo.DetailedState.CONNECTING) {
                //连接中
            } else if (state == NetworkInfo.DetailedState.FAILED
                    || state == NetworkInfo.DetailedState.DISCONNECTED) {
                //连接失败 / 断开连接
                notifyStatus(intent.getAction(), 13);
            } else if (state == NetworkInfo.DetailedState.IDLE) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // An idle state counts as a failure only when no active network exists.
                NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
                if (ni == null) {
                    //无可用网络
                    notifyStatus(intent.getAction(), 13);
                }
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            //监听WIFI硬件开启 （wifi硬件状态）
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            Log.i("NetworkReceiver", "+++++++NetworkReceiver,state=" + state);
            // Only the enabled state is forwarded, with the state value itself as the status.
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                notifyStatus(intent.getAction(), state);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            //监听wifi连接状态 (连接信息)
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                NetworkInfo.State state = info.getState();
                Log.i("NetworkReceiver", "+++++++NetworkReceiver,state=" + state);
                // Sends 12 on connect, which is the status ListSsidTask expects from Android 10
                // onward.
                if (state == NetworkInfo.State.CONNECTED) {
                    //连接成功
                    notifyStatus(intent.getAction(), 12);
                }
            }
        }
    }
}
