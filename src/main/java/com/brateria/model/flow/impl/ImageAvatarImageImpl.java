/*
 * Avatar that adds a required url to the color and initials; a null url is rejected with
 * NullPointerException.
 */
package com.brateria.model.flow.impl;

import com.google.common.base.Preconditions;
import com.brateria.model.flow.AvatarImage;
import com.brateria.util.ObjectUtils;

public class ImageAvatarImageImpl extends AvatarImageImpl implements AvatarImage.Image {
  private final String url;

  public ImageAvatarImageImpl(int color, String initials, String url) {
    super(color, initials);
    this.url = Preconditions.checkNotNull(url);
  }

  @Override
  public String url() {
    return url;
  }

  @Override
  public boolean equals(Object obj) {
    // Equal only when both objects are ImageAvatarImageImpl and the color, initials and url all
    // match, through the base check plus ObjectUtils.equals.
    return obj instanceof ImageAvatarImageImpl && (
        this == obj || (super.equals(obj) &&
        ObjectUtils.equals(url, ((ImageAvatarImageImpl) obj).url)));
  }

  public static class Mut extends AvatarImageImpl.Mut {
    public String url;

    public Mut(Image original) {
      super(original);
      this.url = original.url();
    }

    public Mut() {}

    /**
     * Returns the subtype, so a Mut built from an Image rebuilds an image avatar and keeps its
     * url.
     */
    @Override
    public ImageAvatarImageImpl immut() { return new ImageAvatarImageImpl(color, initials, url); }
  }
}
