/*
 * Wraps an array of User objects in one final field, keeping the array reference it is given.
 */
package com.brateria.model.bus;

import com.brateria.model.User;

public class ContactsUpdateEvent {

  public final User[] contacts;

  public ContactsUpdateEvent(User[] contacts) {
    this.contacts = contacts;
  }
}
