/*
 * Maps the type key carried by each notification item to how that item is rendered. byKey finds a
 * constant by its key string. The base methods supply defaults: the summary is the emoji-converted
 * message, and a single notification uses that message as title, ticker and big text. Constants
 * override these to add fixed titles, content text, italic system messages, and tap intents into
 * ChatActivity. NotificationRenderer calls getSummaryText and getChannelUuid for each line of a
 * multi-item summary, and buildSingleNotification when only one item is pending.
 */
package com.brateria.ui.n10n;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.brateria.model.n10n.Channel;
import com.brateria.model.n10n.NotificationData;
import com.brateria.model.n10n.User;
import com.brateria.ui.ChatActivity;
import com.brateria.util.emoji.EmojiUtils;

import im.dasher.R;

public enum NotificationType {
    CHANNEL_INVITE("channelInvite") {
        @Override public void buildSingleNotification(Context context, NotificationData notificationData,
                                                      NotificationCompat.Builder builder) {
            // super runs first so the base ticker and big-text style stay in place. The title and
            // content text set here then replace the base title.
            super.buildSingleNotification(context, notificationData, builder);
            builder.setContentTitle(context.getString(R.string.notification_channel_invite_title));
            builder.setContentText(getMessage(notificationData));
        }
    },
    POST_ACTION("postAction") {
        @Override public void buildSingleNotification(Context context, NotificationData notificationData,
                                                      NotificationCompat.Builder builder) {
            super.buildSingleNotification(context, notificationData, builder);
            builder.setContentTitle(context.getString(R.string.notification_post_action_title));
            builder.setContentText(getMessage(notificationData));
            // With no channel, the builder keeps whatever tap intent the renderer already set.
            setChannelIntent(context, builder, notificationData.getChannel());
        }
    },
    POST_CREATE("postCreate") {
        // A system message becomes the whole message in italics. Any other message becomes "Name:
        // message". The name is HTML-encoded and wrapped in a font tag whose color is "@" plus a
        // resource name, and Html.fromHtml renders it.
        @Override public CharSequence getSummaryText(NotificationData notificationData) {
            CharSequence message = getMessage(notificationData);
            return isSystemMessage(notificationData)
                   ? formatSystemMessage(message)
                   : TextUtils.concat(Html.fromHtml(String.format("<font color='@%s'>%s</font>", htmlPrimaryTextColorCode(),
                                            TextUtils.htmlEncode(String.valueOf(notificationData.getActingUser().getName())))), ": ", message);
        }

        @Override public void buildSingleNotification(Context context, NotificationData notificationData,
                                                      NotificationCompat.Builder builder) {
            CharSequence message = getMessage(notificationData);
            CharSequence userName = notificationData.getActingUser().getName();

            builder.setContentTitle(isSystemMessage(notificationData) ? getChannelName(notificationData) : userName);
            builder.setContentText(message);
            // The ticker reuses the formatted summary line, so system posts tick in italics.
            builder.setTicker(getSummaryText(notificationData));
            android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            builder.setStyle(bigTextStyle);
            setChannelIntent(context, builder, notificationData.getChannel());
        }
    },
    POST_UPDATE_FAVORITES("postUpdateFavorites") {
        @Override public CharSequence getSummaryText(NotificationData notificationData) {
            return formatSystemMessage(getMessage(notificationData));
        }

        @Override public void buildSingleNotification(Context context, NotificationData notificationData,
                                                      NotificationCompat.Builder builder) {
            // The message here is the italic summary, and withoutName may swap it for a fixed
            // suffix string.
            CharSequence message = getSummaryText(notificationData);
            CharSequence userName = notificationData.getActingUser().getName();

            CharSequence messageBody = withoutName(message,
                context.getString(R.string.notification_post_update_favorites_message_suffix));
            builder.setContentTitle(userName);
            builder.setContentText(messageBody);
            builder.setTicker(message);
            android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(messageBody);
            builder.setStyle(bigTextStyle);

            Channel channel = notificationData.getChannel();
            if (channel != null) {
                Intent channelIntent = new Intent(context, ChatActivity.class)
                    .putExtra("channel_uuid", channel.getUuid())
                    .putExtra("channel_name", channel.getName())
                    .putExtra("post_uuid", notificationData.getPost().getUuid());
                builder.setContentIntent(TaskStackBuilder.create(context)
                    .addNextIntentWithParentStack(channelIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        private CharSequence withoutName(CharSequence message, String replaceSuffix) {
            final String favoritedSuffix = "favorited your message";
            final String likedSuffix = "liked your message";
            CharSequence replaceWith = replaceSuffix;
            // Compares the plain text of message, so any italic span has no effect on the match.
            if (endsWith(message, favoritedSuffix) || endsWith(message, likedSuffix)) {
                String heartEmoji = EmojiUtils.ecsToNative(":heart:");
                // When ecsToNative returns the code unchanged, the suffix is used alone without a
                // heart.
                if (!":heart:".equals(heartEmoji)) {
                    replaceWith = TextUtils.concat(heartEmoji, " ", replaceSuffix);
                }
                return replaceWith;
            }
            return message;
        }

        private boolean endsWith(CharSequence chars, String suffix) {
            // True when chars ends with suffix.
            return chars.toString().endsWith(suffix);
        }
    },
    USER_REGISTER("userRegister") {
        @Override public void buildSingleNotification(Context context, NotificationData notificationData,
                                                      NotificationCompat.Builder builder) {
            super.buildSingleNotification(context, notificationData, builder);
            builder.setContentTitle(context.getString(R.string.notification_user_register_title));
            builder.setContentText(getMessage(notificationData));
        }
    };

    public String getKey() {
        return key;
    }

    /**
     * Returns null for items without a channel; the renderer leaves such items out of its
     * single-channel check.
     */
    public String getChannelUuid(NotificationData item) {
        Channel channel = item.getChannel();
        return channel != null ? channel.getUuid() : null;
    }

    public CharSequence getSummaryText(NotificationData notificationData) {
        return getMessage(notificationData);
    }

    public void buildSingleNotification(Context context, NotificationData notificationData,
                                        NotificationCompat.Builder builder) {
        CharSequence message = getSummaryText(notificationData);
        builder.setContentTitle(message);
        builder.setTicker(message);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);
    }

    private final String key;

    NotificationType(String key) {
        this.key = key;
    }

    /**
     * With no channel, nothing changes. Request code 0 with FLAG_UPDATE_CURRENT updates the extras
     * of a matching existing PendingIntent, so the newest channel uuid and name win.
     */
    private static void setChannelIntent(Context context, NotificationCompat.Builder builder, Channel channel) {
        if(channel != null) {
            Intent channelIntent = new Intent(context, ChatActivity.class)
                                   .putExtra("channel_uuid", channel.getUuid())
                                   .putExtra("channel_name", channel.getName());
            builder.setContentIntent(TaskStackBuilder.create(context)
                                                     .addNextIntentWithParentStack(channelIntent)
                                                     .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    private static CharSequence getMessage(NotificationData item) {
        // After emoji conversion, a leading ":star: " is removed and then a leading ":heart: ", so
        // ":star: :heart: hi" becomes "hi". A null message is returned as null.
        String message = EmojiUtils.ecsToNative(item.getMessage());
        if(message != null) {
            message = message.replaceFirst("^:star: ", "")
                             .replaceFirst("^:heart: ", "");
        }
        return message;
    }

    private static CharSequence getChannelName(NotificationData item) {
        // Expects a channel on the item; POST_CREATE reaches this only for system messages.
        return EmojiUtils.ecsToNative(item.getChannel().getName());
    }

    private static boolean isSystemMessage(NotificationData notificationData) {
        User actingUser = notificationData.getActingUser();
        // An item is a system message only when it has an acting user whose uuid equals this fixed
        // constant.
        return actingUser != null && "AAAAAAAAAAAAAAAAAAAAAA".equals(actingUser.getUuid());
    }

    private static CharSequence formatSystemMessage(CharSequence message) {
        SpannableStringBuilder formatted = new SpannableStringBuilder(message);
        // Italic covers the full text from 0 to its length.
        formatted.setSpan(new StyleSpan(Typeface.ITALIC), 0, formatted.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return formatted;
    }

    private static String htmlPrimaryTextColorCode() {
        // Chooses the color resource name used after "@" in POST_CREATE's font tag: the dark
        // variant below Lollipop, the light one from Lollipop on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
               ? "primary_text_dark"
               : "primary_text_light";
    }

    public static NotificationType byKey(String key) {
        // Linear scan over all constants. A null or unknown key matches none and yields null,
        // which callers must handle.
        for(NotificationType type : NotificationType.values()) {
            if(type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }
}
