/*
 * Robolectric tests that start the main activity through AppTestCase and drive its channels as
 * Dart would, checking answers the Java side gives with no Dart handler. One test covers start-up:
 * window flags, that each channel answers, and an event sent to the miniapp basic channel. Others
 * round-trip the util channel's zlib and gzip compressions and check errors for foreign data,
 * enter picture-in-picture and open an external player before and after the plugin reattaches to a
 * recreated activity, and check the push service is declared and starts.
 */
package org.teltarel.otaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.teltarel.otaku.core.event.EventManager;
import org.teltarel.otaku.plugin.VideoPlugin;
import org.teltarel.otaku.service.PushService;
import org.teltarel.otaku.ui.MainFlutterActivity;

/** The start, and what Java answers alone: util, video, push. */
public class AppTest extends AppTestCase {


    @Test
    public void startRegistersEveryPluginAndTheEventChannel() {
        // MyApplication.onCreate has run by the time the activity is built.
        assertTrue(MyApplication.getInstance() != null);
        // The window draws behind the system bars, with a status bar color of 0.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertEquals(0, activity.getWindow().getStatusBarColor());

        // Each successful answer shows a handler registered on that channel.
        assertEquals("success", success("connect://flutter/miniapp/js", "create", args("id", "start")));
        assertEquals(18, success("connect://flutter/js", "getJSEngineVersion", null));
        assertEquals("Android 15", success("otaku_webview_plugin", "getPlatformVersion", null));
        assertEquals(true, success("connect://flutter/webview", "stopAjax", null));
        // A known channel with an unknown method and a channel nobody handles both answer not
        // implemented.
        assertTrue(call("connect://flutter/util", "nothing", null).notImplemented);
        assertTrue(call("connect://flutter/unknown", "nothing", null).notImplemented);

        EventManager.getInstance().sendMessage(EventManager.EventType.SHOW_TOAST, "page", "hi");
        // The event goes out asynchronously, and the channel may carry other messages, so the test
        // waits for one naming page and then picks it out below.
        waitFor(() -> !sent("connect://flutter/miniapp/basic").isEmpty()
                && sent("connect://flutter/miniapp/basic").toString().contains("\"page\""));
        JSONObject event = null;
        for (Message message : sent("connect://flutter/miniapp/basic")) {
            JSONObject json = JSON.parseObject((String) message.arguments);
            if ("page".equals(json.getString("pageId"))) {
                event = json;
            }
        }
        // The event type travels as the enum's ordinal.
        assertEquals(EventManager.EventType.SHOW_TOAST.ordinal(), event.getIntValue("type"));
        assertEquals("hi", event.getString("message"));
    }

    @Test
    public void utilRoundTripsEachCompression() {
        // Chinese and a check mark exercise multi-byte UTF-8; 150 repeated characters give the
        // compressors something to shrink.
        String text = "Otaku 你好 ✓ " + String.join("", Collections.nCopies(50, "abc"));
        String zipped = (String) success("connect://flutter/util", "zipString", args("value", text));
        String gzipped = (String) success("connect://flutter/util", "gzipString", args("value", text));
        // Repetition makes even the Base64 of the compressed bytes shorter than the text.
        assertTrue(zipped.length() < text.length());
        // zlib and gzip streams differ in header and trailer, so the two outputs differ.
        assertFalse(zipped.equals(gzipped));
        assertEquals(text, success("connect://flutter/util", "unzipString", args("value", zipped)));
        assertEquals(text, success("connect://flutter/util", "ungzipString", args("value", gzipped)));
        // The empty text round-trips to "" through gzip.
        assertEquals("", success("connect://flutter/util", "ungzipString",
                args("value", success("connect://flutter/util", "gzipString", args("value", "")))));
    }

    @Test
    public void utilAnswersAnErrorForDataItDidNotCompress() {
        // Text that neither compressor produced gets the error code "error" rather than a crash.
        assertEquals("error", call("connect://flutter/util", "unzipString", args("value", "bm90IHppcA==")).errorCode);
        assertEquals("error", call("connect://flutter/util", "ungzipString", args("value", "bm90IHppcA==")).errorCode);
    }

    @Test
    public void videoEntersPictureInPictureAndOpensThePlayer() {
        assertEquals("success", success("connect://flutter/video", "entryPip", null));
        assertTrue(activity.isInPictureInPictureMode());

        assertEquals("success", success("connect://flutter/video", "openThirdPlayer",
                args("link", "http://127.0.0.1/movie.mp4")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/movie.mp4"), intent.getData());
        assertEquals("video/*", intent.getType());

        // A configuration change recreates the activity: Flutter reattaches the plugin to the new one.
        VideoPlugin video = new VideoPlugin();
        activity.getFlutterEngine().getPlugins().add(video);
        // The detach and reattach pair below moves the plugin to recreated, so entryPip now acts
        // on it.
        MainFlutterActivity recreated = Robolectric.buildActivity(MainFlutterActivity.class).setup().get();
        video.onDetachedFromActivityForConfigChanges();
        video.onReattachedToActivityForConfigChanges(new ActivityPluginBinding(recreated));
        assertEquals("success", success("connect://flutter/video", "entryPip", null));
        assertTrue(recreated.isInPictureInPictureMode());
    }

    @Test
    public void pushServiceIsDeclaredAndStarts() throws Exception {
        // getServiceInfo throws when the manifest lacks the service, failing the test.
        activity.getPackageManager().getServiceInfo(new ComponentName(activity, PushService.class), 0);
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        assertTrue(Robolectric.buildService(PushService.class).create().startCommand(0, 1).get() != null);
    }
}
