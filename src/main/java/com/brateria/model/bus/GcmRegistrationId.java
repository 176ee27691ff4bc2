/*
 * Holds one string identifier in a final field set by the constructor.
 */
package com.brateria.model.bus;

public class GcmRegistrationId {
  public final String id;

  public GcmRegistrationId(String id) {
    this.id = id;
  }
}
