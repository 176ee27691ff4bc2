/*
 * Describes a message template: text fields, a height, a store value and three permission flags,
 * plus a numeric id that code can reach only through JSON. The nested adapter maps each JSON key
 * to the field with the same snake_case name, skips unknown keys, and writes every field back
 * under that key. Three predicates classify the template by comparing its name with fixed type
 * strings, so a template's kind is decided by its name alone. No equals or hashCode is defined, so
 * two templates compare by identity.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;
import com.brateria.util.StringUtils;

import java.io.IOException;

public class Template {
    public Template() {
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setSummary(String summary) {
        this.summary = summary;
    }
    
    public String getSummary() {
        return this.summary;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getTitle() {
        return this.title;
    }
    
    public void setBody(String body) {
        this.body = body;
    }
    
    public String getBody() {
        return this.body;
    }
    
    public void setHeight(int height) {
        this.height = height;
    }
    
    public int getHeight() {
        return this.height;
    }
    
    public void setStore(String store) {
        this.store = store;
    }
    
    public String getStore() {
        return this.store;
    }
    
    public void setCanDelete(boolean canDelete) {
        this.can_delete = canDelete;
    }
    
    public boolean isCanDelete() {
        return this.can_delete;
    }
    
    public void setCanForward(boolean canForward) {
        this.can_forward = canForward;
    }
    
    public boolean isCanForward() {
        return this.can_forward;
    }
    
    public void setGroupEditable(boolean groupEditable) {
        this.group_editable = groupEditable;
    }
    
    public boolean isGroupEditable() {
        return this.group_editable;
    }

    /**
     * Decided by the name alone. A template named "message_onmyway" answers true here, while
     * isImage and isGiphy compare the same name against their own constants. Changing a template's
     * name through setName therefore changes which predicate holds.
     */
    public boolean isOnMyWay() {
        return StringUtils.equals(this.name, MESSAGE_TYPE_ON_MY_WAY);
    }

    public boolean isImage() {
        return StringUtils.equals(this.name, MESSAGE_TYPE_IMAGE);
    }

    public boolean isGiphy() {
        return StringUtils.equals(this.name, MESSAGE_TYPE_GIPHY);
    }

    /**
     * The type strings the predicates test against. They are private, so callers classify a
     * template through the is-methods rather than by comparing names themselves.
     */
    private static final String MESSAGE_TYPE_ON_MY_WAY = "message_onmyway";
    private static final String MESSAGE_TYPE_IMAGE = "message_image";
    private static final String MESSAGE_TYPE_GIPHY = "message_giphy";

    /**
     * Has no accessor. It is set only by the adapter's "id" branch and written back by write, so
     * code outside the adapter can neither read nor change it.
     */
    private int id;
    private String name;
    private String summary;
    private String title;
    private String body;
    private int height;
    private String store;
    /**
     * Named in snake_case to match the JSON keys. The public setters and is-getters use camelCase
     * names for the same fields.
     */
    private boolean can_delete;
    private boolean can_forward;
    private boolean group_editable;

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<Template> {
        /**
         * Nothing is kept from the Gson instance, since every field is a primitive or a string
         * that the reader and writer handle directly.
         */
        public TypeAdapter(Gson gson) {
        }

        @Override
        public Template read(JsonReader in) throws IOException {
            in.beginObject();
            Template instance = new Template();
            while (in.hasNext()) {
                String name = in.nextName();
                // Keys match the field names exactly. The current field value is passed as the
                // second argument to each opt helper, and a key that appears twice ends with the
                // later value.
                if ("id".equals(name)) {
                    instance.id = optInt(in, instance.id);
                } else if ("name".equals(name)) {
                    instance.name = optString(in, instance.name);
                } else if ("summary".equals(name)) {
                    instance.summary = optString(in, instance.summary);
                } else if ("title".equals(name)) {
                    instance.title = optString(in, instance.title);
                } else if ("body".equals(name)) {
                    instance.body = optString(in, instance.body);
                } else if ("height".equals(name)) {
                    instance.height = optInt(in, instance.height);
                } else if ("store".equals(name)) {
                    instance.store = optString(in, instance.store);
                } else if ("can_delete".equals(name)) {
                    instance.can_delete = optBoolean(in, instance.can_delete);
                } else if ("can_forward".equals(name)) {
                    instance.can_forward = optBoolean(in, instance.can_forward);
                } else if ("group_editable".equals(name)) {
                    instance.group_editable = optBoolean(in, instance.group_editable);
                } else {
                    // Keys outside the ten known names are skipped whole, including nested objects
                    // or arrays, so the reader stays positioned on the next key.
                    in.skipValue();
                }
            }
            in.endObject();
            return instance;
        }

        @Override
        public void write(JsonWriter out, Template instance) throws IOException {
            out.beginObject();
            // The int and boolean fields are always written as numbers and booleans. A template
            // that was never read from JSON still emits id 0, height 0 and three false flags.
            out.name("id").value(instance.id);
            out.name("name").value(instance.name);
            out.name("summary").value(instance.summary);
            out.name("title").value(instance.title);
            out.name("body").value(instance.body);
            out.name("height").value(instance.height);
            out.name("store").value(instance.store);
            out.name("can_delete").value(instance.can_delete);
            out.name("can_forward").value(instance.can_forward);
            out.name("group_editable").value(instance.group_editable);
            out.endObject();
        }
    }
}
