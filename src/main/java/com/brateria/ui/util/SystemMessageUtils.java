/*
 * Shows parsed system messages as a dialog fragment, keeping at most one on screen through the
 * shared fragment tag.
 */
package com.brateria.ui.util;

import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brateria.model.SystemMessage;
import com.brateria.ui.SystemMessageDialogFragment;
import com.brateria.util.GsonUtils;

public class SystemMessageUtils {

  private static final Gson gson = GsonUtils.uniqueInstance();

  public static void showSystemMessage(final AppCompatActivity activity, SystemMessage systemMessage) {
    final SystemMessageDialogFragment message =
        (SystemMessageDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("SystemMessage");
    // An earlier message with the same tag is dismissed first, so a new message replaces it
    // instead of stacking.
    if (message != null) {
      message.dismiss();
    }

    final SystemMessageDialogFragment newMessage = new SystemMessageDialogFragment();
    newMessage.setSystemMessage(systemMessage);
    newMessage.show(activity.getSupportFragmentManager(), "SystemMessage");
  }

  /**
   * Returns null when the key is absent; otherwise Gson maps the nested object to SystemMessage.
   */
  public static SystemMessage getSystemMessage(final JsonObject obj) {
    return !obj.has("system_message") ? null
        : gson.fromJson(obj.getAsJsonObject("system_message"), SystemMessage.class);
  }

  private SystemMessageUtils() {
  }
}
