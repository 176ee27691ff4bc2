/*
 * Makes lowercase cache keys: hex uuids are just lowercased, other strings first escape capitals
 * and underscores, so "aB_c" gives "a_b__c", distinct from "ab_c" → "ab__c".
 */
package com.brateria.util;

import java.util.Locale;
import java.util.regex.Pattern;

public class CacheUtils {

    private static final Pattern uuidToKey = Pattern.compile("[A-Z_]");

    public static String uuidToCacheKey(String uuid) {
        if (UuidUtils.isHexUuid(uuid)) {
            return uuid.toLowerCase(Locale.US);
        } else {
            return uuidToKey.matcher(uuid).replaceAll("_$0").toLowerCase(Locale.US);
        }
    }
}
