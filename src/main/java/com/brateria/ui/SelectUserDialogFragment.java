/*
 * Shows a dialog listing users in a UsersView where one user can be picked, and reports the pick
 * to a SelectUserListener found through FragmentUtils.findTargetInstance. Title, users and the
 * preselected user are stored in the fragment's arguments, the users as a JSON string, so the
 * setters must run before the dialog is created and the values come back when the fragment is
 * rebuilt. onCreateDialog reads them into the view and onStart refreshes its list.
 */
package com.brateria.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brateria.model.User;
import com.brateria.util.CollectionUtils;
import com.brateria.util.FragmentUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.StringUtils;
import com.brateria.view.UsersView;
import com.brateria.view.UsersView.UserData;

import im.dasher.R;

import java.util.ArrayList;
import java.util.List;

public class SelectUserDialogFragment extends DialogFragment implements UsersView.OnUsersActionsListener {

    private static final Gson gson = GsonUtils.uniqueInstance();
    private static final String KEY_USERS = "users";
    private static final String KEY_SELECTED_USER = "selectedUser";
    private UsersView mUsersView;
    private static final String KEY_TITLE = "title";
    /**
     * Kept in a plain field, not in the arguments, so a rebuilt fragment starts again with true.
     */
    private boolean dismissAfterSelect = true;

    public interface SelectUserListener {
        public void onUserSelected(String userUuid);
    }

    public SelectUserDialogFragment(){
        FragmentUtils.requireArguments(this);
    }

    public void setCurrentSelectedUserUuid(String userUuid) {
        getArguments().putString(KEY_SELECTED_USER, userUuid);
    }

    private String getCurrentSelectedUserUuid() {
        return getArguments().getString(KEY_SELECTED_USER);
    }

    public void setTitle( String title ){
        getArguments().putString(KEY_TITLE, title);
    }

    private String getTitle(){
        return getArguments().getString(KEY_TITLE);
    }

    /**
     * Each user is wrapped with a false flag before serializing; an empty list stores "[]".
     */
    public void setUsers(List<User> users) {
        List<UserData> usersData = new ArrayList<UserData>(users.size());

        for(User u : users) {
            usersData.add(new UserData(u, false));
        }

        getArguments().putString(KEY_USERS, gson.toJson(usersData));
    }

    /**
     * Returns an empty list when setUsers was never called; otherwise deserializes with a List of
     * UserData type so Gson builds UserData elements.
     */
    private List<UserData> getUsers() {
        String usersGson = getArguments().getString(KEY_USERS);

        //noinspection unchecked
        return usersGson == null ? CollectionUtils.<UserData>newArrayList()
                : (List<UserData>)gson.fromJson(usersGson, GsonUtils.staticType(List.class, UserData.class));
    }

    public void setDismissAfterSelect( boolean dismissAfterSelect ){
        this.dismissAfterSelect = dismissAfterSelect;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.select_user_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(getTitle());

        mUsersView = (UsersView)view.findViewById(R.id.users_view);
        mUsersView.setUserDatas(getUsers());
        mUsersView.setMode(UsersView.MODE_SINGLE_SELECTABLE_ITEMS);
        // A null or blank uuid leaves no user preselected.
        String userUuid = getCurrentSelectedUserUuid();
        if( !StringUtils.isBlank(userUuid) ){
            mUsersView.setCurrentSelectedUserUuid(userUuid);
        }
        mUsersView.setOnUsersActionsListener(this);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreateDialog runs before onStart, so mUsersView is set here; the refresh redraws the
        // list each time the dialog starts.
        mUsersView.notifyDataSetChanged();
    }

    /**
     * Avatar clicks and delete requests are ignored in this dialog.
     */
    @Override
    public void onUserAvatarClicked(User user) {

    }

    @Override
    public void onDeleteClick(String userUuid) {

    }

    @Override
    public void onUserSelected(String userUuid) {
        // With no listener found the selection is dropped, but the dialog still dismisses if
        // dismissAfterSelect is set.
        final SelectUserListener listener = FragmentUtils.findTargetInstance(this, SelectUserListener.class);
        if( listener != null ) {
            listener.onUserSelected(userUuid);
        }
        if(dismissAfterSelect) {
            dismiss();
        }
    }
}
