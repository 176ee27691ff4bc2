/*
 * Declares the channel list actions: refresh, accepting or blocking invitations, dismissing one or
 * all suggested contacts, uploading an avatar, and unregistering.
 */
package com.brateria.backend;

import com.brateria.model.flow.ChannelListModel;
import com.brateria.ui.img.LocalImageSource;

/**
 * Backend for the channel list. Updated models are delivered through {@link
 * Subscriber#onChannelListModelUpdate}.
 */
public interface ChannelListBackend {
  /**
   * Callbacks that carry results back: a fresh ChannelListModel after updates, and the channel
   * UUID once an invitation is accepted.
   */
  public static interface Subscriber {
    public void onChannelListModelUpdate(ChannelListModel m);

    public void onInvitationAccept(String channelUuid);
  }

  public void unregister();

  public void refresh();

  public void invitationAccept(String channelId);

  public void invitationBlock(String channelId);

  public void suggestedContactDismiss(String contact);

  public void suggestedContactDismissAll();

  public void avatarUpdate(LocalImageSource uploadSource);
}
