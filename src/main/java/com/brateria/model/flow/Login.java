package com.brateria.model.flow;

import com.brateria.model.Error;
import com.brateria.model.UserSelf;

/**
 * The outcome of a log-in: the user, the auth token, or an error.
 */
public interface Login {
    UserSelf getUserSelf();
    String getAuthToken();
    Error getError();
}
