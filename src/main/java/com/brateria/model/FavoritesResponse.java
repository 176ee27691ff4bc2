/*
 * Maps a JSON object with a uuid, a list of favorite strings and two nested objects, "channel" and
 * "actingUser", onto a flat bean that keeps only the uuid of each nested object. The nested
 * TypeAdapter does both directions by hand. Write rebuilds each nested object around its single
 * uuid. Read walks the keys, goes one level into the two nested objects and skips everything it
 * does not recognise. The string-list adapter is fetched from Gson once per adapter instance and
 * reused for every read and write.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;
import java.util.List;

public class FavoritesResponse {
    // uuid
    private String uuid;
    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    // uuid of the nested "channel" object
    private String channelUuid;
    public String getChannelUuid() {
        return channelUuid;
    }
    public void setChannelUuid(String channelUuid) {
        this.channelUuid = channelUuid;
    }

    // uuid of the nested "actingUser" object
    private String actingUserUuid;
    public String getActingUserUuid() {
        return actingUserUuid;
    }
    public void setActingUserUuid(String actingUserUuid) {
        this.actingUserUuid = actingUserUuid;
    }

    // favorites
    private List<String> favorites;
    public List<String> getFavorites() {
        return favorites;
    }
    public void setFavorites(List<String> favorites) {
        this.favorites = favorites;
    }

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<FavoritesResponse> {

        private final com.google.gson.TypeAdapter<List<String>> stringListAdapter;

        public TypeAdapter(Gson gson) {
            stringListAdapter = gson.getAdapter(GsonUtils.<List<String>>staticTypeToken(List.class, String.class));
        }

        @Override public void write(JsonWriter jsonWriter,
                                    FavoritesResponse value) throws IOException {

            jsonWriter.beginObject();
            jsonWriter.name("uuid").value(value.uuid);

            // The flat channelUuid goes back inside its own object, so a bean whose channelUuid is
            // "c1" writes {"channel":{"uuid":"c1"}}; any other keys the input had in that object
            // were skipped on read and are lost on a round trip.
            jsonWriter.name("channel").beginObject()
            .name("uuid").value(value.channelUuid)
            .endObject();

            jsonWriter.name("actingUser").beginObject()
            .name("uuid").value(value.actingUserUuid)
            .endObject();

            jsonWriter.name("favorites");
            stringListAdapter.write(jsonWriter, value.favorites);

            jsonWriter.endObject();
        }

        @Override public FavoritesResponse read(JsonReader jsonReader) throws IOException {

            jsonReader.beginObject();
            FavoritesResponse instance = new FavoritesResponse();

            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();

                if ("uuid".equals(nextName)) {
                    instance.uuid = optString(jsonReader, instance.uuid);

                } else if ("channel".equals(nextName)) {

                    // The value under "channel" must be a JSON object: JsonReader.beginObject
                    // throws IllegalStateException on null or any other token, so this branch does
                    // not accept a null channel.
                    jsonReader.beginObject();

                    while (jsonReader.hasNext()) {
                        if ("uuid".equals(jsonReader.nextName())) {
                            instance.channelUuid = optString(jsonReader, instance.channelUuid);
                        } else {
                            // Keys other than uuid inside the nested object are skipped, which
                            // leaves the reader at the closing brace for endObject below.
                            jsonReader.skipValue();
                        }
                    }

                    jsonReader.endObject();

                } else if ("actingUser".equals(nextName)) {
                    jsonReader.beginObject();

                    while (jsonReader.hasNext()) {
                        if ("uuid".equals(jsonReader.nextName())) {
                            instance.actingUserUuid = optString(jsonReader, instance.actingUserUuid);
                        } else {
                            jsonReader.skipValue();
                        }
                    }

                    jsonReader.endObject();

                } else if ("favorites".equals(nextName)) {
                    // The delegate adapter's result replaces any earlier value, so if the key
                    // repeats, the last array wins.
                    instance.favorites = stringListAdapter.read(jsonReader);

                } else {
                    // Unknown top-level keys are skipped whole, including nested objects or
                    // arrays, so added fields do not break parsing.
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            return instance;
        }
    }
}
