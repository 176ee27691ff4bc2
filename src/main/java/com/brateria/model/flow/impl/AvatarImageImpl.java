/*
 * Immutable AvatarImage whose constructor rejects null initials with NullPointerException. The
 * nested Mut holds public copies of the fields for editing, and immut() builds a fresh checked
 * instance from them. Equality compares color and initials through ObjectUtils.equals.
 */
package com.brateria.model.flow.impl;

import com.google.common.base.Preconditions;
import com.brateria.model.flow.AvatarImage;
import com.brateria.util.ObjectUtils;

public class AvatarImageImpl implements AvatarImage {
  private final int color;
  private final String initials;

  public AvatarImageImpl(int color, String initials) {
    this.color = Preconditions.checkNotNull(color);
    this.initials = Preconditions.checkNotNull(initials);
  }

  @Override
  public int color() {
    return color;
  }

  @Override
  public String initials() {
    return initials;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof AvatarImageImpl && (
        this == obj || (ObjectUtils.equals(color, ((AvatarImageImpl) obj).color) &&
                        ObjectUtils.equals(initials, ((AvatarImageImpl) obj).initials)));
  }

  public static class Mut {
    public int    color;
    public String initials;

    public Mut(AvatarImage original) {
      this.color = original.color();
      this.initials = original.initials();
    }

    public Mut() {}

    /**
     * A Mut made by the no-argument constructor has null initials, so calling immut() before
     * setting them throws NullPointerException.
     */
    public AvatarImageImpl immut() {
      return new AvatarImageImpl(color, initials);
    }
  }
}
