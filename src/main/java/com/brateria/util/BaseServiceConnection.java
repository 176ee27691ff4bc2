/*
 * Keeps the binder from the latest connection, cast unchecked to C, and clears it on disconnect,
 * so getClient returns null before connecting and after a disconnect.
 */
package com.brateria.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BaseServiceConnection<C> implements ServiceConnection {
  private C client = null;

  public C getClient() {
    return client;
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service) {
    client = (C)service;
  }

  @Override
  public void onServiceDisconnected(ComponentName className) {
    client = null;
  }
}
