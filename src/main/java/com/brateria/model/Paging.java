/*
 * Holds offset, limit and total counts for a paged result, with a TypeAdapter that writes them as
 * JSON numbers and reads each one by key. A key missing from the input leaves its field at 0,
 * because read assigns a field only when its key appears; for example, {"offset":20,"limit":10}
 * yields total 0.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;

public class Paging {
    // offset
    private int offset;
    public int getOffset() {
        return offset;
    }
    public void setOffset(int offset) {
        this.offset = offset;
    }

    // limit
    private int limit;
    public int getLimit() {
        return limit;
    }
    public void setLimit(int limit) {
        this.limit = limit;
    }

    // total
    private int total;
    public int getTotal() {
        return total;
    }
    public void setTotal(int total) {
        this.total = total;
    }

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<Paging> {

        public TypeAdapter(Gson gson) {
        }

        @Override public void write(JsonWriter jsonWriter,
                                    Paging value) throws IOException {

            jsonWriter.beginObject();
            // JsonWriter.value takes a long here, so the int values widen without loss.
            jsonWriter.name("offset").value(value.offset);
            jsonWriter.name("limit").value(value.limit);
            jsonWriter.name("total").value(value.total);
            jsonWriter.endObject();
        }

        @Override public Paging read(JsonReader jsonReader) throws IOException {

            jsonReader.beginObject();
            Paging instance = new Paging();

            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();

                if ("offset".equals(nextName)) {
                    // The field is assigned only when the key is present; a repeated key
                    // overwrites it, so the last value wins.
                    instance.offset = optInt(jsonReader, instance.offset);

                } else if ("limit".equals(nextName)) {

                    instance.limit = optInt(jsonReader, instance.limit);

                } else if ("total".equals(nextName)) {
                    instance.total = optInt(jsonReader, instance.total);

                } else {
                    // Unknown keys are skipped so extra paging data does not stop the read.
                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();
            return instance;
        }
    }
}
