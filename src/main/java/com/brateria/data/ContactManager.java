/*
 * Declares the contact operations: upload and facebookUpload emit Lists of User as rx Observables,
 * plus sync, listing and saving contacts, and removing contacts. Suggested contacts can be
 * dismissed or cleared by UUID, either singly or as a collection.
 */
package com.brateria.data;

import com.brateria.model.User;

import java.util.Collection;
import java.util.List;

import rx.Observable;

public interface ContactManager {
  public Observable<List<User>> upload();

  public Observable<List<User>> facebookUpload();

  public boolean hasUploadedContacts();

  public void sync();

  public User[] listContacts();

  public void saveContacts(User[] uploadedContacts);

  public void remove(String contactDasherUuid);

  public void suggestedContactDismiss(String contactDasherUuid);

  public void suggestedContactDismiss(Collection<String> contactDasherUuids);

  public void suggestedContactClear(String contactDasherUuid);

  public void suggestedContactClear(Collection<String> contactDasherUuids);
}
