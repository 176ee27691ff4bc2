package com.brateria.model.pending;

import android.content.Context;

import com.google.gson.i;
import com.google.gson.o;
import com.brateria.DasherApplication;
import com.brateria.net.UsersClient;

/**
 * There is no argument constructor; callers set the three public fields directly.
 */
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

    // Each request carries exactly one entry under "users", with keys phone, first_name and
    // last_name.
    o user = new o();
    user.a("phone", phone);
    user.a("first_name", firstName);
    user.a("last_name", lastName);

    i users = new i();
    users.a(user);

    o usersObj = new o();
    usersObj.a("users", users);
    usersClient.invite(usersObj);
  }
}
