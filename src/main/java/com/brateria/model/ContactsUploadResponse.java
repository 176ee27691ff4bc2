/*
 * Holds a list of User objects and an int total decoded from JSON, with setters for building one
 * by hand. total is its own field and is not derived from the list size.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;
import java.util.List;

public class ContactsUploadResponse {
    private List<User> users;
    private int total;

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<ContactsUploadResponse> {
        private final com.google.gson.TypeAdapter<List<User>> usersAdapter;

        public TypeAdapter(Gson gson) {
            // The List<User> adapter is resolved once from the Gson, so User decoding follows that
            // Gson's setup.
            usersAdapter =  gson.getAdapter(GsonUtils.staticTypeToken(List.class, User.class));
        }

        @Override
        public ContactsUploadResponse read(JsonReader reader) throws IOException {
            reader.beginObject();
            ContactsUploadResponse resp = new ContactsUploadResponse();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("users".equals(name)) {
                    resp.users = usersAdapter.read(reader);
                } else if ("total".equals(name)) {
                    // optInt gets the current value, 0 here, as its second argument.
                    resp.total = optInt(reader, resp.total);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return resp;
        }

        @Override
        public void write(JsonWriter writer, ContactsUploadResponse resp) throws IOException {
            writer.beginObject();
            writer.name("users");
            usersAdapter.write(writer, resp.users);
            writer.name("total").value(resp.total);
            writer.endObject();
        }
    }
}
