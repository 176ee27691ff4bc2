/*
 * Builds and posts one shared system notification from a Notification model, or removes it when
 * the model has no items. updateNotification first sets options common to every case: auto-cancel,
 * a delete intent that sends the CLEAR action to GcmIntentService, the unread count, sound
 * defaults, and a tap target that opens the channel list. It then branches on the number of items.
 * Two or more items become an inbox-style summary built from each item's NotificationType. A
 * single item is handed to its type's buildSingleNotification. Zero items cancel the notification.
 * Every post and cancel uses the same id, so each call replaces what the previous call showed.
 */
package com.brateria.ui.n10n;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;

import com.brateria.model.n10n.Notification;
import com.brateria.model.n10n.NotificationData;
import com.brateria.n10n.GcmIntentService;
import com.brateria.ui.ChannelListActivity;
import com.brateria.ui.ChatActivity;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;

import im.dasher.R;

import java.util.List;

public class NotificationRenderer {

    private static final TaggedLog log = TaggedLog.of(NotificationRenderer.class);

    /**
     * One fixed id for every notify and cancel, so there is never more than one notification from
     * this renderer at a time.
     */
    private static final int NOTIFICATION_ID = R.id.notification;

    private final NotificationManagerCompat n10nManager;
    private final Context context;

    public NotificationRenderer(Context context) {
        this.context = context;
        this.n10nManager = NotificationManagerCompat.from(context);
    }

    public void updateNotification(Notification n10n) {
        final Intent clearIntent = new Intent(context, GcmIntentService.class)
                .setAction("com.brateria.action.CLEAR");
        // Fires when the user dismisses the notification, so the service can react to the CLEAR
        // action.
        final PendingIntent deleteIntent = PendingIntent.getService(context, 0, clearIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setDeleteIntent(deleteIntent)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setSmallIcon(R.drawable.ic_notification);
        if (n10n.unreadCount > 0) {
            // Only a positive count is shown; zero leaves the content info unset.
            builder.setContentInfo(String.valueOf(n10n.unreadCount));
        }
        if (n10n.sound) {
            // DEFAULT_ALL turns on the default sound, vibration and lights; without the flag the
            // notification posts silently.
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }

        final Intent launcherIntent = new Intent(context, ChannelListActivity.class);
        final TaskStackBuilder sb = TaskStackBuilder.create(context).addNextIntentWithParentStack(launcherIntent);
        // Default tap target; the multi-item branch may replace it with a chat intent, and
        // single-item types may replace it with their own.
        builder.setContentIntent(sb.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        List<NotificationData> items = n10n.items;
        // The item count picks the branch: 2 or more gives a summary, 0 cancels, exactly 1 gives a
        // single notification.
        int unreadItems = items.size();
        if (unreadItems > 1) {
            // The plural form is chosen by unreadItems, and the number is formatted into the
            // title. Items with unknown types still count here even though they add no line.
            final String summaryTitle = context.getResources().getQuantityString(R.plurals.notification__summary_title,
                                                                                 unreadItems,
                                                                                 StringUtils.formatInteger(unreadItems));
            builder.setContentTitle(summaryTitle);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            // singleChannel stays true until two items name different channel uuids, and items
            // without a channel are ignored. For example, uuids A, null, A keep it true with
            // channelUuid A, while A then B make it false.
            boolean singleChannel = true;
            CharSequence lastSummary = null;
            String channelUuid = null;
            for(NotificationData item : items) {
                // byKey returns null for an unknown key, and such items are skipped entirely.
                NotificationType type = NotificationType.byKey(item.getType());
                if(type != null) {
                    CharSequence summary = type.getSummaryText(item);
                    // Tracks the summary of the last item with a known type, even when that
                    // summary is null, so the ticker reflects only the final known item.
                    lastSummary = summary;
                    if(summary != null) {
                        inboxStyle.addLine(summary);
                    }

                    final String itemChannelUuid = type.getChannelUuid(item);
                    if (itemChannelUuid != null && singleChannel) {
                        // only handle channel-specific notifications in groups
                        if (channelUuid != null) {
                            // Once this becomes false, the guard above stops any further
                            // comparisons or updates.
                            singleChannel = channelUuid.equals(itemChannelUuid);
                        }
                        channelUuid = itemChannelUuid;
                    }
                }
            }

            if (n10n.tickerLastItem && lastSummary != null) {
                builder.setTicker(lastSummary);
            }

            // When every channel-bearing item shares one channel, tapping opens that chat directly
            // instead of the channel list.
            if (singleChannel && channelUuid != null) {
                Intent channelIntent = new Intent(context, ChatActivity.class)
                        .putExtra("channel_uuid", channelUuid);
                builder.setContentIntent(TaskStackBuilder.create(context)
                                                         .addNextIntentWithParentStack(channelIntent)
                                                         .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            builder.setStyle(inboxStyle);
        } else if(unreadItems < 1) {
            // With no items, any shown notification is removed and nothing is posted.
            n10nManager.cancel(NOTIFICATION_ID);
            return;
        } else {
            NotificationData data = items.get(0);
            NotificationType type = NotificationType.byKey(data.getType());
            if(type != null) {
                // The type sets title, text, style and possibly its own tap intent on the shared
                // builder.
                type.buildSingleNotification(context, data, builder);
            } else {
                // A single item of unknown type posts nothing and leaves any existing notification
                // as it was.
                return;
            }
        }
        n10nManager.notify(NOTIFICATION_ID, builder.build());
    }
}
