/*
 * Models a post: its uuid, author, channel uuid, a template with a JSON context, timestamps, a
 * teaser path, favorite strings and a delivery status. It also holds lazily rendered title and
 * summary text in transient cache fields, which getTitle and getSummary check before calling
 * PostsUtils; these caches stay out of JSON. fromParams builds a new post from its parts, and
 * toPostSummary copies selected fields into a PostSummary. The nested TypeAdapter reads and writes
 * every persistent field through delegate adapters fetched once from Gson.
 */
package com.brateria.model;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.ui.util.PostsUtils;
import com.brateria.util.CollectionUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.ObjectUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class Post {

    /**
     * The transient keyword keeps these fields out of Java serialization and Gson's reflective
     * mapping, and the hand-written TypeAdapter does not touch them either, so a post read from
     * JSON starts with nothing cached.
     */
    public transient boolean isSummaryCached = false;
    public transient boolean isTitleCached = false;
    public transient CharSequence summaryCached = null;
    public transient CharSequence titleCached = null;
    public transient CharSequence venueTitleCached = null;

    /**
     * Calls PostsUtils.renderSummary only while isSummaryCached is false, then returns
     * summaryCached; this method never sets the flag itself, so rendering repeats on each call
     * until something sets isSummaryCached to true.
     */
    public CharSequence getSummary(Context context) {
        if (!isSummaryCached) {
            PostsUtils.renderSummary(this, context);
        }
        return summaryCached;
    }

    /**
     * Same pattern as getSummary for the title: render through PostsUtils while isTitleCached is
     * false, then return titleCached, which starts out null.
     */
    public CharSequence getTitle(Context context) {
        if (!isTitleCached) {
            PostsUtils.renderTitle(this, context);
        }
        return titleCached;
    }

    // uuid
    private String uuid;
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    public String getUuid() {
        return uuid;
    }

    // user
    private User user;
    public void setUser(User user) {
        this.user = user;
    }
    public User getUser() {
        return user;
    }

    public static final String STATUS_UPLOADING = "uploading";

    // context
    private JsonObject context;
    public void setContext(JsonObject context) {
        this.context = context;
    }
    public JsonObject getContext() {
        return context;
    }

    // template
    private Template template;
    public void setTemplate(Template template) {
        this.template = template;
    }
    public Template getTemplate() {
        return template;
    }

    // channel uuid
    private String channel_uuid;
    public void setChannelUuid(String channel_uuid) {
        this.channel_uuid = channel_uuid;
    }
    public String getChannelUuid() {
        return channel_uuid;
    }

    // created_at
    private Date created_at;
    public void setCreatedAt(Date created_at) {
        this.created_at = created_at;
    }
    public Date getCreatedAt() {
        return created_at;
    }

    // deleted_at
    private Date deleted_at;
    public void setDeletedAt(Date deleted_at) {
        this.deleted_at = deleted_at;
    }
    public Date getDeletedAt() {
        return deleted_at;
    }

    // updated_at
    private Date updated_at;
    public void setUpdatedAt(Date updated_at) {
        this.updated_at = updated_at;
    }
    public Date getUpdatedAt() {
        return updated_at;
    }


    // localCreatedAt
    private Date localCreatedAt;
    public void setLocalCreatedAt(Date localCreatedAt) {
        this.localCreatedAt = localCreatedAt;
    }
    public Date getLocalCreatedAt() {
        return localCreatedAt;
    }


    // teaser_path
    private String teaser_path;
    public void setTeaserPath(String teaser_path) {
        this.teaser_path = teaser_path;
    }
    public String getTeaserPath() {
        return teaser_path;
    }


    // favorites
    private List<String> favorites = CollectionUtils.newArrayList(0);
    /**
     * Returns the list as held; it starts as the list from CollectionUtils.newArrayList(0) and is
     * replaced by setFavorites or by a "favorites" key on read.
     */
    public List<String> getFavorites() {
        return favorites;
    }
    public void setFavorites(List<String> favorites) {
        this.favorites = favorites;
    }

    /**
     * created_at, updated_at and localCreatedAt all take createdAt, the channel contributes only
     * its uuid, and the author comes from userSelf.toUser(). channel and userSelf are
     * dereferenced, so both must be non-null. teaser_path stays null, favorites keeps its initial
     * list, and the given status replaces the POST_DELIVERED default.
     */
    public static Post fromParams(Channel channel,
                                  Template template,
                                  String uuid,
                                  JsonObject context,
                                  UserSelf userSelf,
                                  PostDeliveryStatus status,
                                  Date createdAt) {
        Post post = new Post();
        post.deliveryStatus = status;
        post.uuid = uuid;
        post.created_at = createdAt;
        post.updated_at = createdAt;
        post.localCreatedAt = createdAt;
        post.channel_uuid = channel.getUuid();
        post.template = template;
        post.user = userSelf.toUser();
        post.context = context;
        return post;
    }

    /**
     * Defaults to POST_DELIVERED, so a post read from JSON without a "deliveryStatus" key reports
     * that value.
     */
    private PostDeliveryStatus deliveryStatus = PostDeliveryStatus.POST_DELIVERED;
    public PostDeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }
    public void setDeliveryStatus(PostDeliveryStatus deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    /**
     * The call to getTitle may trigger rendering. The summary then receives the rendered
     * CharSequence, the flag, and a plain String copy via toString, or null when titleCached is
     * null. Besides the title, only uuid, the three server timestamps and user are copied;
     * context, template, channel, favorites, localCreatedAt and delivery status are not carried
     * over.
     */
    public PostSummary toPostSummary(Context context) {

        PostSummary summary = new PostSummary();
        summary.setUuid(this.uuid);

        summary.titleCached = this.getTitle(context);
        summary.isTitleCached = this.isTitleCached;

        summary.setTitle(
                summary.titleCached != null
                        ?
                        summary.titleCached.toString()
                        : null);
        summary.setCreatedAt(created_at);
        summary.setUpdatedAt(updated_at);
        summary.setDeletedAt(deleted_at);
        summary.setUser(user);
        return summary;
    }

    /**
     * Serialises every non-transient field by name. The four Date adapters are fetched one per
     * field, all from the same Gson, so every timestamp follows that instance's date handling.
     */
    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<Post> {

        private final com.google.gson.TypeAdapter<User> userAdapter;
        private final com.google.gson.TypeAdapter<JsonObject> contextAdapter;
        private final com.google.gson.TypeAdapter<Template> templateAdapter;
        private final com.google.gson.TypeAdapter<Date> created_atAdapter;
        private final com.google.gson.TypeAdapter<Date> deleted_atAdapter;
        private final com.google.gson.TypeAdapter<Date> updated_atAdapter;
        private final com.google.gson.TypeAdapter<Date> localCreatedAtAdapter;
        private final com.google.gson.TypeAdapter<PostDeliveryStatus> deliveryStatusAdapter;
        private final com.google.gson.TypeAdapter<List<String>> favoritesAdapter;

        public TypeAdapter(Gson gson) {
            userAdapter = gson.getAdapter(User.class);
            contextAdapter = gson.getAdapter(JsonObject.class);
            templateAdapter = gson.getAdapter(Template.class);
            created_atAdapter = gson.getAdapter(Date.class);
            deleted_atAdapter = gson.getAdapter(Date.class);
            updated_atAdapter = gson.getAdapter(Date.class);
            localCreatedAtAdapter = gson.getAdapter(Date.class);
            deliveryStatusAdapter = gson.getAdapter(PostDeliveryStatus.class);
            // favorites needs a parameterised type so Gson can resolve a list-of-string adapter,
            // since a raw List.class would not carry the element type.
            favoritesAdapter = gson.getAdapter(GsonUtils.<List<String>>staticTypeToken(List.class, String.class));
        }

        @Override public void write(JsonWriter jsonWriter,
                                    Post value) throws IOException {

            // Keys are written in a fixed order, but read accepts them in any order, so the order
            // here only shapes the output.
            jsonWriter.beginObject();
            jsonWriter.name("user");
            userAdapter.write(jsonWriter, value.user);
            jsonWriter.name("context");
            contextAdapter.write(jsonWriter, value.context);
            jsonWriter.name("template");
            templateAdapter.write(jsonWriter, value.template);
            jsonWriter.name("uuid").value(value.uuid);
            jsonWriter.name("channel_uuid").value(value.channel_uuid);
            jsonWriter.name("created_at");
            created_atAdapter.write(jsonWriter, value.created_at);
            jsonWriter.name("deleted_at");
            deleted_atAdapter.write(jsonWriter, value.deleted_at);
            jsonWriter.name("updated_at");
            updated_atAdapter.write(jsonWriter, value.updated_at);
            // localCreatedAt and deliveryStatus are written too, so a post stored as JSON and read
            // back keeps its local creation time and delivery state.
            jsonWriter.name("localCreatedAt");
            localCreatedAtAdapter.write(jsonWriter, value.localCreatedAt);
            jsonWriter.name("deliveryStatus");
            deliveryStatusAdapter.write(jsonWriter, value.deliveryStatus);
            jsonWriter.name("teaser_path").value(value.teaser_path);
            jsonWriter.name("favorites");
            favoritesAdapter.write(jsonWriter, value.favorites);
            jsonWriter.endObject();
        }

        @Override public Post read(JsonReader jsonReader) throws IOException {

            jsonReader.beginObject();
            // The instance starts from its field initialisers, so favorites and deliveryStatus
            // keep their defaults when their keys are missing, and the other persistent fields
            // stay null.
            Post instance = new Post();

            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();

                if ("user".equals(nextName)) {
                    instance.user = userAdapter.read(jsonReader);

                } else if ("context".equals(nextName)) {
                    instance.context = contextAdapter.read(jsonReader);

                } else if ("template".equals(nextName)) {
                    instance.template = templateAdapter.read(jsonReader);

                } else if ("uuid".equals(nextName)) {
                    instance.uuid = optString(jsonReader, instance.uuid);

                } else if ("channel_uuid".equals(nextName)) {
                    instance.channel_uuid = optString(jsonReader, instance.channel_uuid);

                } else if ("created_at".equals(nextName)) {
                    instance.created_at = created_atAdapter.read(jsonReader);

                } else if ("deleted_at".equals(nextName)) {
                    instance.deleted_at = deleted_atAdapter.read(jsonReader);

                } else if ("updated_at".equals(nextName)) {
                    instance.updated_at = updated_atAdapter.read(jsonReader);

                } else if ("localCreatedAt".equals(nextName)) {
                    instance.localCreatedAt = localCreatedAtAdapter.read(jsonReader);

                } else if ("deliveryStatus".equals(nextName)) {
                    instance.deliveryStatus = deliveryStatusAdapter.read(jsonReader);

                } else if ("teaser_path".equals(nextName)) {
                    instance.teaser_path = optString(jsonReader, instance.teaser_path);

                } else if ("favorites".equals(nextName)) {
                    instance.favorites = favoritesAdapter.read(jsonReader);

                } else {
                    // Unknown keys are skipped whole so the loop stays aligned on the next name.
                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();
            return instance;
        }
    }

    /**
     * Two posts match when every persistent field matches. For template, that means the same
     * reference, or two non-null templates whose getName values are equal; one null and one
     * non-null never match. The transient render caches are ignored, so posts that differ only in
     * cached text are equal.
     */
    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Post)) {
            return false;
        }
        Post that = (Post) o;
        // templates are compared by name only
        return ObjectUtils.equals(uuid, that.uuid)
               && ObjectUtils.equals(channel_uuid, that.channel_uuid)
               && ObjectUtils.equals(created_at, that.created_at)
               && ObjectUtils.equals(updated_at, that.updated_at)
               && ObjectUtils.equals(deleted_at, that.deleted_at)
               && ObjectUtils.equals(localCreatedAt, that.localCreatedAt)
               && ObjectUtils.equals(deliveryStatus, that.deliveryStatus)
               && ObjectUtils.equals(user, that.user)
               && ObjectUtils.equals(context, that.context)
               && ObjectUtils.equals(teaser_path, that.teaser_path)
               && ObjectUtils.equals(favorites, that.favorites)
               && ((template == that.template) || template != null
                   && that.template != null
                   && ObjectUtils.equals(template.getName(), that.template.getName()));
    }

    /**
     * Hashes the same fields equals compares, using the template's name rather than the template
     * itself, so equal posts get equal hash codes.
     */
    @Override
    public int hashCode() {
        return ObjectUtils.hash(uuid,
                channel_uuid,
                created_at,
                updated_at,
                deleted_at,
                localCreatedAt,
                deliveryStatus,
                user,
                template != null ? template.getName() : null,
                context,
                teaser_path,
                favorites
        );
    }

    /**
     * Unlike equals, lists the whole template object rather than its name; cached text is left
     * out.
     */
    @Override public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("uuid", uuid)
                .add("channel_uuid", channel_uuid)
                .add("created_at", created_at)
                .add("updated_at", updated_at)
                .add("deleted_at", deleted_at)
                .add("localCreatedAt", localCreatedAt)
                .add("deliveryStatus", deliveryStatus)
                .add("user", user)
                .add("template", template)
                .add("context", context)
                .add("teaser_path", teaser_path)
                .add("favorites", favorites)
                .toString();
    }
}
