/*
 * Builds a hash key that identifies a contact by UUID plus address-book contact id. Users that are
 * not Contacts get contactId 0. fromUser allocates a new key, while reset refills an existing one
 * and returns it, so a single instance can be reused for lookups.
 */
package com.brateria.data;

import com.brateria.model.User;

public class ContactKey {
  public String uuid;
  public int contactId;

  public static ContactKey fromUser(User user) {
    ContactKey obj = new ContactKey();
    obj.uuid = user.getUuid();

    // A plain User leaves contactId at its default 0, matching what reset assigns in the same
    // case.
    if (user instanceof Contact) {
      obj.contactId = ((Contact) user).getContactId();
    }

    return obj;
  }

  public ContactKey reset(User user) {
    this.uuid = user.getUuid();

    if (user instanceof Contact) {
      this.contactId = ((Contact) user).getContactId();
    } else {
      this.contactId = 0;
    }

    return this;
  }

  @Override public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + contactId;
    result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
    return result;
  }

  /**
   * Requires the exact same class and equal contactId and UUID, with two null UUIDs counting as
   * equal; hashCode uses the same two fields.
   */
  @Override public boolean equals(Object obj) {
    if (obj == null || getClass() != obj.getClass())
      return false;
    ContactKey other = (ContactKey) obj;
    if (contactId != other.contactId)
      return false;
    if (uuid == null) {
      if (other.uuid != null)
        return false;
    } else if (!uuid.equals(other.uuid))
      return false;
    return true;
  }

  @Override public String toString() {
    return "ContactKey [uuid=" + uuid + ", contactId=" + contactId + "]";
  }
}
