/*
 * Holds one user record richer than User: identity and profile strings, contact details, two
 * external-login strings, a creation date, nested lists of subscriptions, users and linked service
 * names, and an optional system message. The nested adapter gets one delegate adapter per nested
 * type from the Gson instance at construction and routes each matching key to it. Strings and the
 * int id are read and written directly. toUser copies a subset of these fields into a new User for
 * code that works with User values. No equals or hashCode is defined, so instances compare by
 * identity.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class UserSelf {
    private String uuid;
    /**
     * Has no accessor. Only the adapter reads and writes it, and toUser does not copy it, so the
     * User it produces keeps id 0.
     */
    private int id;
    public UserSelf() {
    }

    public String getUuid() {
        return this.uuid;
    }

    private String first_name;
    private String last_name;
    private String image_url;
    private String username;
    private String name;
    private String email;
    private String phone;

    public void setUsername(String username) {
        this.username = username;
    }
    
    public String getUsername() {
        return this.username;
    }

    public String getName() {
        return this.name;
    }

    public void setFirstName(String first_name) {
        this.first_name = first_name;
    }
    
    public String getFirstName() {
        return this.first_name;
    }
    
    public void setLastName(String last_name) {
        this.last_name = last_name;
    }
    
    public String getLastName() {
        return this.last_name;
    }
    
    public void setImageUrl(String image_url) {
        this.image_url = image_url;
    }
    
    public String getImageUrl() {
        return this.image_url;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public String getEmail() {
        return this.email;
    }
    
    public void setPhone(String phone) {
        this.phone = phone;
    }
    
    public String getPhone() {
        return this.phone;
    }

    /**
     * The two external-login values have setters but no getters, so outside code can only supply
     * them. The adapter still reads and writes them under "facebook_id" and "facebook_token".
     */
    public void setFacebookId(String facebookId) {
        this.facebook_id = facebookId;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebook_token = facebookToken;
    }

    public Date getCreatedAt() {
        return this.created_at;
    }
    
    /**
     * Returns the stored list reference itself, which stays null when the JSON had no
     * "subscriptions" key. The same holds for getUsers and getLinkedServices.
     */
    public List<Subscription> getSubscriptions() {
        return this.subscriptions;
    }

    public List<User> getUsers() {
        return this.users;
    }
    
    public void setLinkedServices(List<String> linked_services) {
        this.linked_services = linked_services;
    }
    
    public List<String> getLinkedServices() {
        return this.linked_services;
    }
    
    public void setSystemMessage(SystemMessage system_message) {
        this.system_message = system_message;
    }

    public SystemMessage getSystemMessage() {
        return this.system_message;
    }

    /**
     * Copies only the uuid, first and last name, name, image URL and creation date. The id,
     * username, email, phone and all other fields are left unset, so toUser().getUsername() is
     * null even when this object has a username, and getStyledUsername on the result is null too.
     * The Date is passed by reference, so both objects share the same instance.
     */
    public User toUser() {
        User user = new User();
        user.setUuid(uuid);
        user.setFirstName(first_name);
        user.setLastName(last_name);
        user.setName(name);
        user.setImageUrl(image_url);
        user.setCreatedAt(created_at);
        return user;
    }

    private String facebook_id;
    private String facebook_token;
    private Date created_at;
    private List<Subscription> subscriptions;
    private List<User> users;
    private List<String> linked_services;
    private SystemMessage system_message;

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<UserSelf> {
        public TypeAdapter(Gson gson) {
            // Each delegate is fetched once, for its full generic type. List elements and the
            // system message are therefore converted by whatever adapters this Gson instance
            // resolves for Subscription, User, String and SystemMessage.
            subscriptionsAdapter = gson.getAdapter(GsonUtils.staticTypeToken(List.class, Subscription.class));
            usersAdapter = gson.getAdapter(GsonUtils.staticTypeToken(List.class, User.class));
            linked_servicesAdapter = gson.getAdapter(GsonUtils.staticTypeToken(List.class, String.class));
            system_messageAdapter = gson.getAdapter(SystemMessage.class);
            created_atAdapter = gson.getAdapter(Date.class);
        }

        @Override
        public UserSelf read(JsonReader in) throws IOException {
            in.beginObject();
            UserSelf instance = new UserSelf();
            // Keys may come in any order and unknown keys are skipped. A repeated key ends with
            // its later value, including the nested lists, which are replaced wholesale rather
            // than merged.
            while (in.hasNext()) {
                String name = in.nextName();
                if ("id".equals(name)) {
                    instance.id = optInt(in, instance.id);
                } else if ("uuid".equals(name)) {
                    instance.uuid = optString(in, instance.uuid);
                } else if ("username".equals(name)) {
                    instance.username = optString(in, instance.username);
                } else if ("name".equals(name)) {
                    instance.name = optString(in, instance.name);
                } else if ("facebook_id".equals(name)) {
                    instance.facebook_id = optString(in, instance.facebook_id);
                } else if ("facebook_token".equals(name)) {
                    instance.facebook_token = optString(in, instance.facebook_token);
                } else if ("first_name".equals(name)) {
                    instance.first_name = optString(in, instance.first_name);
                } else if ("last_name".equals(name)) {
                    instance.last_name = optString(in, instance.last_name);
                } else if ("image_url".equals(name)) {
                    instance.image_url = optString(in, instance.image_url);
                } else if ("email".equals(name)) {
                    instance.email = optString(in, instance.email);
                } else if ("phone".equals(name)) {
                    instance.phone = optString(in, instance.phone);
                } else if ("subscriptions".equals(name)) {
                    instance.subscriptions = subscriptionsAdapter.read(in);
                } else if ("users".equals(name)) {
                    instance.users = usersAdapter.read(in);
                } else if ("linked_services".equals(name)) {
                    instance.linked_services = linked_servicesAdapter.read(in);
                } else if ("system_message".equals(name)) {
                    instance.system_message = system_messageAdapter.read(in);
                } else if ("created_at".equals(name)) {
                    instance.created_at = created_atAdapter.read(in);
                } else {
                    in.skipValue();
                }
            }
            in.endObject();
            return instance;
        }

        @Override
        public void write(JsonWriter out, UserSelf instance) throws IOException {
            out.beginObject();
            // Every key is written in a fixed order whatever its value. Each nested value goes
            // through its delegate adapter right after its name is written.
            out.name("id").value(instance.id);
            out.name("uuid").value(instance.uuid);
            out.name("username").value(instance.username);
            out.name("name").value(instance.name);
            out.name("facebook_id").value(instance.facebook_id);
            out.name("facebook_token").value(instance.facebook_token);
            out.name("first_name").value(instance.first_name);
            out.name("last_name").value(instance.last_name);
            out.name("image_url").value(instance.image_url);
            out.name("email").value(instance.email);
            out.name("phone").value(instance.phone);
            out.name("subscriptions");
            subscriptionsAdapter.write(out, instance.subscriptions);
            out.name("users");
            usersAdapter.write(out, instance.users);
            out.name("linked_services");
            linked_servicesAdapter.write(out, instance.linked_services);
            out.name("system_message");
            system_messageAdapter.write(out, instance.system_message);
            out.name("created_at");
            created_atAdapter.write(out, instance.created_at);
            out.endObject();
        }

        private final com.google.gson.TypeAdapter<List<Subscription>> subscriptionsAdapter;
        private final com.google.gson.TypeAdapter<List<User>> usersAdapter;
        private final com.google.gson.TypeAdapter<List<String>> linked_servicesAdapter;
        private final com.google.gson.TypeAdapter<SystemMessage> system_messageAdapter;
        private final com.google.gson.TypeAdapter<Date> created_atAdapter;
    }
}
