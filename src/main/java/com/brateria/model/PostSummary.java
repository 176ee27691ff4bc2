/*
 * Holds a post's summary fields (uuid, title, user and three timestamps) plus a transient title
 * cache, and converts them to and from JSON. getTitle(Context) calls PostsUtils to render the
 * display title and returns the cached text. equals, hashCode and toString use the same six
 * persisted fields and leave the cache out. The nested adapter reads keys in any order, writes all
 * six, and hands the dates and the user to adapters taken from Gson.
 */
package com.brateria.model;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.ui.util.PostsUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.ObjectUtils;

import java.io.IOException;
import java.util.Date;

public class PostSummary {

    /**
     * Marked transient so Gson's reflective serialization ignores the cache. equals and hashCode
     * also leave these two fields out, so two summaries with different cache states still compare
     * equal.
     */
    public transient boolean isTitleCached = false;
    public transient CharSequence titleCached = null;

    /**
     * PostsUtils.renderTitle runs whenever isTitleCached is false. This method sets neither cache
     * field itself and returns whatever titleCached holds after that call.
     */
    public CharSequence getTitle(Context context) {
        if (!isTitleCached) {
            PostsUtils.renderTitle(this, context);
        }
        return titleCached;
    }

    private String uuid;
    private String title;
    private User user;
    private Date created_at;
    private Date updated_at;
    private Date deleted_at;
    
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    public String getUuid() {
        return this.uuid;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getTitle() {
        return this.title;
    }
    
    public void setUser(User user) {
        this.user = user;
    }
    
    public User getUser() {
        return this.user;
    }
    
    public void setCreatedAt(Date created_at) {
        this.created_at = created_at;
    }
    
    public Date getCreatedAt() {
        return this.created_at;
    }
    
    public void setUpdatedAt(Date updated_at) {
        this.updated_at = updated_at;
    }
    
    public Date getUpdatedAt() {
        return this.updated_at;
    }
    
    public void setDeletedAt(Date deleted_at) {
        this.deleted_at = deleted_at;
    }
    
    public Date getDeletedAt() {
        return this.deleted_at;
    }

    @Override
    public boolean equals(Object other) {
        // The getClass test means a subclass instance never equals a PostSummary, which keeps
        // equals symmetric.
        if (other == null || getClass() != other.getClass())
            return false;
        PostSummary another = (PostSummary) other;

        if (ObjectUtils.equals(uuid, another.uuid) &&
                ObjectUtils.equals(title, another.title) &&
                ObjectUtils.equals(created_at, another.created_at) &&
                ObjectUtils.equals(updated_at, another.updated_at) &&
                ObjectUtils.equals(deleted_at, another.deleted_at) &&
                ObjectUtils.equals(user, another.user)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal summaries always share a hash code.
        return ObjectUtils.hash(uuid, title, created_at, updated_at, deleted_at, user);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("uuid", uuid)
                .add("title", title)
                .add("created_at", created_at)
                .add("updated_at", updated_at)
                .add("deleted_at", deleted_at)
                .add("user", user)
                .toString();
    }

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<PostSummary> {
        /**
         * The four adapters are fetched once per TypeAdapter. The three Date adapters all come
         * from a lookup for Date.class.
         */
        private final com.google.gson.TypeAdapter<User> userAdapter;
        private final com.google.gson.TypeAdapter<Date> created_atAdapter;
        private final com.google.gson.TypeAdapter<Date> deleted_atAdapter;
        private final com.google.gson.TypeAdapter<Date> updated_atAdapter;

        public TypeAdapter(Gson gson) {
            userAdapter = gson.getAdapter(User.class);
            created_atAdapter = gson.getAdapter(Date.class);
            deleted_atAdapter = gson.getAdapter(Date.class);
            updated_atAdapter = gson.getAdapter(Date.class);
        }

        @Override
        public PostSummary read(JsonReader reader) throws IOException {
            reader.beginObject();
            PostSummary bean = new PostSummary();
            
            while (reader.hasNext()) {
                String tmpName = reader.nextName();
                
                if ("uuid".equals(tmpName)) {
                    // optString receives the field's current value, which is null on a fresh bean.
                    bean.uuid = optString(reader, bean.uuid);
                } else if ("title".equals(tmpName)) {
                    bean.title = optString(reader, bean.title);
                } else if ("created_at".equals(tmpName)) {
                    bean.created_at = created_atAdapter.read(reader);
                } else if ("deleted_at".equals(tmpName)) {
                    bean.deleted_at = deleted_atAdapter.read(reader);
                } else if ("updated_at".equals(tmpName)) {
                    bean.updated_at = updated_atAdapter.read(reader);
                } else if ("user".equals(tmpName)) {
                    bean.user = userAdapter.read(reader);
                } else {
                    // Unknown keys are skipped, so extra fields in the input do not break parsing.
                    // A repeated known key overwrites the earlier value.
                    reader.skipValue();
                }
            }
            
            reader.endObject();
            return bean;
        }

        @Override
        public void write(JsonWriter writer, PostSummary bean) throws IOException {
            // Every field is written, null or not, and JsonWriter emits JSON null for nulls unless
            // it is configured to drop them. The write order differs from the read order, which
            // does no harm because read accepts keys in any order.
            writer.beginObject();
            
            writer.name("uuid");
            writer.value(bean.uuid);
            
            writer.name("title");
            writer.value(bean.title);
            
            writer.name("created_at");
            created_atAdapter.write(writer, bean.created_at);
            
            writer.name("deleted_at");
            deleted_atAdapter.write(writer, bean.deleted_at);
            
            writer.name("updated_at");
            updated_atAdapter.write(writer, bean.updated_at);
            
            writer.name("user");
            userAdapter.write(writer, bean.user);
            
            writer.endObject();
        }
    }
}
