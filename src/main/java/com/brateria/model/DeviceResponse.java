/*
 * Holds an int id and a string token, decoded by a hand-written Gson adapter. Setters let other
 * code adjust either field after decoding.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;

/**
 * Device create response
 */
public class DeviceResponse {
    private int id;
    private String token;

    /**
     * Package-private, so code outside com.brateria.model cannot call it directly; the nested
     * adapter uses it in read.
     */
    DeviceResponse(){
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<DeviceResponse> {

        /**
         * Takes no adapters from the Gson because both fields are primitives or strings.
         */
        public TypeAdapter(Gson gson) {
        }

        @Override
        public DeviceResponse read(JsonReader reader) throws IOException {
            reader.beginObject();
            DeviceResponse resp = new DeviceResponse();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("id".equals(name)) {
                    resp.id = optInt(reader, resp.id);
                } else if ("token".equals(name)) {
                    resp.token = optString(reader, resp.token);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return resp;
        }

        @Override
        public void write(JsonWriter writer, DeviceResponse resp) throws IOException {
            writer.beginObject();
            writer.name("id").value(resp.id);
            writer.name("token").value(resp.token);
            writer.endObject();
        }
    }
}
