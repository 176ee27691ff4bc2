/*
 * Holds one button of a system message: a title plus an action string, with value equality over
 * both fields and a nested Gson adapter for its JSON form. The adapter reads the "title" and
 * "action" keys in any order and skips every other key. It writes both keys back in that same
 * order. Its constructor accepts a Gson instance like the other adapters do, but keeps nothing
 * from it.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;
import com.brateria.util.ObjectUtils;

import java.io.IOException;

public class SystemMessageButton {
    private String title;
    private String action;

    public SystemMessageButton() {
    }
    
    public String getTitle() {
        return this.title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getAction() {
        return this.action;
    }
    
    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SystemMessageButton systemMessageButton = (SystemMessageButton) o;

        // Null fields match each other through ObjectUtils.equals. hashCode uses the same two
        // fields, so the two methods must change together.
        if (!ObjectUtils.equals(title, systemMessageButton.title)) {
            return false;
        }
        if (!ObjectUtils.equals(action, systemMessageButton.action)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(title, action);
    }

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<SystemMessageButton> {
        /**
         * The Gson argument is ignored, because a button holds only strings and needs no nested
         * adapter.
         */
        public TypeAdapter(Gson gson) {
        }

        @Override
        public SystemMessageButton read(JsonReader in) throws IOException {
            in.beginObject();
            SystemMessageButton instance = new SystemMessageButton();
            while (in.hasNext()) {
                String name = in.nextName();
                if ("title".equals(name)) {
                    instance.title = optString(in, instance.title);
                } else if ("action".equals(name)) {
                    // As with title, the current field value is passed as the second argument to
                    // the opt helper, and a repeated key leaves the later value.
                    instance.action = optString(in, instance.action);
                } else {
                    in.skipValue();
                }
            }
            in.endObject();
            return instance;
        }

        @Override
        public void write(JsonWriter out, SystemMessageButton instance) throws IOException {
            out.beginObject();
            // Both keys are always written, title first, even for a button built with the
            // no-argument constructor and never filled in.
            out.name("title").value(instance.title);
            out.name("action").value(instance.action);
            out.endObject();
        }
    }
}
