/*
 * Models a channel: its uuid, raw name, named flag, member and pending member uuid lists, and the
 * time its posts were last updated. A display form of the name is built with EmojiUtils on first
 * request and cached on the instance until setName clears it. equals, hashCode and toString use
 * the six data fields, and the nested Gson adapter reads and writes the same six under snake_case
 * keys.
 */
package com.brateria.model;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;
import com.brateria.util.ObjectUtils;
import com.brateria.util.emoji.EmojiUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class Channel {
    private String uuid;
    private String name;
    private boolean named;
    private List<String> user_uuids;
    private List<String> pending_user_uuids;
    private Date posts_updated_at;

    /**
     * Transient and absent from equals, hashCode, toString and the adapter, so the cache never
     * reaches JSON and never affects comparison.
     */
    public transient boolean isNameCached = false;
    public transient CharSequence nameCached = null;

    /**
     * Converts the name once and returns the cached result afterwards, even if a different Context
     * is passed later.
     */
    public CharSequence getName(Context context) {
        if (!isNameCached) {
            nameCached = EmojiUtils.ecsToSpans(this.name, context);
            isNameCached = true;
        }
        return nameCached;
    }

    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getUuid() { return this.uuid; }

    /**
     * Clearing the flag makes the next getName(Context) rebuild from the new name.
     */
    public void setName(String name) { this.isNameCached = false; this.name = name; }
    public String getName() { return this.name; }

    public void setNamed(boolean named) { this.named = named; }
    public boolean isNamed() { return this.named; }

    public void setUserUuids(List<String> user_uuids) { this.user_uuids = user_uuids; }
    public List<String> getUserUuids() { return this.user_uuids; }

    public void setPendingUserUuids(List<String> pending_user_uuids) { this.pending_user_uuids = pending_user_uuids; }
    public List<String> getPendingUserUuids() { return this.pending_user_uuids; }

    public void setPostsUpdatedAt(Date posts_updated_at) { this.posts_updated_at = posts_updated_at; }
    public Date getPostsUpdatedAt() { return this.posts_updated_at; }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same runtime class, so instances of a subclass never equal plain
        // Channel instances.
        if (obj == null || this.getClass() != obj.getClass()) return false;

        final Channel other = (Channel) obj;
        return ObjectUtils.equals(uuid, other.uuid) &&
                ObjectUtils.equals(name, other.name) &&
                ObjectUtils.equals(named, other.named) &&
                ObjectUtils.equals(user_uuids, other.user_uuids) &&
                ObjectUtils.equals(pending_user_uuids, other.pending_user_uuids) &&
                ObjectUtils.equals(posts_updated_at, other.posts_updated_at);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal channels get equal hashes.
        return ObjectUtils.hash(uuid, name, named, user_uuids, pending_user_uuids, posts_updated_at);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("uuid", uuid)
                .add("name", name)
                .add("named", named)
                .add("user_uuids", user_uuids)
                .add("pending_user_uuids", pending_user_uuids)
                .add("posts_updated_at", posts_updated_at)
                .toString();
    }

    /**
     * Adds both list sizes and treats a null list as empty, so 3 members and 2 pending give 5. The
     * lists are not checked against each other, so a uuid in both counts twice.
     */
    public int getUserCount() {
        return (pending_user_uuids != null ? pending_user_uuids.size() : 0) +
                (user_uuids != null ? user_uuids.size() : 0);
    }

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<Channel> {
        /**
         * The element adapters are taken from the Gson once in the constructor and reused for
         * every read and write.
         */
        private final com.google.gson.TypeAdapter<List<String>> user_uuidsAdapter;
        private final com.google.gson.TypeAdapter<List<String>> pending_user_uuidsAdapter;
        private final com.google.gson.TypeAdapter<Date> posts_updated_atAdapter;

        public TypeAdapter(Gson gson) {
            user_uuidsAdapter =  gson.getAdapter(GsonUtils.staticTypeToken(List.class, String.class));
            pending_user_uuidsAdapter =  gson.getAdapter(GsonUtils.staticTypeToken(List.class, String.class));
            posts_updated_atAdapter =  gson.getAdapter(Date.class);
        }

        @Override
        public Channel read(JsonReader reader) throws IOException {
            reader.beginObject();
            Channel resp = new Channel();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("name".equals(name)) {
                    resp.name = optString(reader, resp.name);
                } else if ("named".equals(name)) {
                    resp.named = optBoolean(reader, resp.named);
                } else if ("user_uuids".equals(name)) {
                    resp.user_uuids = user_uuidsAdapter.read(reader);
                } else if ("pending_user_uuids".equals(name)) {
                    resp.pending_user_uuids = pending_user_uuidsAdapter.read(reader);
                } else if ("uuid".equals(name)) {
                    resp.uuid = optString(reader, resp.uuid);
                } else if ("posts_updated_at".equals(name)) {
                    resp.posts_updated_at = posts_updated_atAdapter.read(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return resp;
        }

        @Override
        public void write(JsonWriter writer, Channel resp) throws IOException {
            writer.beginObject();
            writer.name("name").value(resp.name);
            writer.name("named").value(resp.named);
            writer.name("user_uuids");
            user_uuidsAdapter.write(writer, resp.user_uuids);
            writer.name("pending_user_uuids");
            pending_user_uuidsAdapter.write(writer, resp.pending_user_uuids);
            writer.name("uuid").value(resp.uuid);
            writer.name("posts_updated_at");
            posts_updated_atAdapter.write(writer, resp.posts_updated_at);
            writer.endObject();
        }
    }
}
