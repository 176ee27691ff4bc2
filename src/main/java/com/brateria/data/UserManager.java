/*
 * Declares user lookups: asynchronous fetches of one or many users by uuid, a synchronous list
 * fetch, and blocking a user.
 */
package com.brateria.data;

import com.brateria.model.User;

import java.util.List;

import rx.Observable;

public interface UserManager {
    Observable<List<User>> getUsers(Iterable<String> userUuids);
    Observable<User> getUser(String userUuid);
    List<User> getUsersNow(List<String> userUuids);
    void userBlock(String userUuid);
}
