/*
 * A Fresco SimpleDraweeView whose hierarchy is set to draw as a circle, for showing user avatars.
 */
package com.brateria.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.brateria.ui.util.AvatarUtils;

public class AvatarImageView extends SimpleDraweeView {

  public AvatarImageView(Context context, GenericDraweeHierarchy hierarchy) {
    super(context, hierarchy);
    // The rounding is applied after super, so it also reaches a hierarchy passed in by the caller.
    init(context, null);
  }

  public AvatarImageView(Context context) {
    super(context);
    init(context, null);
  }

  public AvatarImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public AvatarImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  /**
   * All four constructors end here, so the circular rounding holds no matter how the view is
   * built, in code or from XML.
   */
  private void init(Context context, AttributeSet attrs) {
    AvatarUtils.applyRoundAsCircle(this);
  }
}
