package com.brateria.model.n10n;

import com.brateria.util.ObjectUtils;

/**
 * The user who caused a push: JSON keys uuid, name.
 */
public class User {
    private String uuid;
    private String name;

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;
        User that = (User) o;
        return ObjectUtils.equals(uuid, that.uuid) && ObjectUtils.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(uuid, name);
    }
}
