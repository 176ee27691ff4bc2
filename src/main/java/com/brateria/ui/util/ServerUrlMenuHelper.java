/*
 * Adds a developer submenu that lists every server environment from ServerUrlPersistence, with the
 * current one shown under the check string and the others under the uncheck string. Each created
 * MenuItem is remembered with its environment name. onItemSelected finds the tapped item among
 * those, stores its environment, shows a toast and recreates the activity. createSubMenu must run
 * before onItemSelected; until then the list is empty and every selection returns false.
 */
package com.brateria.ui.util;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.common.collect.Maps;
import com.brateria.persist.ServerUrlPersistence;
import com.brateria.util.CollectionUtils;

import im.dasher.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ServerUrlMenuHelper {
  private final ActivityCompat activity;

  // menu item -> env name
  private List<Map.Entry<MenuItem, String>> serverEnvMenuIds = Collections.<Map.Entry<MenuItem, String>>emptyList();

  public ServerUrlMenuHelper(ActivityCompat activity) {
    this.activity = activity;
  }

  public void createSubMenu(Menu menu) {
    final String[] envs = ServerUrlPersistence.allEnvs(activity);
    // Replaces, rather than extends, the list, so only items from the most recent submenu can
    // match later.
    serverEnvMenuIds = CollectionUtils.newArrayList(envs.length);

    final String currentEnv = ServerUrlPersistence.env(activity);
    final Menu serverSubMenu = menu.addSubMenu(R.string.developer_menu_server_change);
    for (final String env : envs) {
      final MenuItem menuItem = serverSubMenu.add(activity.getString(
          env.equals(currentEnv) ? R.string.developer_menu_check : R.string.developer_menu_uncheck) + " " + env);
      serverEnvMenuIds.add(Maps.immutableEntry(menuItem, env));
    }
  }

  public boolean onItemSelected(MenuItem item) {
    for (Map.Entry<MenuItem, String> entry : serverEnvMenuIds) {
      // Compares by identity, so only the exact MenuItem instances built in createSubMenu match.
      if (entry.getKey() == item) {
        ServerUrlPersistence.setEnv(activity, entry.getValue());
        Toast.makeText(activity, activity.getString(R.string.developer_menu_server_changed, entry.getValue()), Toast.LENGTH_SHORT).show();
        // Recreating after storing the environment rebuilds the activity, and with it the menu and
        // its check marks.
        activity.recreate();
        return true;
      }
    }
    return false;
  }
}
