package com.brateria.model.n10n;

import com.brateria.util.ObjectUtils;

/**
 * The channel a push is about: JSON keys id, uuid, name.
 */
public class Channel {
    private long id;
    private String uuid;
    private String name;

    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Channel)) return false;
        Channel that = (Channel) o;
        return id == that.id && ObjectUtils.equals(uuid, that.uuid) && ObjectUtils.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(id, uuid, name);
    }
}
