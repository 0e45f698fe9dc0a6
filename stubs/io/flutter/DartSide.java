package io.flutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start, part of the Flutter stand-in (not a test): under Robolectric, the Android host here,
 * Android starts the app's Application and its launcher activity; then this class plays the Dart
 * side from a file, one line a call: {@code <channel> <method> [JSON arguments]}, or {@code wait <ms>}
 * to let background work and the main thread run that long. It prints each reply and, as they come,
 * the messages that the app sends to Dart, which answers the app's calls "not implemented".
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DartSide {

    public static void main(String[] args) {
        System.setProperty("dart.calls", args[0]);
        Result result = JUnitCore.runClasses(DartSide.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        FlutterActivity activity = (FlutterActivity) Robolectric.buildActivity(activityClass).setup().get();
        System.out.println("started " + activity.getClass().getName());
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartHandler((channel, method, arguments, reply) -> {
            System.out.println("to Dart " + channel + (method == null ? "" : " " + method) + ": "
                    + (arguments instanceof String ? arguments : JSON.toJSONString(arguments)));
            if (reply != null) {
                reply.notImplemented();
            }
        });
        for (String line : Files.readAllLines(Paths.get(System.getProperty("dart.calls")))) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            if (parts[0].equals("wait")) {
                run(Long.parseLong(parts[1]));
                continue;
            }
            Object arguments = parts.length < 3 ? null : plain(JSON.parse(parts[2]));
            messenger.invokeFromDart(parts[0], parts[1], arguments, new Reply(parts[0] + " " + parts[1]));
            run(0);
        }
    }

    /** Lets the main thread run, and the background threads, for millis of the app's clock and of real time. */
    static void run(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (long left = millis; left > 0; left -= 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
        }
    }

    /** Dart's standard codec hands Java HashMaps, ArrayLists and boxed values. */
    static Object plain(Object json) {
        if (json instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            ((Map<?, ?>) json).forEach((key, value) -> map.put(String.valueOf(key), plain(value)));
            return map;
        } else if (json instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) json).forEach(value -> list.add(plain(value)));
            return list;
        } else if (json instanceof Number && !(json instanceof Integer) && !(json instanceof Long)) {
            return ((Number) json).doubleValue();
        }
        return json;
    }

    static class Reply implements MethodChannel.Result {
        private final String call;

        Reply(String call) {
            this.call = call;
        }

        @Override
        public void success(Object result) {
            System.out.println("reply " + call + ": " + JSON.toJSONString(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println("error " + call + ": " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            System.out.println("not implemented " + call);
        }
    }
}
