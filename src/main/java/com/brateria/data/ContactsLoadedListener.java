/*
 * Callback that receives the finished ContactsLoaded result.
 */
package com.brateria.data;

public interface ContactsLoadedListener {
    void onContactsLoaded(ContactsLoaded result);
}
