package com.brateria.util.img;

import android.graphics.Bitmap;

/**
 * The image formats an upload keeps; any other type is sent as JPEG.
 */
public enum ImageType {
    JPEG("image/jpeg", "jpg", Bitmap.CompressFormat.JPEG),
    PNG("image/png", "png", Bitmap.CompressFormat.PNG);

    public final String contentType;
    public final String ext;
    public final Bitmap.CompressFormat compressFormat;

    ImageType(String contentType, String ext, Bitmap.CompressFormat compressFormat) {
        this.contentType = contentType;
        this.ext = ext;
        this.compressFormat = compressFormat;
    }

    /**
     * @return the type of the MIME type, or null for one that is not kept (GIF, WebP...)
     */
    public static ImageType byContentType(String mimeType) {
        for (ImageType type : values()) {
            if (type.contentType.equalsIgnoreCase(mimeType)) {
                return type;
            }
        }
        return null;
    }
}
