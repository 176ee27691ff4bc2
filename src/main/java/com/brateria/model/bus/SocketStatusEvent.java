/*
 * Holds one SocketStatus value in a final field set once by the constructor.
 */
package com.brateria.model.bus;

import com.brateria.socketio.SocketStatus;

public class SocketStatusEvent {
  
  public final SocketStatus socketStatus;

  public SocketStatusEvent(SocketStatus socketStatus) {
    this.socketStatus = socketStatus;
  }
}
