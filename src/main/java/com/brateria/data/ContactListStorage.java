/*
 * Saves and loads the contact list as a single JSON file named contacts, typed as a List of User.
 */
package com.brateria.data;

import android.content.Context;

import com.brateria.model.User;
import com.brateria.util.GsonUtils;

import java.util.List;

public class ContactListStorage extends JsonFile<List<User>> {
  public ContactListStorage(Context context) {
    super(context, "contacts", GsonUtils.staticType(List.class, User.class));
  }
}
