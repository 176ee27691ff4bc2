/*
 * Holds the time a password reset was sent, read from a JSON object's sent_at key through a Date
 * adapter taken from Gson. There is no setter, so within this class the field is assigned only by
 * the adapter's read.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;
import java.util.Date;

public class ResetPasswordResponse {
    private Date sent_at;
    
    public Date getSentAt() {
        return sent_at;
    }
    
    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<ResetPasswordResponse> {
        /**
         * Fetched once at construction. How the date text is parsed depends on the Date adapter
         * the Gson instance provides.
         */
        private final com.google.gson.TypeAdapter<Date> sent_atAdapter;
        
        public TypeAdapter(Gson gson) {
            sent_atAdapter = gson.getAdapter(Date.class);
        }
        
        @Override
        public ResetPasswordResponse read(JsonReader reader) throws IOException {
            reader.beginObject();
            ResetPasswordResponse bean = new ResetPasswordResponse();
            
            // Any key other than sent_at is skipped. If sent_at is absent, getSentAt returns null.
            while (reader.hasNext()) {
                String tmpName = reader.nextName();
                
                if ("sent_at".equals(tmpName)) {
                    bean.sent_at = sent_atAdapter.read(reader);
                } else {
                    reader.skipValue();
                }
            }
            
            reader.endObject();
            return bean;
        }
        
        @Override
        public void write(JsonWriter writer, ResetPasswordResponse bean) throws IOException {
            writer.beginObject();
            
            writer.name("sent_at");
            sent_atAdapter.write(writer, bean.sent_at);
            
            writer.endObject();
        }
    }
}
