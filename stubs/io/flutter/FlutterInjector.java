package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

/** Stand-in for the engine's FlutterInjector: one FlutterLoader per process. */
public final class FlutterInjector {
    /**
     * Fixed once the class loads; the engine's injector can be replaced with setInstance.
     */
    private static final FlutterInjector INSTANCE = new FlutterInjector();
    private final FlutterLoader flutterLoader = new FlutterLoader();

    public static FlutterInjector instance() {
        return INSTANCE;
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }
}
