package com.brateria.util;

import android.annotation.TargetApi;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.PatternMatcher;

import java.util.Locale;

/**
 * Convenience methods for interacting with the Android {@link android.net.Uri}.
 * 
 * @see android.net.Uri
 * @see android.content.IntentFilter
 */
public class UriUtils {

    /**
     * forChannel and addChannelFilter both use these two values, so links built by one are matched
     * by the other.
     */
    public static final String SCHEME = "brateria";
    public static final String AUTHORITY = "messenger.example";

    /**
     * Constructs a URI for a channel with the standard format <code>brateria:// + AUTHORITY + /c/channelAlias</code>.
     * 
     * @param channelAlias channel alias to generate the URI for
     * @return URI representing the channel
     */
    public static Uri forChannel(String channelAlias) {
        // The path is "/c/" followed by the alias.
        return new Uri.Builder() 
            .scheme(SCHEME)
            .authority(AUTHORITY)
            .path("/c/" + channelAlias)
            .build();
    }

    /**
     * Adds the scheme, authority and prefix path to an {@link android.content.IntentFilter}, which
     * can be used to match incoming Intents by their data elements. It is a convenience method for
     * {@link IntentFilter#addDataPath(String, int)} with {@link PatternMatcher#PATTERN_LITERAL}.
     * <p>
     * If no {@code channelAlias} is specified then a prefix filter is used that matches all channels.
     * 
     * @param intentFilter the intent filter to register the channel filter against
     * @param channelAlias alias to be used for the specific filter. May be {@code null} to match
     *   all channels.
     * @return The intent filter passed in
     * 
     * @see IntentFilter#matchData(String, String, android.net.Uri)
     */
    public static IntentFilter addChannelFilter(IntentFilter intentFilter, String channelAlias) {
        intentFilter.addDataScheme(SCHEME);
        // A null port matches any port.
        intentFilter.addDataAuthority(AUTHORITY, null);
        // A null or empty alias adds the "/c/" prefix pattern, which matches every channel.
        // Otherwise only the exact path matches.
        if (!StringUtils.isEmpty(channelAlias)) {
            intentFilter.addDataPath("/c/" + channelAlias, PatternMatcher.PATTERN_LITERAL);
        } else {
            intentFilter.addDataPath("/c/", PatternMatcher.PATTERN_PREFIX);
        }

        return intentFilter;
    }

    /**
     * Checks if the scheme is HTTP or HTTPS.
     *
     * @param uri uri to check
     * @return true if the scheme is exactly "http" or "https"
     */
    public static boolean isWebScheme(Uri uri) {
        // The comparison is case-sensitive, so "HTTP" is not matched. Pass the Uri through
        // normalize first.
        final CharSequence scheme = uri.getScheme();
        return ("http".equals(scheme) || "https".equals(scheme));
    }

    /**
     * Normalizes the scheme of the URI based on the system implementation.
     * 
     * @param uri URI to normalize
     * @return normalized URI
     * 
     * @see Uri#normalizeScheme()
     */
    public static Uri normalize(Uri uri) {
        Uri normalized;
        // Older releases lack normalizeScheme, so the scheme is lowercased by hand with Locale.US
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            normalized = normalizeJellyBean(uri);
        } else {
            final String scheme = uri.getScheme().toLowerCase(Locale.US);
            normalized = uri.buildUpon().scheme(scheme).build();
        }

        return normalized;
    }

    /**
     * Calls {@link Uri#normalizeScheme()}, available from Jelly Bean on.
     * 
     * @see #normalize(Uri)
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static Uri normalizeJellyBean(Uri uri) {
        return uri.normalizeScheme();
    }
}
