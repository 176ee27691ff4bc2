/*
 * Plain value holder for one post's list entry, with value equality over all five public fields.
 */
package com.brateria.data;

import com.brateria.util.ObjectUtils;

/**
 * Post id with its <code>ts</code> and local <code>ts</code>, plus <code>inSeq</code> and
 * <code>isFullscreen</code> flags.
 */
class PostListItem {

    /**
     * Post UUID.
     */
    public String uuid;

    /**
     * Post <code>ts</code>.
     */
    public Long ts;

    /**
     * Post local <code>ts</code>.
     */
    public Long localTs;

    /**
     * Post <code>inSeq</code> attribute.
     */
    public boolean inSeq;

    /**
     * Post <code>isFullscreen</code> attribute.
     */
    public boolean isFullscreen;


    public PostListItem(String uuid, Long ts, Long localTs, boolean inSeq, boolean isFullscreen) {
        this.uuid = uuid;
        this.ts = ts;
        this.localTs = localTs;
        this.inSeq = inSeq;
        this.isFullscreen = isFullscreen;
    }

    /**
     * Leaves uuid and both timestamps null and both flags false.
     */
    public PostListItem() {
    }
    
    
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof PostListItem))
            return false;
        PostListItem that = (PostListItem) o;
        // Every field takes part, so two items with the same uuid but different timestamps or
        // flags are unequal; hashCode uses the same five fields to stay consistent.
        return ObjectUtils.equals(this.uuid, that.uuid) &&
                ObjectUtils.equals(this.ts, that.ts) &&
                ObjectUtils.equals(this.localTs, that.localTs) &&
                ObjectUtils.equals(this.inSeq, that.inSeq) &&
                ObjectUtils.equals(this.isFullscreen, that.isFullscreen);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(uuid, ts, localTs, inSeq, isFullscreen);
    }

}
