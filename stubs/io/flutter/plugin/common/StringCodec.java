package io.flutter.plugin.common;

/** Stand-in for the engine's StringCodec: a channel of strings. */
public final class StringCodec implements MessageCodec<String> {
    public static final StringCodec INSTANCE = new StringCodec();

    private StringCodec() {
    }
}
