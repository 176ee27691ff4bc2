/*
 * Holds the outcome of a login call: creation time, success flag, the signed-in user, an auth
 * token and an error. The last three are exposed through the Login interface. The class has no
 * setters, so the nested TypeAdapter fills the private fields. It reads keys in any order and
 * hands the date, user and error values to adapters fetched once from Gson.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.model.flow.Login;
import com.brateria.util.GsonUtils;

import java.io.IOException;
import java.util.Date;

public class LoginResponse implements Login {

    private Date created;
    /**
     * Stays false when the JSON has no "success" key, because read only assigns fields whose key
     * appears.
     */
    private boolean success;
    private UserSelf user;
    private String auth_token;
    private Error error;

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<LoginResponse> {

        private final com.google.gson.TypeAdapter<Date> createdAdapter;
        private final com.google.gson.TypeAdapter<UserSelf> userAdapter;
        private final com.google.gson.TypeAdapter<Error> errorAdapter;

        /**
         * All three delegates come from the same Gson instance, so date handling and the user and
         * error mappings follow whatever that instance has registered.
         */
        public TypeAdapter(Gson gson) {
            createdAdapter = gson.getAdapter(Date.class);
            userAdapter = gson.getAdapter(UserSelf.class);
            errorAdapter = gson.getAdapter(Error.class);
        }

        @Override public void write(JsonWriter jsonWriter,
                                    LoginResponse value) throws IOException {

            jsonWriter.beginObject();
            jsonWriter.name("created");
            createdAdapter.write(jsonWriter, value.created);
            jsonWriter.name("success").value(value.success);
            jsonWriter.name("user");
            userAdapter.write(jsonWriter, value.user);
            jsonWriter.name("auth_token").value(value.auth_token);
            jsonWriter.name("error");
            errorAdapter.write(jsonWriter, value.error);
            jsonWriter.endObject();
        }

        @Override public LoginResponse read(JsonReader jsonReader) throws IOException {

            jsonReader.beginObject();
            LoginResponse instance = new LoginResponse();

            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();

                if ("created".equals(nextName)) {
                    instance.created = createdAdapter.read(jsonReader);

                } else if ("success".equals(nextName)) {
                    instance.success = optBoolean(jsonReader, instance.success);

                } else if ("user".equals(nextName)) {
                    instance.user = userAdapter.read(jsonReader);

                } else if ("auth_token".equals(nextName)) {
                    instance.auth_token = optString(jsonReader, instance.auth_token);

                } else if ("error".equals(nextName)) {
                    instance.error = errorAdapter.read(jsonReader);

                } else {
                    // Unrecognised keys are skipped so the loop can move on to the closing brace.
                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();
            return instance;
        }
    }

    public Date getCreated() {
        return created;
    }

    public boolean getSuccess() {
        return success;
    }

    /**
     * Returns the user as read from "user"; it is null when that key was absent.
     */
    @Override
    public UserSelf getUserSelf() {
        return user;
    }

    @Override
    public String getAuthToken() {
        return auth_token;
    }

    @Override
    public Error getError() {
        return error;
    }
}
