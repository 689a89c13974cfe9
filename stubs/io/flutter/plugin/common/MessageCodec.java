package io.flutter.plugin.common;

/** Stand-in for the engine's MessageCodec: names the type a message channel carries. */
public interface MessageCodec<T> {
}
