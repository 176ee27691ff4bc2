/*
 * Queued request that invites one contact. executeRequest builds a body of the form
 * {"users":[{"phone","first_name","last_name"}]} from the three public fields and sends it with
 * the users client's invite call. Only the default constructor exists, so callers assign the
 * fields directly.
 */
package com.brateria.model.pending;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brateria.DasherApplication;
import com.brateria.net.UsersClient;

public class PendingPostInvite extends PendingRequest {

  public String firstName;
  public String lastName;
  public String phone;

  @Override public PendingRequestType type() {
    return PendingRequestType.POST_INVITE;
  }

  @Override
  public void executeRequest(Context context) throws Exception {
    DasherApplication application = DasherApplication.app(context);
    application.deps().handlers();
    UsersClient usersClient = application.deps().usersClient();

    JsonObject user = new JsonObject();
    user.addProperty("phone", phone);
    user.addProperty("first_name", firstName);
    user.addProperty("last_name", lastName);

    // The array holds exactly this one user.
    JsonArray users = new JsonArray();
    users.add(user);

    JsonObject usersObj = new JsonObject();
    usersObj.add("users", users);
    usersClient.invite(usersObj);
  }
}
