package com.brateria.data;

import com.brateria.model.User;

/**
 * Holds Contacts data (dasher and phone) in the same object. We load them at the
 * same time since they need to be reconciled.
 */
public class ContactsLoaded {
    /**
     * ContactsLoaderTask sets both to arrays, never null, before delivery.
     */
    public User[] dasherContacts;
    public Contact[] phoneContacts;

    public ContactsLoaded() {
    }
}
