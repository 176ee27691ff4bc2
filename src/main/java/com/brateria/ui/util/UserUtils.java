/*
 * Gathers User helpers for RxJava filtering and mapping, Guava orderings and display strings.
 * Private key functions feed two orderings. byAvatarComparator builds on byNameComparator, so the
 * field declaration order matters.
 */
package com.brateria.ui.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.brateria.model.User;
import com.brateria.util.StringUtils;

import im.dasher.R;

import java.util.Comparator;
import java.util.Locale;

import rx.functions.Func1;

public class UserUtils {

  /**
   * Returns true for every user except the one with that exact username; a null username also
   * passes.
   */
  public static final Func1<User, Boolean> predicateNotDasherbot = new Func1<User, Boolean>() {
    @Override
    public Boolean call(final User user) {
      return !"dasherbot".equals(user.getUsername());
    }
  };

  private static final Function<User,String> firstName = new Function<User, String>() {
    @Override
    public String apply(final User user) {
      return norm(user.getFirstName());
    }
  };

  private static final Function<User,Boolean> hasAvatar = new Function<User, Boolean>() {
    @Override
    public Boolean apply(final User user) {
      return user.getImageUrl() != null;
    }
  };

  private static final Function<User,String> lastName = new Function<User, String>() {
    @Override
    public String apply(final User user) {
      return norm(user.getLastName());
    }
  };

  private static final Function<User,String> userUuid = new Function<User, String>() {
    @Override
    public String apply(final User user) {
      return user.getUuid();
    }
  };

  public static final Func1<User, String> uuid = new Func1<User, String>() {
    @Override
    public String call(final User user) {
      return user.getUuid();
    }
  };

  /**
   * Names are compared after norm, so case differences in the default locale do not count. Missing
   * or empty names sort first, and uuid breaks ties between users with equal names.
   */
  public static final Ordering<User> byNameComparator =
      Ordering.<String>natural().nullsFirst().onResultOf(firstName)
          .compound(Ordering.<String>natural().nullsFirst().onResultOf(lastName))
          .compound(Ordering.<String>natural().onResultOf(userUuid));

  /**
   * Boolean natural order puts false before true, so reversing it puts users with an image URL
   * ahead of those without. Ties fall back to name order. This calls byNameComparator(), which
   * returns the field above; static fields initialise in text order, so that field must stay
   * declared before this one.
   */
  public static final Ordering<User> byAvatarComparator =
      Ordering.<Boolean>natural().onResultOf(hasAvatar).reverse()
          .compound(byNameComparator());

  public static Comparator<User> byNameComparator() {
    return byNameComparator;
  }

  // TODO: consider specifying locale explicitly
  private static final String norm(String str) {
    // Only the empty string becomes null; a whitespace-only name stays and is lowercased.
    if (str != null && str.length() < 1) {
      str = null;
    }
    if (str != null) {
      str = str.toLowerCase(Locale.getDefault());
    }
    return str;
  }

  public static CharSequence displayStyledUsername(final User user, final Context context) {
    CharSequence st = user.getStyledUsername();
    String sigil = context.getString(R.string.username_sigil);
    // Returns null when the user has no styled username, without adding the sigil.
    return (st == null) ? null : TextUtils.concat(sigil, st);
  }

  public static String displayUsername(final User user, final Context context) {
    final String username = user.getUsername();
    return username == null ? null : context.getString(R.string.username, username);
  }

  /**
   * Uses the first name unless it is blank, and then the last name, which may itself be null or
   * blank. Returns null for a null user.
   */
  public static String singleNameForUser(final User user) {
    return user != null ?
        !StringUtils.isBlank(user.getFirstName()) ? user.getFirstName() : user.getLastName()
        : null;
  }
}
