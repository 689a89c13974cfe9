package io.flutter.plugin.common;

/**
 * Stand-in for the engine's BinaryMessenger. Channel traffic stays in the process as Java
 * objects instead of encoded bytes.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, Object message);
}
