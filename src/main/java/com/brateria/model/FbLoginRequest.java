/*
 * Carries an access token and an arbitrary JSON "user" object as a login request body. The nested
 * TypeAdapter writes and reads exactly these two keys and hands the user object to Gson's
 * JsonObject adapter.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;

public class FbLoginRequest {

    public String access_token;
    public JsonObject user;

    public FbLoginRequest(String access_token, JsonObject user) {
        this.access_token = access_token;
        this.user = user;
    }

    /**
     * Needed by the TypeAdapter's read, which starts from an empty instance and fills fields as
     * their keys appear.
     */
    public FbLoginRequest() {}

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<FbLoginRequest> {

        private final com.google.gson.TypeAdapter<JsonObject> userAdapter;

        public TypeAdapter(Gson gson) {
            userAdapter = gson.getAdapter(JsonObject.class);
        }

        @Override public void write(JsonWriter jsonWriter,
                                    FbLoginRequest value) throws IOException {

            jsonWriter.beginObject();
            jsonWriter.name("access_token").value(value.access_token);
            jsonWriter.name("user");
            // The user object is written as the JsonObject it holds, with no field selection, so
            // its content goes out as given.
            userAdapter.write(jsonWriter, value.user);
            jsonWriter.endObject();
        }

        @Override public FbLoginRequest read(JsonReader jsonReader) throws IOException {

            jsonReader.beginObject();
            FbLoginRequest instance = new FbLoginRequest();

            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();

                if ("access_token".equals(nextName)) {
                    instance.access_token = optString(jsonReader, instance.access_token);

                } else if ("user".equals(nextName)) {
                        instance.user = userAdapter.read(jsonReader);

                } else {
                    // Any other key is skipped, so extra fields never stop the read.
                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();
            return instance;
        }
    }
}
