/*
 * Queued request that dismisses a list of suggested contacts. executeRequest sends the user ids
 * with the users client's synchronous dismiss call. It then posts completeSuggestedContactDismiss
 * with the same list to the main handler.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.brateria.DasherApplication;
import com.brateria.data.ContactManagerImpl;
import com.brateria.data.Handlers;

import java.util.List;

public class PendingSuggestedContactDismiss extends PendingRequest {

  /**
   * The same list instance is later read on the main thread by the contact manager.
   */
  public List<String> userUuids;

  public PendingSuggestedContactDismiss(List<String> userUuids) {
    this.userUuids = userUuids;
  }

  public PendingSuggestedContactDismiss() {
  }

  @Override public void executeRequest(Context context) {
    final DasherApplication app = DasherApplication.app(context);
    Handlers handlers = app.deps().handlers();

    app.deps().usersClient().suggestedContactDismissSync(userUuids);

    // Posted only if the dismiss call returned without throwing.
    handlers.main().post(new Runnable() {
      @Override public void run() {
        // Fails with a cast exception unless contactManager() returns a ContactManagerImpl.
        ContactManagerImpl contactManager = (ContactManagerImpl) app.deps().contactManager();
        contactManager.completeSuggestedContactDismiss(userUuids);
      }
    });
  }

  @Override public PendingRequestType type() {
    return PendingRequestType.SUGGESTED_CONTACT_DISMISS;
  }

  @Override public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("userUuids", userUuids)
        .toString();
  }
}
