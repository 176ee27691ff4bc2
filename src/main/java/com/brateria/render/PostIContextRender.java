/*
 * Renders an icon-and-text chat item whose image URL and body text come from template expressions
 * evaluated against the post's JSON context. render reuses a child of the parent that already has
 * the icontext id, or else inflates a new one. Its subviews are cached in a Holder kept as the
 * view's tag. The icon switches to the inactive source when the post is undelivered or its map has
 * expired, and relative paths are joined to the stored server base URL. An empty body hides the
 * whole view, even when an icon is present.
 */
package com.brateria.render;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brateria.model.Post;
import com.brateria.model.PostDeliveryStatus;
import com.brateria.model.tmpl.IconTextTag;
import com.brateria.persist.ServerUrlPersistence;
import com.brateria.util.GsonUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.emoji.EmojiUtils;

import im.dasher.R;

import java.util.Date;

public class PostIContextRender {
  public static View render(IconTextTag tag, Context context, Post post, ViewGroup parent) {
    final JsonObject ctx = post.getContext();

    // Looks for an earlier rendering inside the parent so a recycled row is updated in place
    // instead of gaining a second copy.
    ViewGroup view = (ViewGroup) parent.findViewById(R.id.chatitem_view_icontext);
    if (view == null) {
      view = (ViewGroup) LayoutInflater.from(context)
          .inflate(R.layout.activity_chat_post_icontext, parent, false);
      view.setId(R.id.chatitem_view_icontext);
    }
    final Holder holder = Holder.of(view);

    String imageSrc = toFullPathUrl(tag.src.eval(ctx), context);
    String inactiveSrc = toFullPathUrl(tag.inactiveSrc.eval(ctx), context);
    // The inactive icon wins only when one resolved. For example, a delivered post whose map
    // "expires" is in the past still switches, while a pending post with no inactiveSrc keeps the
    // normal icon.
    if (inactiveSrc != null && (post.getDeliveryStatus() != PostDeliveryStatus.POST_DELIVERED || !isActive(post))) {
      imageSrc = inactiveSrc;
    }
    if (!StringUtils.isEmpty(imageSrc)) {
      holder.image.setImageURI(Uri.parse(imageSrc));
      holder.image.setVisibility(View.VISIBLE);
    } else {
      holder.image.setImageURI(null);
      holder.image.setVisibility(View.GONE);
    }

    final String text = tag.body.eval(ctx);
    if (!StringUtils.isEmpty(text)) {
      CharSequence body = EmojiUtils.ecsToSpans(text.trim(), context);
      holder.text.setText(body);
      holder.text.setVisibility(View.VISIBLE);
      view.setVisibility(View.VISIBLE);
    } else {
      holder.text.setText(null);
      holder.text.setVisibility(View.GONE);
      view.setVisibility(View.GONE);
    }

    return view;
  }

  /**
   * A post with no "map" object, or none with a readable "expires" date, counts as active.
   * Otherwise it is active only while that date is strictly after the current time.
   */
  private static boolean isActive(Post post) {
    boolean active = true;
    JsonElement mapObj = post.getContext().get("map");
    if (mapObj != null && mapObj.isJsonObject()) {
      Date expiresDate = GsonUtils.propDate(mapObj.getAsJsonObject(), "expires");
      if (expiresDate != null) {
        Date now = new Date();
        active = (expiresDate.compareTo(now) > 0);
      }
    }
    return active;
  }

    private static String toFullPathUrl(String path, Context context) {
        return toFullPathUrl(path, ServerUrlPersistence.getBaseUrl(context));
    }

  private static String toFullPathUrl(String path, String baseUrl) {
        String result = null;
        if (!StringUtils.isEmpty(path)) {
            if (path.startsWith("https://") || path.startsWith("http://")) {
                result = path;
            } else {
                StringBuilder pathUrl = new StringBuilder();
                pathUrl.append(baseUrl);
                if (!path.startsWith("/")) {
                    pathUrl.append("/");
                }
                pathUrl.append(path);
                result = pathUrl.toString();
            }
        }
        return result;
    }

  private static class Holder {
    SimpleDraweeView image;
    TextView text;

    /**
     * Looks the subviews up once per view and caches them in its tag, so later renders of a reused
     * view skip findViewById.
     */
    static Holder of(View view) {
      Holder holder = (Holder) view.getTag();
      if (holder == null) {
        holder = new Holder();
        holder.text = (TextView) view.findViewById(R.id.chat_icontext_text);
        holder.image = (SimpleDraweeView) view.findViewById(R.id.chat_icontext_icon);
        view.setTag(holder);
      }
      return holder;
    }
  }
}
