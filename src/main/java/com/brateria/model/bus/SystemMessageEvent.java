/*
 * Holds one SystemMessage in a final field assigned once by the constructor.
 */
package com.brateria.model.bus;

import com.brateria.model.SystemMessage;

public class SystemMessageEvent {

  public final SystemMessage systemMessage;

  public SystemMessageEvent(SystemMessage systemMessage) {
    this.systemMessage = systemMessage;
  }
}
