/*
 * Lets Gson read a Uri from a JSON string and write it back as one, using Uri.parse and toString
 * so the text round-trips.
 */
package com.brateria.util;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson adapter that reads and writes {@link Uri} values as strings.
 */
public class UriTypeAdapter implements JsonSerializer<Uri>, JsonDeserializer<Uri> {
    public UriTypeAdapter() {}

    @Override
    public Uri deserialize(JsonElement json,
                           Type typeOfT,
                           JsonDeserializationContext context)
                           throws JsonParseException {

        // Objects and arrays are rejected; any primitive passes, including a number or boolean,
        // which is then parsed from its string form.
        if (!(json instanceof JsonPrimitive)) {
            throw new JsonParseException("The uri should be a string value");
        }

        return Uri.parse(json.getAsString());
    }

    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }
}
