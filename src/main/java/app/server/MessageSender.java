package app.server;

public class MessageSender {
    /**
     * Thin entry point that forwards to FlutterBridge.sendOrQueue with the same arguments.
     */
    public static void send(String data, boolean immediate, boolean forceQueue) {
        FlutterBridge.sendOrQueue(data, immediate, forceQueue);
    }

    public static void warmUp() {}
}
