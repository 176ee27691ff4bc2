/*
 * Holds two lists for an invite, one of user uuids and one of contact invites, with plain setters
 * and getters and no JSON adapter.
 */
package com.brateria.model;

import java.util.List;

public class UsersInvite {
    public UsersInvite() {
    }
    
    public void setUserUuids(List<String> userUuids) {
        this.user_uuids = userUuids;
    }
    
    public List<String> getUserUuids() {
        return this.user_uuids;
    }
    
    public void setUsers(List<UserContactInvite> users) {
        this.users = users;
    }
    
    /**
     * Returns the users list despite the singular name; it pairs with setUsers.
     */
    public List<UserContactInvite> getUser() {
        return this.users;
    }

    private List<String> user_uuids;
    private List<UserContactInvite> users;
}
