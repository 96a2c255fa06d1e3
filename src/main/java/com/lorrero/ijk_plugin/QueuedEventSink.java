package com.lorrero.ijk_plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import io.flutter.plugin.common.EventChannel;

/**
 * An EventSink that queues events while no delegate is set and flushes them, in order, when one
 * is given. While a delegate is set, events go straight to it.
 */
public class QueuedEventSink implements EventChannel.EventSink {
    private final List<Consumer<EventChannel.EventSink>> queue = new ArrayList<>();
    private EventChannel.EventSink delegate;

    public void setDelegate(EventChannel.EventSink delegate) {
        this.delegate = delegate;
        if (delegate != null) {
            for (Consumer<EventChannel.EventSink> event : queue) {
                event.accept(delegate);
            }
            queue.clear();
        }
    }

    @Override
    public void success(Object event) {
        send(sink -> sink.success(event));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        send(sink -> sink.error(errorCode, errorMessage, errorDetails));
    }

    private void send(Consumer<EventChannel.EventSink> event) {
        if (delegate != null) {
            event.accept(delegate);
        } else {
            queue.add(event);
        }
    }
}
