/*
 * Models a user's subscription to a channel: read and unsubscribe timestamps, unread count,
 * inviter, notification setting, the channel itself and a list of post summaries. Gson maps it
 * through the nested adapter, which reads JSON keys in any order and writes all ten fields. Dates,
 * channel, posts and notification status go to adapters fetched from Gson once. equals and
 * hashCode cover the same ten fields, including the nested channel and posts list, so any
 * difference there makes two subscriptions unequal.
 */
package com.brateria.model;

import com.google.common.base.MoreObjects;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;
import com.brateria.util.ObjectUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class Subscription {
    /**
     * Has no getter or setter. Within this class it is assigned only by the adapter's read, yet it
     * takes part in equals, hashCode and the JSON output.
     */
    private String uuid;
    private Date created_at;
    private Date updated_at;
    private Date last_read;
    private Date unsubscribed_at;
    /**
     * Primitive, so a missing unread_count key leaves it at 0 rather than null.
     */
    private int unread_count;
    private String invited_by_uuid;
    private NotificationStatus notification_status;
    
    private Channel channel;
    /**
     * Summaries of posts in this subscription, each converted through the List<PostSummary>
     * adapter obtained from Gson.
     */
    private List<PostSummary> posts;
    
    /**
     * Package-private, so code outside com.brateria.model gets instances from the adapter and
     * cannot construct them directly.
     */
    Subscription() {}
    
    public void setChannel(Channel channel) {
        this.channel = channel;
    }
    
    public Channel getChannel() {
        return this.channel;
    }
    
    public void setPosts(List<PostSummary> posts) {
        this.posts = posts;
    }
    
    public List<PostSummary> getPosts() {
        return this.posts;
    }
    
    public void setInvitedByUuid(String uuid) {
        this.invited_by_uuid = uuid;
    }
    
    public String getInvitedByUuid() {
        return invited_by_uuid;
    }
    
    public void setUpdatedAt(Date updated_at) {
        this.updated_at = updated_at;
    }
    
    public Date getUpdatedAt() {
        return this.updated_at;
    }
    
    public void setCreatedAt(Date created_at) {
        this.created_at = created_at;
    }
    
    public Date getCreatedAt() {
        return this.created_at;
    }
    
    public void setUnreadCount(int unread_count) {
        this.unread_count = unread_count;
    }
    
    public int getUnreadCount() {
        return this.unread_count;
    }
    
    public void setNotificationStatus(NotificationStatus status) {
        notification_status = status;
    }
    
    public NotificationStatus getNotificationStatus() {
        return this.notification_status;
    }
    
    public Date getLastRead() {
        return this.last_read;
    }
    
    public void setLastRead(Date last_read) {
        this.last_read = last_read;
    }

    public void setUnsubscribedAt(Date date) {
        unsubscribed_at = date;
    }

    public Date getUnsubscribedAt() {
        return unsubscribed_at;
    }

    @Override
    public boolean equals(Object other) {
        // There is no identity shortcut, so even x.equals(x) runs every field comparison. The
        // getClass check keeps subclasses unequal to this class.
        if (other == null || getClass() != other.getClass())
            return false;
        Subscription another = (Subscription) other;

        // unread_count is boxed to an Integer for ObjectUtils.equals. posts is compared as a whole
        // list, so the same summaries in a different order make two subscriptions unequal.
        if (ObjectUtils.equals(uuid, another.uuid) &&
                ObjectUtils.equals(created_at, another.created_at) &&
                ObjectUtils.equals(updated_at, another.updated_at) &&
                ObjectUtils.equals(last_read, another.last_read) &&
                ObjectUtils.equals(unsubscribed_at, another.unsubscribed_at) &&
                ObjectUtils.equals(unread_count, another.unread_count) &&
                ObjectUtils.equals(invited_by_uuid, another.invited_by_uuid) &&
                ObjectUtils.equals(notification_status, another.notification_status) &&
                ObjectUtils.equals(channel, another.channel) &&
                ObjectUtils.equals(posts, another.posts)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Covers exactly the fields equals compares, so equal subscriptions share a hash code.
        // unread_count is boxed as one of the varargs.
        return ObjectUtils.hash(uuid, created_at, updated_at, last_read, unsubscribed_at, unread_count, invited_by_uuid, notification_status, channel, posts);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("uuid", uuid)
                .add("created_at", created_at)
                .add("updated_at", updated_at)
                .add("last_read", last_read)
                .add("unsubscribed_at", unsubscribed_at)
                .add("unread_count", unread_count)
                .add("invited_by_uuid", invited_by_uuid)
                .add("notification_status", notification_status)
                .add("channel", channel)
                .add("posts", posts)
                .toString();
    }

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<Subscription> {
        private final com.google.gson.TypeAdapter<Channel> channelAdapter;
        /**
         * Built from a List<PostSummary> type token, so each element goes through PostSummary's
         * adapter.
         */
        private final com.google.gson.TypeAdapter<List<PostSummary>> postsAdapter;
        private final com.google.gson.TypeAdapter<Date> updated_atAdapter;
        private final com.google.gson.TypeAdapter<Date> created_atAdapter;
        private final com.google.gson.TypeAdapter<Date> last_readAdapter;
        private final com.google.gson.TypeAdapter<Date> unsubscribed_atAdapter;
        private final com.google.gson.TypeAdapter<NotificationStatus> notification_statusAdapter;

        /**
         * All seven adapters are looked up here once. The four Date adapters come from the same
         * Date.class lookup and differ only in which field they serve.
         */
        public TypeAdapter(Gson gson) {
            channelAdapter = gson.getAdapter(Channel.class);
            postsAdapter = gson.getAdapter(GsonUtils.staticTypeToken(List.class, PostSummary.class));
            updated_atAdapter = gson.getAdapter(Date.class);
            created_atAdapter = gson.getAdapter(Date.class);
            last_readAdapter = gson.getAdapter(Date.class);
            unsubscribed_atAdapter = gson.getAdapter(Date.class);
            notification_statusAdapter = gson.getAdapter(NotificationStatus.class);
        }

        @Override
        public Subscription read(JsonReader reader) throws IOException {
            // The bean is created before beginObject. If the input is not an object, beginObject
            // throws and the bean is discarded.
            Subscription bean = new Subscription();
            reader.beginObject();
            while (reader.hasNext()) {
                String tmpName = reader.nextName();
                if ("uuid".equals(tmpName)) {
                    bean.uuid = optString(reader, bean.uuid);
                } else if ("unread_count".equals(tmpName)) {
                    // optInt gets the current count, which is 0 on a fresh bean.
                    bean.unread_count = optInt(reader, bean.unread_count);
                } else if ("channel".equals(tmpName)) {
                    bean.channel = channelAdapter.read(reader);
                } else if ("posts".equals(tmpName)) {
                    bean.posts = postsAdapter.read(reader);
                } else if ("invited_by_uuid".equals(tmpName)) {
                    bean.invited_by_uuid = optString(reader, bean.invited_by_uuid);
                } else if ("updated_at".equals(tmpName)) {
                    bean.updated_at = updated_atAdapter.read(reader);
                } else if ("created_at".equals(tmpName)) {
                    bean.created_at = created_atAdapter.read(reader);
                } else if ("last_read".equals(tmpName)) {
                    bean.last_read = last_readAdapter.read(reader);
                } else if ("unsubscribed_at".equals(tmpName)) {
                    bean.unsubscribed_at = unsubscribed_atAdapter.read(reader);
                } else if ("notification_status".equals(tmpName)) {
                    // The enum is read through Gson's adapter for NotificationStatus, so that
                    // adapter decides how JSON text maps to constants.
                    bean.notification_status = notification_statusAdapter.read(reader);
                } else {
                    // Unknown keys are skipped. A repeated known key overwrites the value read
                    // before it.
                    reader.skipValue();
                }
            }
            reader.endObject();
            return bean;
        }

        @Override
        public void write(JsonWriter writer, Subscription bean) throws IOException {
            writer.beginObject();
            // Name and value are chained for the plain fields. The nested fields write the name
            // first and hand the value to their adapter.
            writer.name("uuid").value(bean.uuid);
            // Always written as a number, including 0.
            writer.name("unread_count").value(bean.unread_count);
            writer.name("channel");
            channelAdapter.write(writer, bean.channel);
            writer.name("posts");
            postsAdapter.write(writer, bean.posts);
            // A null inviter is written as JSON null unless the writer is set to drop nulls.
            writer.name("invited_by_uuid").value(bean.invited_by_uuid);
            writer.name("updated_at");
            updated_atAdapter.write(writer, bean.updated_at);
            writer.name("created_at");
            created_atAdapter.write(writer, bean.created_at);
            writer.name("last_read");
            last_readAdapter.write(writer, bean.last_read);
            writer.name("unsubscribed_at");
            unsubscribed_atAdapter.write(writer, bean.unsubscribed_at);
            writer.name("notification_status");
            notification_statusAdapter.write(writer, bean.notification_status);
            writer.endObject();
        }
    }
}
