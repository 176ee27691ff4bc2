/*
 * Models a user as a set of profile strings, a numeric id, a pending flag and two dates, together
 * with a Gson adapter, an RxJava mapping function and display helpers. equals, hashCode and
 * toString all cover the same sixteen fields, from id through created_at. The two styled fields
 * are display values set by callers and take part in none of equality, hashing, toString or JSON.
 * Their getters fall back to the plain name and username while they are unset. The adapter takes
 * one Date adapter per date field from the Gson instance and reads every other known key directly.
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

import rx.functions.Func1;

public class User {

    /**
     * Protected and with no accessor here, so it is reachable only from this class, its adapter,
     * subclasses and same-package code.
     */
    protected long id;
    private String uuid;
    private boolean pending;

    private String first_name;
    private String last_name;
    private String image_url;
    private String name;
    private String username;
    private String src_image_url;
    private String email_hash;
    private String phone_hash;
    private String status;
    private String source;
    private String suggest;
    private Date friend_since;
    private Date created_at;
    /**
     * Held as CharSequence so they can carry text other than a plain String. They stay out of
     * equals and hashCode, so styling a user never changes where it lands in a hash-based
     * collection.
     */
    private CharSequence styledName;
    private CharSequence styledUsername;

    public User() {
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return this.pending;
    }

    public void setFirstName(String firstName) {
        this.first_name = firstName;
    }

    public String getFirstName() {
        return this.first_name;
    }

    public void setLastName(String lastName) {
        this.last_name = lastName;
    }

    public String getLastName() {
        return this.last_name;
    }

    public void setImageUrl(String imageUrl) {
        this.image_url = imageUrl;
    }

    public String getImageUrl() {
        return this.image_url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return this.username;
    }

    public void setSrcImageUrl(String srcImageUrl) {
        this.src_image_url = srcImageUrl;
    }

    public String getSrcImageUrl() {
        return this.src_image_url;
    }

    public void setEmailHash(String emailHash) {
        this.email_hash = emailHash;
    }

    public String getEmailHash() {
        return this.email_hash;
    }

    public void setPhoneHash(String phoneHash) {
        this.phone_hash = phoneHash;
    }

    public String getPhoneHash() {
        return this.phone_hash;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return this.source;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }

    public String getSuggest() {
        return this.suggest;
    }

    public void setFriendSince(Date friendSince) {
        this.friend_since = friendSince;
    }

    public Date getFriendSince() {
        return this.friend_since;
    }

    public void setCreatedAt(Date createdAt) {
        this.created_at = createdAt;
    }

    public Date getCreatedAt() {
        return this.created_at;
    }

    /**
     * Returns the raw name only, without the styled fallback that getStyledName applies.
     */
    public String getShowName() {
        return name;
    }

    public CharSequence getStyledName() {
        // Falls back to the plain name while no styled value is set. A user named "Ann" with no
        // styledName returns "Ann"; after setStyledName it returns the styled value instead.
        return styledName != null ? styledName : this.name;
    }

    public void setStyledName(CharSequence styledName) {
        this.styledName = styledName;
    }

    public void setStyledUsername(CharSequence styledUsername) {
        this.styledUsername = styledUsername;
    }

    public CharSequence getStyledUsername() {
        // Same fallback for the username, so the result is null only when both the styled username
        // and the plain username are unset.
        return styledUsername != null ? styledUsername : this.username;
    }

    @Override
    public boolean equals(Object o) {
        // There is no identity shortcut, so every call runs through all the field checks. A
        // subclass instance never equals a plain User, because getClass must match exactly.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        User user = (User) o;

        // The primitive id and pending values are boxed for ObjectUtils.equals, so they are
        // compared by value.
        if (!ObjectUtils.equals(this.id, user.id)) {
            return false;
        }
        if (!ObjectUtils.equals(this.uuid, user.uuid)) {
            return false;
        }
        if (!ObjectUtils.equals(this.pending, user.pending)) {
            return false;
        }
        if (!ObjectUtils.equals(this.first_name, user.first_name)) {
            return false;
        }
        if (!ObjectUtils.equals(this.last_name, user.last_name)) {
            return false;
        }
        if (!ObjectUtils.equals(this.image_url, user.image_url)) {
            return false;
        }
        if (!ObjectUtils.equals(this.name, user.name)) {
            return false;
        }
        if (!ObjectUtils.equals(this.username, user.username)) {
            return false;
        }
        if (!ObjectUtils.equals(this.src_image_url, user.src_image_url)) {
            return false;
        }
        if (!ObjectUtils.equals(this.email_hash, user.email_hash)) {
            return false;
        }
        if (!ObjectUtils.equals(this.phone_hash, user.phone_hash)) {
            return false;
        }
        if (!ObjectUtils.equals(this.status, user.status)) {
            return false;
        }
        if (!ObjectUtils.equals(this.source, user.source)) {
            return false;
        }
        if (!ObjectUtils.equals(this.suggest, user.suggest)) {
            return false;
        }
        if (!ObjectUtils.equals(this.friend_since, user.friend_since)) {
            return false;
        }
        if (!ObjectUtils.equals(this.created_at, user.created_at)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the sixteen fields that equals compares, so equal users always share a
        // hash. Keep the two lists identical when fields change.
        return ObjectUtils.hash(id, uuid, pending, first_name, last_name, image_url, name, username, src_image_url, email_hash, phone_hash, status, source, suggest, friend_since, created_at);
    }

    @Override
    public String toString() {
        // Wraps the primitives explicitly before adding them. The styled fields are left out, as
        // they are in equals.
        return MoreObjects.toStringHelper(this)
            .add("id", Long.valueOf(id))
            .add("uuid", uuid)
            .add("pending", Boolean.valueOf(pending))
            .add("first_name", first_name)
            .add("last_name", last_name)
            .add("image_url", image_url)
            .add("name", name)
            .add("username", username)
            .add("src_image_url", src_image_url)
            .add("email_hash", email_hash)
            .add("phone_hash", phone_hash)
            .add("status", status)
            .add("source", source)
            .add("suggest", suggest)
            .add("friend_since", friend_since)
            .add("created_at", created_at)
            .toString();
    }

    /**
     * A shared, stateless function for mapping users to their uuids with RxJava operators. It
     * calls getUuid on its argument with no null check.
     */
    public static final Func1<User, String> getUuid = new Func1<User, String>() {
        @Override
        public String call(User user) {
            return user.getUuid();
        }
    };

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<User> {
        public TypeAdapter(Gson gson) {
            // Two adapters are fetched for the same Date type, one per field. Both come from the
            // same Gson instance, so both dates use whatever date handling that instance is set up
            // with.
            friend_sinceAdapter = gson.getAdapter(Date.class);
            created_atAdapter = gson.getAdapter(Date.class);
        }

        @Override
        public User read(JsonReader in) throws IOException {
            in.beginObject();
            User instance = new User();
            while (in.hasNext()) {
                String name = in.nextName();
                // The current field value is passed as the second argument to each opt helper, and
                // a key repeated in one object leaves the later value.
                if ("id".equals(name)) {
                    instance.id = optLong(in, instance.id);
                } else if ("uuid".equals(name)) {
                    instance.uuid = optString(in, instance.uuid);
                } else if ("pending".equals(name)) {
                    instance.pending = optBoolean(in, instance.pending);
                } else if ("first_name".equals(name)) {
                    instance.first_name = optString(in, instance.first_name);
                } else if ("last_name".equals(name)) {
                    instance.last_name = optString(in, instance.last_name);
                } else if ("image_url".equals(name)) {
                    instance.image_url = optString(in, instance.image_url);
                } else if ("name".equals(name)) {
                    instance.name = optString(in, instance.name);
                } else if ("username".equals(name)) {
                    instance.username = optString(in, instance.username);
                } else if ("email_hash".equals(name)) {
                    instance.email_hash = optString(in, instance.email_hash);
                } else if ("phone_hash".equals(name)) {
                    instance.phone_hash = optString(in, instance.phone_hash);
                } else if ("status".equals(name)) {
                    instance.status = optString(in, instance.status);
                } else if ("source".equals(name)) {
                    instance.source = optString(in, instance.source);
                } else if ("suggest".equals(name)) {
                    instance.suggest = optString(in, instance.suggest);
                } else if ("friend_since".equals(name)) {
                    instance.friend_since = friend_sinceAdapter.read(in);
                } else if ("created_at".equals(name)) {
                    instance.created_at = created_atAdapter.read(in);
                } else {
                    // Anything without a branch is skipped, including a "src_image_url" key, so a
                    // freshly read user keeps src_image_url null. styledName and styledUsername
                    // have no keys either.
                    in.skipValue();
                }
            }
            in.endObject();
            return instance;
        }

        @Override
        public void write(JsonWriter out, User instance) throws IOException {
            out.beginObject();
            // Keys are written in a fixed order, and the primitives are always present.
            // src_image_url and the two styled fields are not written.
            out.name("id").value(instance.id);
            out.name("uuid").value(instance.uuid);
            out.name("pending").value(instance.pending);
            out.name("first_name").value(instance.first_name);
            out.name("last_name").value(instance.last_name);
            out.name("image_url").value(instance.image_url);
            out.name("name").value(instance.name);
            out.name("username").value(instance.username);
            out.name("email_hash").value(instance.email_hash);
            out.name("phone_hash").value(instance.phone_hash);
            out.name("status").value(instance.status);
            out.name("source").value(instance.source);
            out.name("suggest").value(instance.suggest);
            // The key name is written first and the Date adapter then writes the value, keeping
            // the writer's name/value pairing intact.
            out.name("friend_since");
            friend_sinceAdapter.write(out, instance.friend_since);
            out.name("created_at");
            created_atAdapter.write(out, instance.created_at);
            out.endObject();
        }

        private final com.google.gson.TypeAdapter<Date> friend_sinceAdapter;
        private final com.google.gson.TypeAdapter<Date> created_atAdapter;
    }
}
