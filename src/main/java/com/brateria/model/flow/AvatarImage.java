/*
 * Read-only avatar made of a color and initials; the Image subtype adds a url.
 */
package com.brateria.model.flow;

public interface AvatarImage {
  interface Image extends AvatarImage {
    String url();
  }

  int color();

  String initials();
}
