/*
 * Declares self-user operations: linking a Facebook token, syncing, merging given users, and
 * updating the avatar from a local image.
 */
package com.brateria.data;

import com.brateria.model.User;
import com.brateria.ui.img.LocalImageSource;

import rx.Observable;

public interface UserSelfManager {
    Observable<Void> facebookLink(String token, String uuid);
    void sync();
    void mergeUsers(Iterable<User> users);
    void avatarUpdate(final LocalImageSource lis);
}
