/*
 * Bean for a message with text, uuid and origin strings, plus a TypeAdapter that writes all three
 * as JSON strings and reads them back by key name in any order.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;

public class Message {

    /**
     * The arguments come in the order uuid, message, origin, which differs from the message, uuid,
     * origin order used by the adapter's write, so callers must pass uuid first.
     */
    public Message(String uuid, String message, String origin) {
        this.uuid = uuid;
        this.message = message;
        this.origin = origin;
    }

    /**
     * Used by read, which fills fields only for keys that are present, so absent keys leave them
     * null.
     */
    public Message() {}

    // message
    private String message;
    public void setMessage(String message) {
        this.message = message;
    }
    public String getMessage() {
        return message;
    }

    // uuid
    private String uuid;
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    public String getUuid() {
        return uuid;
    }

    // origin
    private String origin;
    public void setOrigin(String origin) {
        this.origin = origin;
    }
    public String getOrigin() {
        return origin;
    }

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<Message> {

        /**
         * No delegate adapters are fetched here, since all three fields are strings handled
         * directly on the reader and writer.
         */
        public TypeAdapter(Gson gson) {

        }

        @Override public void write(JsonWriter jsonWriter,
                                    Message value) throws IOException {

            jsonWriter.beginObject();
            jsonWriter.name("message").value(value.message);
            jsonWriter.name("uuid").value(value.uuid);
            jsonWriter.name("origin").value(value.origin);
            jsonWriter.endObject();
        }

        @Override public Message read(JsonReader jsonReader) throws IOException {

            jsonReader.beginObject();
            Message instance = new Message();

            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();

                if ("message".equals(nextName)) {
                    instance.message = optString(jsonReader, instance.message);

                } else if ("uuid".equals(nextName)) {
                    instance.uuid = optString(jsonReader, instance.uuid);

                } else if ("origin".equals(nextName)) {
                    instance.origin = optString(jsonReader, instance.origin);

                } else {
                    // Other keys are skipped whole, so nested values under unknown names do not
                    // leave the reader out of step.
                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();
            return instance;
        }
    }
}
