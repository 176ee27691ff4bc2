/*
 * Pairs a Post with an origin string; both stay null after the no-argument constructor and are
 * fixed afterwards, since there are no setters.
 */
package com.brateria.model.socketio;

import com.brateria.model.Post;

public class PostData {

    private String origin;
    private Post post;

    public String getOrigin() {
        return origin;
    }

    public Post getPost() {
        return post;
    }

    public PostData() {
    }

    public PostData(String origin, Post post) {
        this.origin = origin;
        this.post = post;
    }
}
