/*
 * Persists a list of user uuid strings as one JSON file named "userUuids", with the element type
 * given explicitly.
 */
package com.brateria.data;

import android.content.Context;

import com.brateria.util.GsonUtils;

import java.util.List;

public class UserListStorage extends JsonFile<List<String>> {
    public UserListStorage(Context context) {
        super(context, "userUuids", GsonUtils.<List<String>>staticType(List.class, String.class));
    }
}
