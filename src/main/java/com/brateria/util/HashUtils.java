/*
 * Produces lowercase hex MD5 digests of UTF-8 text. The static block looks up MD5 and UTF-8 when
 * the class loads, so class initialization fails if either is unavailable.
 */
package com.brateria.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class HashUtils {
  static {
    try {
      MessageDigest.getInstance("MD5");
      Charset.forName("UTF-8");
    } catch (Exception e) {
      throw new RuntimeException("error initializing HashUtils", e);
    }
  }

  private static final String CONTACTS_SALT = "d34db33fm0rdec@i";

  public static String emailOrPhone(String emailOrPhone) {
    // A null input returns null; otherwise the text is lowercased with the US locale and salted,
    // so inputs differing only in letter case give the same hash.
    return emailOrPhone == null ? null : md5(emailOrPhone.toLowerCase(Locale.US) + CONTACTS_SALT);
  }

  public static String md5(String s) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] hash = digest.digest(s.getBytes("UTF-8"));
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < hash.length; i++)
        hexString.append(Integer.toHexString((0xFF & hash[i]) | 0x100).substring(1, 3));
      String hashedStr = hexString.toString();

      return hashedStr;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e); // assert
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e); // assert
    }
  }
}
