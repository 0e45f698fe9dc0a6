package org.teltarel.otaku;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.teltarel.otaku.ui.MainFlutterActivity;

/** Starts the app as Android does and plays the Dart side through the engine's messenger. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * The app keeps the first activity's application in singletons (web requests, sniffing), and
     * Robolectric makes a new application for each test: keep them alive.
     */
    private static final List<MainFlutterActivity> STARTED = new ArrayList<>();

    protected MainFlutterActivity activity;

    protected BinaryMessenger messenger;

    /** What the app sent to Dart, in order. */
    protected final List<Message> toDart = Collections.synchronizedList(new ArrayList<>());

    /** Dart's answer to the app's calls; null answers "not implemented". */
    protected volatile MethodChannel.MethodCallHandler dartHandler;

    /**
     * One message the app sent to Dart, kept for assertions.
     */
    public static class Message {
        public final String channel;
        public final String method;
        public final Object arguments;

        Message(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /**
     * Filled by whichever thread answers. Tests read it after done turns true.
     */
    public static class Reply implements MethodChannel.Result {
        /**
         * volatile because a handler thread sets it while waitFor polls it on the test thread.
         */
        public volatile boolean done;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainFlutterActivity.class).setup().get();
        STARTED.add(activity);
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Records every message, including those that expect no reply, before any answer is given.
        messenger.setDartHandler((channel, method, arguments, reply) -> {
            toDart.add(new Message(channel, method, arguments));
            // reply is null for messages that expect no answer, such as events.
            if (reply != null) {
                if (dartHandler == null) {
                    reply.notImplemented();
                } else {
                    dartHandler.onMethodCall(new io.flutter.plugin.common.MethodCall(method, arguments), reply);
                }
            }
        });
    }

    /** A call's argument map, from key and value pairs. */
    protected static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Keys at even indexes with values after them: args("value", "x") gives {value=x}. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Calls the channel as Dart does and waits for the reply. */
    protected Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // The reply may come later and from another thread, so the call waits for it instead of
        // reading it now.
        messenger.invokeFromDart(channel, method, arguments, reply);
        waitFor(() -> reply.done);
        return reply;
    }

    /** The value of a successful reply. */
    protected Object success(String channel, String method, Object arguments) {
        Reply reply = call(channel, method, arguments);
        assertTrue(method + " failed: " + reply.errorCode + " " + reply.errorMessage,
                reply.errorCode == null && !reply.notImplemented);
        return reply.value;
    }

    /** Runs the main thread and lets background threads work until the condition holds (10 s at most). */
    protected void waitFor(BooleanSupplier condition) {
        // Uses real time, because background threads are not driven by the paused looper clock.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pass(10);
        }
    }

    /** Lets millis pass on the app's clock and in real time. */
    protected void pass(long millis) {
        // Runs due main-thread tasks first, so work that starts background threads begins before
        // the sleep.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Advances Robolectric's paused clock, so postDelayed tasks due within millis run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The messages sent to Dart on a channel so far. */
    protected List<Message> sent(String channel) {
        List<Message> messages = new ArrayList<>();
        // Iterating a synchronized list needs its lock, because the messenger adds to it from
        // other threads.
        synchronized (toDart) {
            for (Message message : toDart) {
                if (message.channel.equals(channel)) {
                    messages.add(message);
                }
            }
        }
        // A copy, so the caller may iterate it while new messages arrive.
        return messages;
    }
}
