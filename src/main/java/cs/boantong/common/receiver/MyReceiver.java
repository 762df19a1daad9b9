/*
 * Receives JPush callbacks and forwards their payloads to callers registered in static fields.
 * Alias operation results go to a volatile callback. Custom message extras and opened-notification
 * extras go to a listener held through a weak reference. Opened notifications are delivered on a
 * new thread that retries once after a pause, for when no listener is registered yet. The class
 * also holds one static ringtone, which playRingtone starts and stopRingtone stops.
 */
package cs.boantong.common.receiver;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class MyReceiver extends JPushMessageReceiver {
    public static final String REMOTE_NOTI_LOGOUT = "remoteNotiLogout";
    /**
     * Assigned by callers and read on the receiver's thread; being volatile, an assignment made on
     * another thread is seen here.
     */
    public volatile static AliasOperatorCallback aliasOperatorResponse;
    /**
     * Held weakly so the receiver does not keep the listener alive; once it is collected,
     * deliveries are skipped.
     */
    private static WeakReference<NotifyArrivedCallback> notifyArrivedListener;
    /**
     * Shared by playRingtone and stopRingtone; non-null only while a looked-up ringtone is kept.
     */
    private static Ringtone ringtone;
    private static Uri ringtoneUri;

    private void playRingtone(Context context, int idx) {
        // A ringtone that is still playing is left alone, so repeated calls do not restart or
        // overlap it.
        if (ringtone != null && ringtone.isPlaying()) {
            return;
        }
        // Cleared before the lookup, so a lookup that fails or is skipped leaves no stale ringtone
        // for stopRingtone.
        ringtone = null;
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        Cursor cursor = ringtoneManager.getCursor();
        try {
            // idx is a row of the manager's cursor; an index past the end, such as 5 with 3 rows,
            // plays nothing.
            if (idx >= cursor.getCount()) {
                cursor.close();
                return;
            }
            ringtone = ringtoneManager.getRingtone(idx);
            // setLooping and setVolume exist only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.setLooping(false);
                ringtone.setVolume(1f);
            }
            ringtone.play();
        } catch (Exception e) {
            // A failed lookup or play is only printed; the cursor is still closed below.
            e.printStackTrace();
        }
        cursor.close();
    }

    public static void setNotifyArrived(NotifyArrivedCallback callback) {
        // A null argument removes the listener.
        if (callback == null) {
            notifyArrivedListener = null;
        } else {
            notifyArrivedListener = new WeakReference<>(callback);
        }
    }

    /**
     * Reads the reference and its listener once, so one cleared or collected meanwhile gives null
     * rather than being called.
     */
    private static NotifyArrivedCallback arrivedListener() {
        Reference<NotifyArrivedCallback> ref = notifyArrivedListener;
        return ref != null ? ref.get() : null;
    }

    public static void stopRingtone() {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        // Cleared even when nothing was playing.
        ringtone = null;
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage message) {
        if (aliasOperatorResponse != null) {
            // The error code and alias are passed through unchanged; with no callback registered,
            // the result is dropped.
            aliasOperatorResponse.onResult(message.getErrorCode(), message.getAlias());
        }
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);

        NotifyArrivedCallback listener = arrivedListener();
        if (listener != null) {
            // Forwards the custom message's extra string on the calling thread.
            listener.onArrived(customMessage.extra);
        }
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageOpened(context, notificationMessage);
        Log.e("TAG", "onNotifyMessageOpened: " + JPushInterface.getRegistrationID(context));

        String notificationExtras = notificationMessage.notificationExtras;
        // Null or empty extras are not forwarded.
        if (TextUtils.isEmpty(notificationExtras)) {
            return;
        }
        // Give the listener some time to register when the app is launched from the notification
        new Thread(() -> {
            // The first attempt is immediate; if no listener exists, it sleeps 1500 ms and tries
            // once more, then drops the extras.
            NotifyArrivedCallback listener = arrivedListener();
            if (listener != null) {
                listener.onArrived(notificationExtras);
            } else {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    // An interrupt only shortens the pause; the second attempt still runs.
                    Log.e("TAG", "onMessage: ", e);
                }
                listener = arrivedListener();
                if (listener != null) {
                    listener.onArrived(notificationExtras);
                }
            }
        }).start();
    }

    /**
     * Receives the raw extras string of a message or an opened notification.
     */
    public interface NotifyArrivedCallback {
        void onArrived(String content);
    }

    public interface AliasOperatorCallback {
        /**
         * Receives the error code and alias of a JPush alias operation.
         */
        void onResult(int resultCode, String newAlias);
    }
}
