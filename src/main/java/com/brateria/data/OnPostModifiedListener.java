/*
 * Callbacks announcing a change to one post, identified by its uuid: deletion, favorites, message
 * text, GIF shuffle, sizes and palette.
 */
package com.brateria.data;

import android.graphics.Point;
import android.support.annotation.ColorInt;

public interface OnPostModifiedListener {

    void postDelete(String uuid);

    void postAddFavorite(String uuid);

    void postDeleteFavorite(String uuid);

    void postMessageUpdate(String uuid, String message);

    void postGifShuffle(String uuid);

    void postImageSizeUpdate(String uuid, Point size);

    void postRenderSizeUpdate(String uuid, Point size);

    /**
     * Both colors are packed ARGB ints.
     */
    void postPaletteUpdate(String uuid, @ColorInt int primaryColor, @ColorInt int secondaryColor);

}
