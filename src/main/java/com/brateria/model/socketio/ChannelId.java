/*
 * Wraps a single channel identifier; the no-argument constructor leaves it null.
 */
package com.brateria.model.socketio;

class ChannelId {

    public String getUuid() {
        return uuid;
    }

    private String uuid;

    public ChannelId() {
    }

    public ChannelId(String uuid) {
        this.uuid = uuid;
    }

}
