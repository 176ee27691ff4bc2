/*
 * Wraps a ContactsHashes under a single contacts key for sending as JSON. The nested adapter does
 * the inner encoding, so this class only adds the outer object.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;

public class ContactsUploadRequest {
    public ContactsHashes contacts;

    public ContactsUploadRequest(ContactsHashes contacts) {
        this.contacts = contacts;
    }

    /**
     * Leaves contacts null until read sets it.
     */
    public ContactsUploadRequest() {
    }

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<ContactsUploadRequest> {
        private final com.google.gson.TypeAdapter<ContactsHashes> contactsAdapter;

        /**
         * The nested object is handled by whatever adapter the Gson holds for ContactsHashes.
         */
        public TypeAdapter(Gson gson) {
            contactsAdapter =  gson.getAdapter(ContactsHashes.class);
        }

        @Override
        public ContactsUploadRequest read(JsonReader reader) throws IOException {
            reader.beginObject();
            ContactsUploadRequest resp = new ContactsUploadRequest();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("contacts".equals(name)) {
                    resp.contacts = contactsAdapter.read(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return resp;
        }

        @Override
        public void write(JsonWriter writer, ContactsUploadRequest resp) throws IOException {
            writer.beginObject();
            writer.name("contacts");
            contactsAdapter.write(writer, resp.contacts);
            writer.endObject();
        }
    }
}
