package app.server;

import in.mellavo.common.flutter.FlutterBridge;

public class MessageSender {
    /**
     * Thin entry point that forwards to FlutterBridge.sendDataToFlutterModule with the same arguments.
     */
    public static void send(String data, boolean immediate, boolean forceQueue) {
        FlutterBridge.sendDataToFlutterModule(data, immediate, forceQueue);
    }

    public static void warmUp() {}
}
