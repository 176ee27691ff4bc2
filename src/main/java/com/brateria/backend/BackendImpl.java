/*
 * Implements Backend by returning whatever ChannelListBackendImpl the package-private channelList
 * field holds.
 */
package com.brateria.backend;

class BackendImpl implements Backend {
  ChannelListBackendImpl channelList;

  @Override
  public ChannelListBackend channelList() {
    return channelList;
  }
}
