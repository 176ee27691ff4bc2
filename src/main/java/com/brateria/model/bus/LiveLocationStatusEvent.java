/*
 * Wraps a LiveLocationStatus, a sharing flag plus a channel id, in a final field; the reference is
 * fixed, but the status inside can still change through its setters.
 */
package com.brateria.model.bus;

public class LiveLocationStatusEvent {

  public final LiveLocationStatus liveLocationStatus;

  public LiveLocationStatusEvent(LiveLocationStatus status) {
    this.liveLocationStatus = status;
  }

  public static class LiveLocationStatus {

    /**
     * The false initializer is always replaced by the value passed to the only constructor.
     */
    private boolean sharing = false;
    private String channelUuid;

    public LiveLocationStatus(boolean sharing, String channelUuid) {
      this.sharing = sharing;
      this.channelUuid = channelUuid;
    }

    public boolean isSharing() {
      return sharing;
    }

    public void setSharing(boolean sharing) {
      this.sharing = sharing;
    }

    public String getChannelUuid() {
      return channelUuid;
    }

    public void setChannelUuid(String channelUuid) {
      this.channelUuid = channelUuid;
    }
  }
}
