package com.landalin.app;

import java.io.IOException;

/**
 * A Server-Sent Events line parser. It is fed the stream one line at a time, collects
 * the fields of the frame in progress, and hands every finished frame to the listener
 * when a blank line ends it.
 */
final class Sse {

    /** A finished frame. `event` defaults to "message"; it is never null. */
    interface Listener {
        void onEvent(String id, String event, String data) throws IOException;
    }

    private final Listener listener;

    private String lastId;
    private StringBuilder data;
    private String event;
    private String pendingId;

    /** @param lastId the id the last dispatched frame carried, if a previous stream set one */
    Sse(Listener listener, String lastId) {
        this.listener = listener;
        this.lastId = lastId;
    }

    String lastId() {
        return lastId;
    }

    /**
     * Fed one line at a time with the line ending already removed; an empty line ends the frame.
     */
    void line(String line) throws IOException {
        if (line.isEmpty()) {
            dispatch();
            return;
        }
        // A comment line.
        if (line.startsWith(":")) return;

        int colon = line.indexOf(':');
        // A line with no colon is a field name with an empty value, so a bare "data" adds an empty
        // data line.
        String field = colon < 0 ? line : line.substring(0, colon);
        String value = colon < 0 ? "" : line.substring(colon + 1);
        // Only one leading space is dropped: "data:  x" keeps " x".
        if (value.startsWith(" ")) value = value.substring(1);

        switch (field) {
            case "event" -> event = value;
            case "data" -> {
                // Data lines are joined with '\n': "data: a" then "data: b" gives "a\nb".
                if (data == null) data = new StringBuilder(value);
                else data.append('\n').append(value);
            }
            // W3C: an id containing NUL is ignored outright.
            case "id" -> {
                if (value.indexOf('\0') < 0) pendingId = value;
            }
            default -> { }  // `retry` and anything we do not know about
        }
    }

    private void dispatch() throws IOException {
        // A frame with no data line dispatches nothing, but it still clears the fields and can
        // still move lastId.
        String payload = data == null ? null : data.toString();
        String name = event != null ? event : "message";
        String id = pendingId;

        data = null;
        event = null;
        pendingId = null;
        // A frame without an id keeps the previous lastId. An empty id ("id:") clears it to null.
        if (id != null) lastId = id.isEmpty() ? null : id;

        // The id passed on is lastId, so it may come from an earlier frame.
        if (payload != null) listener.onEvent(lastId, name, payload);
    }
}
