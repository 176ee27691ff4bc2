package com.brateria.ui.util;

import android.support.v7.app.AppCompatActivity;

import com.google.gson.f;
import com.google.gson.o;
import com.brateria.model.SystemMessage;
import com.brateria.ui.SystemMessageDialogFragment;
import com.brateria.util.GsonUtils;

public class SystemMessageUtils {

  private static final f gson = GsonUtils.uniqueInstance();

  /**
   * Keeps one dialog under the "SystemMessage" tag. An existing one is dismissed before the new
   * one is shown under the same tag.
   */
  public static void showSystemMessage(final AppCompatActivity activity, SystemMessage systemMessage) {
    final SystemMessageDialogFragment message =
        (SystemMessageDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("SystemMessage");
    if (message != null) {
      message.dismiss();
    }

    final SystemMessageDialogFragment newMessage = new SystemMessageDialogFragment();
    newMessage.setSystemMessage(systemMessage);
    newMessage.show(activity.getSupportFragmentManager(), "SystemMessage");
  }

  /**
   * Returns null when obj.b("system_message") is false. Otherwise it passes that entry to gson.a
   * as a SystemMessage.
   */
  public static SystemMessage getSystemMessage(final o obj) {
    return !obj.b("system_message") ? null
        : gson.a(obj.f("system_message"), SystemMessage.class);
  }

  private SystemMessageUtils() {
  }
}
