/*
 * Wraps the User of a typing event; toString uses Guava's helper so it nests readably inside the
 * output of Typing.
 */
package com.brateria.model.socketio;

import com.google.common.base.MoreObjects;
import com.brateria.model.User;

public class TypingData {

    private User user;

    public User getUser() {
        return user;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("user", user)
                .toString();
    }
}
