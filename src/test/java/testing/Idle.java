package testing;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper until a condition holds, for work that answers from other threads. */
public class Idle {
    public static boolean idleUntil(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // A condition already true returns at once, without running the looper.
        while (!condition.getAsBoolean()) {
            // Time is checked only between rounds; each round sleeps 20 ms, then runs the main
            // looper's due tasks.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        return idleUntil(5000, condition);
    }
}
