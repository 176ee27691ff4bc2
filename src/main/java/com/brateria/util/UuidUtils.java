package com.brateria.util;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Utility class to provide a few convenience methods to support
 * uuid generation and validation, as well as hex/b64 transformation.
 */
public class UuidUtils {

    /**
     * Accepts upper- or lower-case hex in the 8-4-4-4-12 layout.
     */
    private static final Pattern HEX_UUID = Pattern.compile("^[0-9a-fA-F]{8}-(?:[0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}$");
    /**
     * 128 bits at 6 bits per char, rounded up, needs 22 chars with no padding.
     */
    private static final Pattern B64_UUID = Pattern.compile("^[0-9a-zA-Z-_]{22}$");

    /**
     * URL-safe alphabet, no "==" padding and no trailing newline. These are needed to produce the
     * 22-char form B64_UUID expects.
     */
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    /** The all-zero uuid in base64, used for the system user. */
    public static final String SYSTEM_USER_UUID = "AAAAAAAAAAAAAAAAAAAAAA";

    private UuidUtils() {}

    /** Reports whether the given value is a uuid in any recognized format */
    public static boolean isUuid(String value) {
        // The base64 form is tried first.
        return isB64Uuid(value) || isHexUuid(value);
    }

    /** Reports whether the given value is a base64-encoded uuid */
    public static boolean isB64Uuid(String value) {
        return value != null && B64_UUID.matcher(value).matches();
    }

    /** Reports whether the given value is a hex-encoded uuid */
    public static boolean isHexUuid(String value) {
        return value != null && HEX_UUID.matcher(value).matches();
    }

    /** Generate a new UUID */
    public static String newUuid() {
        return newB64Uuid();
    }

    /** Generate a new base64-encoded UUID */
    public static String newB64Uuid() {
        return toBase64Uuid(UUID.randomUUID());
    }

    /** Generate a new hex-encoded UUID */
    public static String newHexUuid()
    {
        return UUID.randomUUID().toString().toLowerCase(Locale.US);
    }

    /**
     * Parse a uuid in any format, and return the value in hex
     * @param uuid UUID to transform to hex
     * @return the hex uuid
     * @throws NumberFormatException when the uuid supplied is not valid in any format
     */
    public static String toHexUuid(String uuid) {
        // Null returns null. Hex input is returned as given, so its letter case is kept.
        String result = null;

        if (uuid == null) {
            return null;
        } else if (isHexUuid(uuid)) {
            result = uuid;
        }
        else if (isB64Uuid(uuid)) {
            byte[] bytes = decodeNebUuid(uuid);
            long[] longs = new long[2];
            byteArrayToLongs(bytes, longs);
            UUID javaUUID = new UUID(longs[0], longs[1]);
            result = javaUUID.toString().toLowerCase(Locale.US);
        }
        else {
            throw new NumberFormatException("invalid uuid '" + uuid + "'");
        }

        return result;
    }

    /**
     * Parse a uuid in any format, and return the value in base64
     * @param uuid UUID to transform to base64
     * @return the base64 uuid
     * @throws NumberFormatException when the uuid supplied is not valid in any format
     */
    public static String toB64Uuid(String uuid) {
        // Null returns null. Base64 input is returned unchanged.
        String result = null;

        if (uuid == null) {
            return null;
        } else if (isB64Uuid(uuid)) {
            result = uuid;
        }
        else if (isHexUuid(uuid)) {
            UUID javaUUID = UUID.fromString(uuid);
            result = toBase64Uuid(javaUUID);
        }
        else {
            throw new NumberFormatException("invalid uuid '" + uuid + "'");
        }

        return result;
    }

    /**
     * Compress a uuid of any format into a single value
     * @param uuid UUID to transform to a generic id
     * @return the single long representation of this uuid
     * @throws NumberFormatException when the uuid supplied is not valid in any format
     */
    public static long toPseudoId(String uuid) {
        // XOR folds both halves into one long, so distinct uuids can share an id. Both encodings
        // of the same uuid yield the same id, and null yields 0.
        long result = 0;

        if (uuid == null) {
            return 0;
        } else if (isHexUuid(uuid)) {
            UUID uuidJvm = UUID.fromString(uuid);
            result = uuidJvm.getMostSignificantBits() ^ uuidJvm.getLeastSignificantBits();
        }
        else if (isB64Uuid(uuid)) {
            byte[] bytes = decodeNebUuid(uuid);
            long[] longs = new long[2];
            byteArrayToLongs(bytes, longs);
            result = longs[0] ^ longs[1];
        }
        else {
            throw new NumberFormatException("invalid uuid '" + uuid + "'");
        }

        return result;
    }

    private static String toBase64Uuid(UUID uuidJvm) {
        return encodeNebUuid(longsToByteArray(uuidJvm.getMostSignificantBits(), uuidJvm.getLeastSignificantBits()));
    }

    private static byte[] longsToByteArray(long mostSignificant, long leastSignificant) {
        // 16 bytes, most significant half first, in ByteBuffer's big-endian order.
        // byteArrayToLongs reads them back in that same order.
        return ByteBuffer.allocate(2 * (Long.SIZE / 8)).putLong(mostSignificant).putLong(leastSignificant).array();
    }

    private static void byteArrayToLongs(byte[] bytes, long[] longs) {
        // Needs at least 16 bytes, or getLong throws.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        longs[0] = buffer.getLong();
        longs[1] = buffer.getLong();
    }

    private static String encodeNebUuid(byte[] bytes) {
        return Base64.encodeToString(bytes, BASE64_FLAGS);
    }

    private static byte[] decodeNebUuid(String uuid) {
        return Base64.decode(uuid, BASE64_FLAGS);
    }
}
