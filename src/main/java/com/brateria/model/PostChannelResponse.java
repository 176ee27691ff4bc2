/*
 * Wraps one Subscription as the payload of a JSON object with a single "subscription" key. A
 * nested Gson adapter maps it in both directions. The adapter fetches the Subscription adapter
 * from the Gson instance once, then hands the nested value to it when reading and writing.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;

public class PostChannelResponse {
    private Subscription subscription;
    
    public Subscription getSubscription() {
        return subscription;
    }
    
    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }
    
    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<PostChannelResponse> {
        /**
         * Looked up once at construction, so each read or write reuses it instead of asking Gson
         * on every call.
         */
        private final com.google.gson.TypeAdapter<Subscription> subscriptionAdapter;
        
        public TypeAdapter(Gson gson) {
            subscriptionAdapter = gson.getAdapter(Subscription.class);
        }

        @Override
        public PostChannelResponse read(JsonReader reader) throws IOException {
            reader.beginObject();
            PostChannelResponse bean = new PostChannelResponse();
            
            // Keys are matched in any order. Unknown keys are skipped with skipValue, and a
            // repeated "subscription" key overwrites the earlier value.
            while (reader.hasNext()) {
                String tmpName = reader.nextName();
                
                if ("subscription".equals(tmpName)) {
                    bean.subscription = subscriptionAdapter.read(reader);
                } else {
                    reader.skipValue();
                }
            }
            
            reader.endObject();
            return bean;
        }

        @Override
        public void write(JsonWriter writer, PostChannelResponse bean) throws IOException {
            writer.beginObject();
            
            writer.name("subscription");
            subscriptionAdapter.write(writer, bean.subscription);
            
            writer.endObject();
        }
    }
}
