/*
 * Enum that ties each kind of queued request to the PendingRequest subclass carrying it. Each
 * subclass's type() returns its constant, and forClass looks up a constant from a class. signature
 * folds the whole mapping into one hash.
 */
package com.brateria.model.pending;

import com.google.common.base.Objects;

public enum PendingRequestType {
  AVATAR_UPDATE(PendingAvatarUpdate.class),
  CHANNEL_MARK_READ(PendingChannelMarkRead.class),
  CHANNEL_NAME_UPDATE(PendingChannelNameUpdate.class),
  CHANNEL_USER_DELETE(PendingChannelUserDelete.class),
  INVITATION_ACCEPT(PendingInvitationAccept.class),
  INVITATION_REJECT(PendingInvitationReject.class),
  MESSAGE_CREATE(PendingMessage.class),
  NOTIFICATION_STATUS_UPDATE(PendingNotificationStatusUpdate.class),
  POST_DELETE(PendingDeletePost.class),
  POST_FAVORITE_CREATE(PendingPostFavoriteCreate.class),
  POST_FAVORITE_DELETE(PendingPostFavoriteDelete.class),
  POST_IMG_CREATE(PendingImageMessage.class),
  POST_MESSAGE_UPDATE(PendingPostMessageUpdate.class),
  POST_OMW_CREATE(PendingOMWFirstPost.class),
  POST_OMW_UPDATE(PendingOMWPush.class),
  POST_OMW_STOP(PendingOMWStop.class),
  SUGGESTED_CONTACT_DISMISS(PendingSuggestedContactDismiss.class),
  POST_INVITE(PendingPostInvite.class),
  USER_BLOCK(PendingUserBlock.class);


  /**
   * Walks the constants in declaration order and returns the first whose clazz is handlerClass or
   * a subclass of it, or null if none is. For example, PendingOMWPush.class gives POST_OMW_UPDATE,
   * while PendingRequest.class matches everything and gives AVATAR_UPDATE.
   */
  public static PendingRequestType forClass(Class<? extends PendingRequest> handlerClass) {
    for (PendingRequestType pendingRequestType : values()) {
      if (handlerClass.isAssignableFrom(pendingRequestType.clazz)) {
        return pendingRequestType;
      }
    }
    return null;
  }

  /**
   * Depends on the name, the class name and the declaration position of every constant.
   */
  public static final int signature;

  // Hash over every type paired with its class name.
  static {
    // Two slots per constant, name then class name; the 19 constants fill 38 slots.
    Object[] elements = new Object[values().length * 2];
    int index = 0;
    for (PendingRequestType requestType : values()) {
      elements[index++] = requestType.name();
      elements[index++] = requestType.clazz.getName();
    }
    signature = Objects.hashCode(elements);
  }

  /**
   * Set once per constant and never changed.
   */
  public final Class<? extends PendingRequest> clazz;

  PendingRequestType(Class<? extends PendingRequest> clazz) {
    this.clazz = clazz;
  }
}
