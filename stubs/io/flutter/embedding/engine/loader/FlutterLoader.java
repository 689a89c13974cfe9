package io.flutter.embedding.engine.loader;

/** Stand-in for the engine's FlutterLoader: Flutter assets sit under flutter_assets/ in the APK. */
public class FlutterLoader {
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
