/*
 * Holds a message made of a title, a text and a list of buttons, and converts it to and from JSON
 * through a nested Gson adapter. Equality and the hash both cover all three fields, so two
 * messages read from identical JSON compare equal. The adapter builds its button-list adapter
 * once, from the Gson instance passed to its constructor. It hands each "buttons" array to that
 * adapter, so the element format is whatever that Gson resolves for SystemMessageButton.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;
import com.brateria.util.ObjectUtils;

import java.io.IOException;
import java.util.List;

public class SystemMessage {
    private String text;
    private List<SystemMessageButton> buttons;
    private String title;

    public SystemMessage() {
    }
    
    public String getText() {
        return this.text;
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    public String getTitle() {
        return this.title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public List<SystemMessageButton> getButtons() {
        return this.buttons;
    }
    
    public void setButtons(List<SystemMessageButton> buttons) {
        this.buttons = buttons;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SystemMessage systemMessage = (SystemMessage) o;

        // Fields are compared through ObjectUtils.equals, so a pair of nulls is meant to match.
        // hashCode hashes the same three fields, which keeps the equals/hashCode contract, so a
        // new field has to be added to both.
        if (!ObjectUtils.equals(text, systemMessage.text)) {
            return false;
        }
        if (!ObjectUtils.equals(buttons, systemMessage.buttons)) {
            return false;
        }
        if (!ObjectUtils.equals(title, systemMessage.title)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(text, buttons, title);
    }

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<SystemMessage> {
        public TypeAdapter(Gson gson) {
            // Looked up once per adapter instance rather than on every read or write. The type
            // token describes List<SystemMessageButton>, so converting each element is left to the
            // delegate.
            buttonsAdapter = gson.getAdapter(GsonUtils.staticTypeToken(List.class, SystemMessageButton.class));
        }

        @Override
        public SystemMessage read(JsonReader in) throws IOException {
            in.beginObject();
            SystemMessage instance = new SystemMessage();
            // Keys may arrive in any order. A repeated key overwrites the earlier value, and any
            // key other than the three known ones is skipped, so extra fields do not break
            // parsing.
            while (in.hasNext()) {
                String name = in.nextName();
                if ("text".equals(name)) {
                    instance.text = optString(in, instance.text);
                } else if ("buttons".equals(name)) {
                    instance.buttons = buttonsAdapter.read(in);
                } else if ("title".equals(name)) {
                    instance.title = optString(in, instance.title);
                } else {
                    in.skipValue();
                }
            }
            in.endObject();
            return instance;
        }

        @Override
        public void write(JsonWriter out, SystemMessage instance) throws IOException {
            out.beginObject();
            // All three keys are written in the fixed order text, buttons, title, whatever their
            // values are.
            out.name("text").value(instance.text);
            out.name("buttons");
            buttonsAdapter.write(out, instance.buttons);
            out.name("title").value(instance.title);
            out.endObject();
        }

        private final com.google.gson.TypeAdapter<List<SystemMessageButton>> buttonsAdapter;
    }
}
