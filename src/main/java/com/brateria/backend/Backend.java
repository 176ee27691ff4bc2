/*
 * Gives callers the channel list backend through one accessor method.
 */
package com.brateria.backend;

public interface Backend {
  public ChannelListBackend channelList();
}
