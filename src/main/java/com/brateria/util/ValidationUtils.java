/*
 * Checks email, phone and username text against a regex and a rejection list. Each method returns
 * false for null, for a value equal to any of the caller's ignored hints, and for one built-in
 * placeholder, before the pattern decides. Phone values are compared only after stripping, so
 * formatting differences do not matter.
 */
package com.brateria.util;

import java.util.regex.Pattern;

/**
 * Utility methods for validating user form data
 */
public class ValidationUtils {

    // accessible, email-friendly sequence of characters
    private static final Pattern EMAIL_SANITY = Pattern.compile(
            "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)+$");

    /**
     * Removes whitespace, every ASCII punctuation range, no-break space and non-breaking hyphen;
     * digits and letters stay.
     */
    private static final Pattern PHONE_STRIP = Pattern.compile("[\\s!-/:-@\\[-`{-~\u00a0\u2011]");
    /**
     * After stripping, ten or more digits and nothing else; for example "+1 (415) 555-0100" strips
     * to "14155550100", eleven digits, and passes.
     */
    private static final Pattern PHONE_SANITY = Pattern.compile("^[0-9]{10}[0-9]*$");

    private static final Pattern USERNAME_SANITY = Pattern.compile("^[^\\s]+$");

    public static boolean isValidEmail(CharSequence data, String... ignored) {
        if (data != null) {
            for (String ignoredHint : ignored) {
                // Hints match case-insensitively against the raw text, so a value typed in any
                // case is still refused.
                if (ignoredHint != null && ignoredHint.equalsIgnoreCase(data.toString())) {
                    return false;
                }
            }

            return !"user@host.com".equalsIgnoreCase(data.toString()) &&
                    EMAIL_SANITY.matcher(data).matches();
        }

        return false;
    }

    public static boolean isValidPhone(CharSequence data, String... ignored) {
        if (data != null) {
            final String compare = stripPhone(data);
            for (String ignoredHint : ignored) {
                if (ignoredHint != null && stripPhone(ignoredHint).equals(compare)) {
                    return false;
                }
            }

            // The placeholder strips to "5555555555", ten digits that PHONE_SANITY would otherwise
            // accept.
            return !stripPhone("555-555-5555").equals(compare) &&
                    PHONE_SANITY.matcher(compare).matches();
        }

        return false;
    }

    public static boolean isValidUsername(CharSequence data, String... ignored) {
        if (data != null) {
            for (String ignoredHint : ignored) {
                if (ignoredHint != null && ignoredHint.equalsIgnoreCase(data.toString())) {
                    return false;
                }
            }

            return !"yourhandle".equalsIgnoreCase(data.toString()) &&
                    USERNAME_SANITY.matcher(data).matches();
        }

        return false;
    }

    private static String stripPhone(CharSequence phone) {
        return PHONE_STRIP.matcher(phone).replaceAll("");
    }
}
