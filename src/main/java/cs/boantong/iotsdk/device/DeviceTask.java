/*
 * Serves as the base for device tasks that run as Runnables inside a Cordova plugin class. It
 * keeps the current task in a static slot that subclasses fill from getInstance. It also offers a
 * static key-value store shared by all tasks. Subclasses receive broadcast status changes, returns
 * from system pages and activity results. A Future stored through setFuture lets taskQuit cancel a
 * running task.
 */
package cs.boantong.iotsdk.device;

import java.util.HashMap;
import java.util.concurrent.Future;

import org.apache.cordova.CordovaPlugin;

public abstract class DeviceTask extends CordovaPlugin implements Runnable {

    final static String StorageKey_bleDevice = "bleDevice";
    static DeviceTask instance;
    /**
     * setStorage and removeStorage lock the map; getStorage reads it without the lock.
     */
    static HashMap<String, Object> shareStorage = new HashMap<>();
    /**
     * Null until setFuture is called, usually by whoever submitted the task.
     */
    Future future;

    public static DeviceTask getInstance() {
        return instance;
    }

    public static Object getStorage(String key) {
        return shareStorage.get(key);
    }

    public static void removeStorage(String key) {
        synchronized (shareStorage) {
            shareStorage.remove(key);
        }
    }

    public static void setStorage(String key, Object value) {
        synchronized (shareStorage) {
            shareStorage.put(key, value);
        }
    }

    public abstract void backFromSystemPage(int requestCode);

    public void close() {
    }

    public abstract void handleActivityResult(int requestCode, int resultCode);

    public void setFuture(Future future) {
        this.future = future;
    }

    public abstract void statusChange(String action, int statusCode);

    /**
     * Clears the shared slot while it still holds this task, so a newer task that replaced it
     * stays.
     */
    public void taskDone() {
        if (instance == this) {
            instance = null;
        }
    }

    public void taskQuit() {
        if (future != null) {
            // cancel(true) interrupts the running thread, which a subclass's sleeps and waits
            // react to; without a future, nothing is cancelled.
            future.cancel(true);
        }
    }
}
