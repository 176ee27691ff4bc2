package com.brateria.util.img;

import android.content.Context;
import android.net.Uri;

import com.brateria.persist.ServerUrlPersistence;

/**
 * Images served by the app's own server (the web base URL of the current env) can be asked for
 * at a given size with the query parameters "w" and "h"; other images are loaded as they are.
 */
public class ImageProxyUtils {

    public static String getSrcForResizeIfProxy(String src, Context context, int width, int height) {
        if (src == null) return null;
        String baseUrl = ServerUrlPersistence.getBaseUrl(context);
        Uri uri = Uri.parse(src);
        if (baseUrl == null || uri.getAuthority() == null
                || !uri.getAuthority().equalsIgnoreCase(Uri.parse(baseUrl).getAuthority())) {
            return src;
        }
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals("w") && !name.equals("h")) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.appendQueryParameter("w", String.valueOf(width))
                .appendQueryParameter("h", String.valueOf(height))
                .build().toString();
    }
}
