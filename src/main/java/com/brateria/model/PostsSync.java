/*
 * Pairs a list of posts with paging data and converts both to and from a JSON object with posts
 * and paging keys. The nested adapter gets a List<Post> adapter and a Paging adapter from Gson
 * once, then passes each key's value to them in read and write.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;
import java.util.List;

public class PostsSync {
    private List<Post> posts;
    private Paging paging;
    
    public List<Post> getPosts() {
        return posts;
    }
    
    public void setPosts(List<Post> posts) {
        this.posts = posts;
    }
    
    public Paging getPaging() {
        return paging;
    }
    
    public void setPaging(Paging paging) {
        this.paging = paging;
    }
    
    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<PostsSync> {
        /**
         * Built from a List<Post> type token, so elements are parsed as Post objects.
         */
        private final com.google.gson.TypeAdapter<List<Post>> postsAdapter;
        private final com.google.gson.TypeAdapter<Paging> pagingAdapter;
        
        public TypeAdapter(Gson gson) {
            postsAdapter = gson.getAdapter(GsonUtils.staticTypeToken(List.class, Post.class));
            pagingAdapter = gson.getAdapter(Paging.class);
        }
        
        @Override
        public PostsSync read(JsonReader reader) throws IOException {
            reader.beginObject();
            PostsSync bean = new PostsSync();
            
            // Keys may arrive in any order. A key missing from the input leaves its field null.
            while (reader.hasNext()) {
                String tmpName = reader.nextName();
                
                if ("posts".equals(tmpName)) {
                    bean.posts = postsAdapter.read(reader);
                } else if ("paging".equals(tmpName)) {
                    bean.paging = pagingAdapter.read(reader);
                } else {
                    // Anything other than posts or paging is skipped, including nested objects.
                    reader.skipValue();
                }
            }
            
            reader.endObject();
            return bean;
        }
        
        @Override
        public void write(JsonWriter writer, PostsSync bean) throws IOException {
            // Both keys are always emitted, so a null field still appears in the output unless the
            // writer drops nulls.
            writer.beginObject();
            
            writer.name("posts");
            postsAdapter.write(writer, bean.posts);
            
            writer.name("paging");
            pagingAdapter.write(writer, bean.paging);
            
            writer.endObject();
        }
    }
}
