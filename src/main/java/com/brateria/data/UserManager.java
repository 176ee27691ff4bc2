package com.brateria.data;

import com.brateria.model.User;

import java.util.List;

import rx.a_2;

public interface UserManager {
    a_2<List<User>> getUsers(Iterable<String> userUuids);
    a_2<User> getUser(String userUuid);
    /**
     * Returns List<User> directly, unlike getUsers, and takes a List.
     */
    List<User> getUsersNow(List<String> userUuids);
    void userBlock(String userUuid);
}
