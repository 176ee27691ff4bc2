/*
 * Wraps a single "status" string. The nested TypeAdapter writes it under that key and reads it
 * back, skipping any other key in the object.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;

public class NotificationsOnOFFResponse {

    // status
    private String status;
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<NotificationsOnOFFResponse> {

        /**
         * No delegate adapters are needed because the only field is a string.
         */
        public TypeAdapter(Gson gson) {
        }

        @Override public void write(JsonWriter jsonWriter,
                                    NotificationsOnOFFResponse value) throws IOException {

            jsonWriter.beginObject();
            jsonWriter.name("status").value(value.status);
            jsonWriter.endObject();
        }

        @Override public NotificationsOnOFFResponse read(JsonReader jsonReader) throws IOException {

            jsonReader.beginObject();
            NotificationsOnOFFResponse instance = new NotificationsOnOFFResponse();

            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();

                if ("status".equals(nextName)) {
                    instance.status = optString(jsonReader, instance.status);

                } else {
                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();
            return instance;
        }
    }

}
