/*
 * Wraps one PostMap under a "map" key and converts it to and from JSON with a nested adapter. The
 * PostMap adapter is fetched from Gson once in the constructor, then used for the nested value in
 * both directions.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.model.map.PostMap;
import com.brateria.util.GsonUtils;

import java.io.IOException;

public class SharePostMap {
    private PostMap map;
    
    public PostMap getMap() {
        return map;
    }
    
    public void setMap(PostMap map) {
        this.map = map;
    }
    
    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<SharePostMap> {
        private final com.google.gson.TypeAdapter<PostMap> mapAdapter;
        
        public TypeAdapter(Gson gson) {
            mapAdapter = gson.getAdapter(PostMap.class);
        }
        
        @Override
        public SharePostMap read(JsonReader reader) throws IOException {
            reader.beginObject();
            SharePostMap bean = new SharePostMap();
            
            while (reader.hasNext()) {
                // Keys other than map are skipped together with their nested content. A missing
                // map key leaves the field null.
                String tmpName = reader.nextName();
                
                if ("map".equals(tmpName)) {
                    bean.map = mapAdapter.read(reader);
                } else {
                    reader.skipValue();
                }
            }
            
            reader.endObject();
            return bean;
        }
        
        @Override
        public void write(JsonWriter writer, SharePostMap bean) throws IOException {
            writer.beginObject();
            
            // The key is written even when map is null, and mapAdapter decides how that null is
            // encoded.
            writer.name("map");
            mapAdapter.write(writer, bean.map);
            
            writer.endObject();
        }
    }
}
