package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

import org.teltarel.otaku.otaku_webview_plugin.OtakuWebviewPlugin;
import org.teltarel.otaku.site_engine.SiteEnginePlugin;

/**
 * Registers the app's plugin packages on the engine (Flutter's tool writes this class from them).
 */
public final class GeneratedPluginRegistrant {
    /**
     * Each call adds new instances of both plugins to the given engine's plugin registry.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new SiteEnginePlugin());
        flutterEngine.getPlugins().add(new OtakuWebviewPlugin());
    }
}
