/*
 * Event carrying a single User; unlike the channel events, it has no channel identifier.
 */
package com.brateria.model.socketio;

import com.brateria.model.User;

public class ContactJoin {

    private User user;

    public User getUser() {
        return user;
    }

}
