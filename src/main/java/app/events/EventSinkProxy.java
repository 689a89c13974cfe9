/*
 * Forwards events to a Dart listener over an event channel. The constructor's stream handler
 * stores the sink when Dart starts listening and clears it on cancel, and each EventSink method
 * relays its event only while a sink is stored.
 */
package app.events;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

/**
 * This class is the proxy to pass events to Dart.
 */
public class EventSinkProxy implements EventChannel.EventSink {
	private EventChannel.EventSink sink;

	public EventSinkProxy(BinaryMessenger messenger, String channelName) {
		EventChannel eventChannel = new EventChannel(messenger, channelName);
		eventChannel.setStreamHandler(
				new EventChannel.StreamHandler() {
					@Override
					public void onListen(Object arguments, EventChannel.EventSink eventSink) {
						sink = eventSink;
					}

					@Override
					public void onCancel(Object arguments) {
						sink = null;
					}
				});
	}

	@Override
	public void error(String errorCode, String errorMessage, Object errorDetails) {
		// Events sent while no Dart listener is attached are dropped, not queued.
		if (sink != null)
			sink.error(errorCode, errorMessage, errorDetails);
	}

	@Override
	public void endOfStream() {
		if (sink != null)
			sink.endOfStream();
	}

	@Override
	public void success(Object obj) {
		if (sink != null)
			sink.success(obj);
	}
}
