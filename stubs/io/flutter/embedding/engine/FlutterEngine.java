package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;

/** Stand-in for Flutter's engine (the Flutter host is not rebuilt): a messenger and its plugins. */
public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        // Unlike Flutter's engine, this registers no generated plugins.
        plugins = new PluginRegistry(context.getApplicationContext(), dartExecutor.getBinaryMessenger());
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
