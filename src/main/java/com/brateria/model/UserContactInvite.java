package com.brateria.model;

/**
 * A contact invited by phone number, sent in UsersInvite.users. The field names are the JSON keys.
 */
public class UserContactInvite {
    private String phone;
    private String first_name;
    private String last_name;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }
}
