package com.brateria.model.socketio;

import com.google.a.a.e;
import com.brateria.model.User;

/**
 * Holds only a user; shared by Typing and TypingEnd.
 */
public class TypingData {

    private User user;

    public User getUser() {
        return user;
    }

    @Override
    public String toString() {
        return e.a(this).a("user", user)
                .toString();
    }
}
