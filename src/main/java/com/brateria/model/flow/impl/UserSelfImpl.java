/*
 * Represents the signed-in user's avatar, name and linked services as an immutable value. The
 * nested Mut builder copies an existing user or starts empty, and produces a new instance through
 * immut().
 */
package com.brateria.model.flow.impl;

import com.google.common.base.Preconditions;
import com.brateria.model.flow.AvatarImage;
import com.brateria.model.flow.UserSelf;

import java.util.ArrayList;
import java.util.List;

public class UserSelfImpl implements UserSelf {
    private final AvatarImage avatarImage;

    private final String name;

    private final List<String> linkedServices;

    /**
     * avatarImage and name must be non-null. A null linkedServices becomes an empty ArrayList, so
     * linkedServices() never returns null.
     */
    public UserSelfImpl(AvatarImage avatarImage, String name, List<String> linkedServices) {
        this.avatarImage = Preconditions.checkNotNull(avatarImage);
        this.name = Preconditions.checkNotNull(name);
        this.linkedServices = linkedServices == null ? new ArrayList<>() : linkedServices;
    }

    @Override
    public AvatarImage avatarImage() {
        return avatarImage;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public List<String> linkedServices() {
        return linkedServices;
    }

    public static class Mut {
        public AvatarImage avatarImage;
        public String name;
        public List<String> linkedServices;

        public Mut(UserSelf user) {
            this.avatarImage = user.avatarImage();
            this.name = user.name();
            this.linkedServices = user.linkedServices();
        }

        public Mut() {
        }

        /**
         * Goes through the checking constructor, so an unset avatarImage or name throws here
         * rather than when the fields are assigned.
         */
        public UserSelfImpl immut() {
            return new UserSelfImpl(avatarImage, name, linkedServices);
        }
    }
}
