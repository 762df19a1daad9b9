/*
 * Checks that the push receiver hands custom messages, opened notifications and alias results to
 * the static hooks the app registers. Payloads land in a blocking queue that is polled with a
 * timeout, because an opened notification can reach a listener set after it arrived. Both static
 * hooks are cleared after each test so that no listener outlives it.
 */
package cs.boantong.common.receiver;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> arrived = new LinkedBlockingQueue<>();
    /**
     * Every delivered payload string goes straight into the queue.
     */
    private final MyReceiver.NotifyArrivedCallback listener = arrived::add;

    @After
    public void tearDown() {
        MyReceiver.setNotifyArrived(null);
        MyReceiver.aliasOperatorResponse = null;
    }

    private static NotificationMessage opened(String extras) {
        NotificationMessage message = new NotificationMessage();
        message.appId = "com.aithinker.iot.aihome";
        message.notificationExtras = extras;
        return message;
    }

    @Test
    public void pushMessagesReachTheApp() throws Exception {
        MyReceiver.setNotifyArrived(listener);
        CustomMessage custom = new CustomMessage();
        custom.appId = context.getPackageName();
        custom.extra = "{\"cmd\":\"on\"}";
        new MyReceiver().onMessage(context, custom);
        // The custom message's extra string reaches the listener unchanged.
        assertEquals("{\"cmd\":\"on\"}", arrived.poll(1, TimeUnit.SECONDS));

        new MyReceiver().onNotifyMessageOpened(context, opened("{\"page\":\"device\"}"));
        assertEquals("{\"page\":\"device\"}", arrived.poll(1, TimeUnit.SECONDS));

        // One-element arrays let the lambda store the result code and alias, since captured locals
        // must stay effectively final.
        int[] code = {-1};
        String[] alias = {null};
        MyReceiver.aliasOperatorResponse = (resultCode, newAlias) -> {
            code[0] = resultCode;
            alias[0] = newAlias;
        };
        JPushMessage result = new JPushMessage();
        result.setErrorCode(0);
        result.setAlias("user_1");
        // The alias result is passed on with its error code and its alias as given.
        new MyReceiver().onAliasOperatorResult(context, result);
        assertEquals(0, code[0]);
        assertEquals("user_1", alias[0]);
    }

    @Test
    public void openedNotificationWaitsForALateListener() throws Exception {
        new MyReceiver().onNotifyMessageOpened(context, opened("{\"page\":\"device\"}"));
        // No listener is set yet, and the opened notification must still reach one registered 500
        // ms later, within the 3 s poll.
        Thread.sleep(500);
        MyReceiver.setNotifyArrived(listener);
        assertEquals("{\"page\":\"device\"}", arrived.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void openedNotificationWithoutExtrasReachesNothing() throws Exception {
        MyReceiver.setNotifyArrived(listener);
        new MyReceiver().onNotifyMessageOpened(context, opened(""));
        // An empty extras string delivers nothing within half a second.
        assertNull(arrived.poll(500, TimeUnit.MILLISECONDS));
    }
}
