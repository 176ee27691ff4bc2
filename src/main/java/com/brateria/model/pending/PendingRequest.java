package com.brateria.model.pending;

import android.content.Context;

public abstract class PendingRequest {

  public abstract PendingRequestType type();

  /**
   * Executes the request.
   *
   * @param context the context to use.
   */
  public abstract void executeRequest(Context context) throws Exception;

  /**
   * Default does nothing; override to report a failure.
   */
  public void onNonRecoverableError(Exception e, Context context) {
  }

  /**
   * Every exception counts as non-recoverable unless overridden.
   */
  public boolean isRecoverable(Exception e) {
    return false;
  }
}
