/*
 * Wraps a single Post under a "post" key, with value-based equality and a Gson adapter that hands
 * the post to Post's adapter.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;

public class ShareMapResponse {
    private Post post;
    
    public Post getPost() {
        return post;
    }
    
    public void setPost(Post post) {
        this.post = post;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Identity shortcut. The checks that follow handle null and differing runtime classes
        // before the cast.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ShareMapResponse other = (ShareMapResponse) obj;
        // Two responses are equal when both posts are null or when post.equals reports them equal.
        return post == null ? other.post == null : post.equals(other.post);
    }
    
    @Override
    public int hashCode() {
        // Mirrors equals: a null post hashes to 31, otherwise the result is 31 plus the post's
        // hash, so equal responses share a hash code.
        return 31 + (post == null ? 0 : post.hashCode());
    }
    
    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<ShareMapResponse> {
        private final com.google.gson.TypeAdapter<Post> postAdapter;
        
        public TypeAdapter(Gson gson) {
            // Looked up once per adapter instance.
            postAdapter = gson.getAdapter(Post.class);
        }
        
        @Override
        public ShareMapResponse read(JsonReader reader) throws IOException {
            reader.beginObject();
            ShareMapResponse bean = new ShareMapResponse();
            
            while (reader.hasNext()) {
                String tmpName = reader.nextName();
                
                // Only the post key is used. A repeated key keeps the last value, and other keys
                // are skipped.
                if ("post".equals(tmpName)) {
                    bean.post = postAdapter.read(reader);
                } else {
                    reader.skipValue();
                }
            }
            
            reader.endObject();
            return bean;
        }
        
        @Override
        public void write(JsonWriter writer, ShareMapResponse bean) throws IOException {
            writer.beginObject();
            
            writer.name("post");
            postAdapter.write(writer, bean.post);
            
            writer.endObject();
        }
    }
}
