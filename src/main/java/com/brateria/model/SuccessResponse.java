/*
 * Holds a single success flag and converts it to and from a JSON object with a "success" key. The
 * nested adapter needs no other adapters, so its constructor ignores the Gson instance.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;

public class SuccessResponse {
    private boolean success;
    
    public boolean getSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<SuccessResponse> {
        public TypeAdapter(Gson gson) {
        }
        
        @Override
        public SuccessResponse read(JsonReader reader) throws IOException {
            reader.beginObject();
            SuccessResponse bean = new SuccessResponse();
            
            while (reader.hasNext()) {
                String tmpName = reader.nextName();
                
                // optBoolean receives the current value, which is false on a fresh bean. If the
                // key is absent, success stays false.
                if ("success".equals(tmpName)) {
                    bean.success = optBoolean(reader, bean.success);
                } else {
                    reader.skipValue();
                }
            }
            
            reader.endObject();
            return bean;
        }
        
        @Override
        public void write(JsonWriter writer, SuccessResponse bean) throws IOException {
            writer.beginObject();
            
            writer.name("success");
            // Always written as a JSON boolean, since a primitive cannot be null.
            writer.value(bean.success);
            
            writer.endObject();
        }
    }
}
