package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Stand-in for the engine's DartExecutor. There is no Dart VM: the "Dart program" is whoever sets
 * {@link #dartProgram} (the console or a test). It calls native method handlers with
 * {@link #invokeMethod} and receives every message the native side sends.
 */
public class DartExecutor implements BinaryMessenger {
    /** The Dart side: receives what native code sends on a message channel. */
    public interface DartProgram {
        void onMessage(String channel, Object message);
    }

    public static DartProgram dartProgram;

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, Object message) {
        if (dartProgram != null) {
            dartProgram.onMessage(channel, message);
        }
    }

    /**
     * Dart calling a method on a channel; a channel without a handler answers notImplemented, and
     * a handler that throws answers an "error" with the exception's message.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            // Flutter sends the stack trace as error details; this stub sends null.
            result.error("error", e.getMessage(), null);
        }
    }
}
