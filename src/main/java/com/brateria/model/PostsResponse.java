/*
 * Carries a list of posts together with optional header and footer text, and maps that shape to
 * and from a JSON object with post_header, post_footer and posts keys. The nested adapter reads
 * the two strings directly and hands the posts array to a List<Post> adapter built once from Gson.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;
import java.util.List;

public class PostsResponse {
    private String post_header;
    private String post_footer;
    private List<Post> posts;
    
    public String getPostHeader() {
        return post_header;
    }
    
    public String getPostFooter() {
        return post_footer;
    }
    
    public List<Post> getPosts() {
        return posts;
    }
    
    public void setPostHeader(String postHeader) {
        post_header = postHeader;
    }
    
    public void setPostFooter(String postFooter) {
        post_footer = postFooter;
    }
    
    public void setPosts(List<Post> posts) {
        this.posts = posts;
    }
    
    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<PostsResponse> {
        /**
         * Typed as List<Post> through GsonUtils.staticTypeToken, so each array element is
         * converted with Post's adapter rather than read as a generic map.
         */
        private final com.google.gson.TypeAdapter<List<Post>> postsAdapter;
        
        public TypeAdapter(Gson gson) {
            postsAdapter = gson.getAdapter(GsonUtils.staticTypeToken(List.class, Post.class));
        }
        
        @Override
        public PostsResponse read(JsonReader reader) throws IOException {
            reader.beginObject();
            PostsResponse bean = new PostsResponse();
            
            while (reader.hasNext()) {
                String tmpName = reader.nextName();
                
                if ("post_header".equals(tmpName)) {
                    // Passes the current field value, which is null on a fresh bean, to optString.
                    bean.post_header = optString(reader, bean.post_header);
                } else if ("post_footer".equals(tmpName)) {
                    bean.post_footer = optString(reader, bean.post_footer);
                } else if ("posts".equals(tmpName)) {
                    bean.posts = postsAdapter.read(reader);
                } else {
                    // Skips unknown keys along with any nested content they hold.
                    reader.skipValue();
                }
            }
            
            reader.endObject();
            return bean;
        }

        @Override
        public void write(JsonWriter writer, PostsResponse bean) throws IOException {
            // All three keys are written even when their values are null. postsAdapter decides how
            // a null list is encoded.
            writer.beginObject();
            
            writer.name("post_header");
            writer.value(bean.post_header);
            
            writer.name("post_footer");
            writer.value(bean.post_footer);
            
            writer.name("posts");
            postsAdapter.write(writer, bean.posts);
            
            writer.endObject();
        }
    }
}
