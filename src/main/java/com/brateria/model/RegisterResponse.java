package com.brateria.model;

/**
 * Answer of AuthClient.register: the new user's uuid, null when registration failed.
 */
public class RegisterResponse {
    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
