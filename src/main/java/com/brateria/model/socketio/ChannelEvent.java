/*
 * Common contract for socket events that belong to one channel, exposing that channel's
 * identifier.
 */
package com.brateria.model.socketio;

public interface ChannelEvent {
    String getChannelUuid();
}
