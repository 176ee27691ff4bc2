/*
 * Three delivery states for a post, each carrying the Android color resource id used to tint it,
 * returned by getColorId.
 */
package com.brateria.model;

import im.dasher.R;

public enum PostDeliveryStatus {
    POST_DELIVERED(R.color.chat_primary),
    POST_SENDING(R.color.soft_grey),
    POST_DELIVERY_FAILED(R.color.soft_red);

    PostDeliveryStatus(int color) {
        colorId = color;
    }

    public int getColorId() {
        return colorId;
    }

    private int colorId;
}
