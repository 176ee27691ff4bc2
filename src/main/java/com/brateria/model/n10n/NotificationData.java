package com.brateria.model.n10n;

import com.brateria.model.Post;
import com.brateria.util.ObjectUtils;
import com.google.gson.annotations.SerializedName;

/**
 * One push, parsed from the GCM extra "com.brateria.NOTIFICATION" and kept in NotificationState.
 * JSON keys: type, message, sound, unread_count, muted, channel, acting_user, post.
 */
public class NotificationData {
    private String type;
    private String message;
    private String sound;
    @SerializedName("unread_count")
    private int unreadCount;
    private boolean muted;
    private Channel channel;
    @SerializedName("acting_user")
    private User actingUser;
    private Post post;

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getSound() {
        return sound;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean isMuted() {
        return muted;
    }

    public Channel getChannel() {
        return channel;
    }

    public User getActingUser() {
        return actingUser;
    }

    public Post getPost() {
        return post;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NotificationData)) return false;
        NotificationData that = (NotificationData) o;
        return unreadCount == that.unreadCount && muted == that.muted
                && ObjectUtils.equals(type, that.type) && ObjectUtils.equals(message, that.message)
                && ObjectUtils.equals(sound, that.sound) && ObjectUtils.equals(channel, that.channel)
                && ObjectUtils.equals(actingUser, that.actingUser) && ObjectUtils.equals(post, that.post);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(type, message, sound, unreadCount, muted, channel, actingUser, post);
    }

    @Override
    public String toString() {
        return "NotificationData{type=" + type + ", message=" + message + ", channel="
                + (channel != null ? channel.getUuid() : null) + "}";
    }
}
