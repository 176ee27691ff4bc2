/*
 * Holds two lists of strings, email_addresses and phone_numbers, as public fields, with a Gson
 * adapter that maps each to the JSON key of the same name.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;
import java.util.List;

public class ContactsHashes {
    public List<String> email_addresses;
    public List<String> phone_numbers;

    /**
     * Keeps references to the given lists, so later changes to them show here.
     */
    public ContactsHashes(List<String> email_addresses, List<String> phone_numbers) {
        this.email_addresses = email_addresses;
        this.phone_numbers = phone_numbers;
    }

    /**
     * The no-arg form leaves both lists null; read uses it and fills only the keys present.
     */
    public ContactsHashes() {
    }

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<ContactsHashes> {
        private final com.google.gson.TypeAdapter<List<String>> email_addressesAdapter;
        private final com.google.gson.TypeAdapter<List<String>> phone_numbersAdapter;

        /**
         * Both fields get the same List<String> adapter from the Gson, fetched once and reused.
         */
        public TypeAdapter(Gson gson) {
            email_addressesAdapter =  gson.getAdapter(GsonUtils.staticTypeToken(List.class, String.class));
            phone_numbersAdapter =  gson.getAdapter(GsonUtils.staticTypeToken(List.class, String.class));
        }

        @Override
        public ContactsHashes read(JsonReader reader) throws IOException {
            reader.beginObject();
            ContactsHashes resp = new ContactsHashes();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("email_addresses".equals(name)) {
                    resp.email_addresses = email_addressesAdapter.read(reader);
                } else if ("phone_numbers".equals(name)) {
                    resp.phone_numbers = phone_numbersAdapter.read(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return resp;
        }

        @Override
        public void write(JsonWriter writer, ContactsHashes resp) throws IOException {
            writer.beginObject();
            writer.name("email_addresses");
            email_addressesAdapter.write(writer, resp.email_addresses);
            writer.name("phone_numbers");
            phone_numbersAdapter.write(writer, resp.phone_numbers);
            writer.endObject();
        }
    }
}
