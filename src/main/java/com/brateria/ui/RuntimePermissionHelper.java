/*
 * Wraps one Android runtime permission for an activity: checkPermission asks for it, and the
 * activity must forward its onRequestPermissionsResult to this helper's method of the same name to
 * learn the outcome. When the system says a rationale is due, a snackbar names the permission
 * group and its action issues the request; after a denial, a snackbar offers the app settings
 * screen. Both prompts show the group's label in bold. The permission and its group are resolved
 * through PackageManager.
 */
package com.brateria.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;

import com.brateria.util.ApplicationUtils;

import im.dasher.R;

public class RuntimePermissionHelper {
    private final PermissionInfo permInfo;
    private final int reqCode;
    private final Activity activity;
    @StringRes
    private final int deniedPromptResId;
    @StringRes
    private final int helpPromptResId;
    private final View layout;
    /**
     * Keeps only the low 8 bits of the permission name's hash, so request codes stay in 0 to 255;
     * e.g. a hash of 0x1A2B3C gives 0x3C, which is 60.
     */
    private static final int MASK_REQ_CODE = 255;

    /**
     * Throws RuntimeException if PackageManager does not know the permission name.
     */
    RuntimePermissionHelper(Activity activity, String permission, @StringRes int deniedPromptResId, @StringRes int helpPromptResId, View layout) {
        this.activity = activity;
        this.deniedPromptResId = deniedPromptResId;
        this.helpPromptResId = helpPromptResId;
        this.layout = layout;
        this.permInfo = this.permInfo(permission);
        this.reqCode = permission.hashCode() & MASK_REQ_CODE;
    }

    /**
     * Returns true only if already granted; otherwise it shows the rationale snackbar or requests
     * directly and returns false, and the answer arrives later through onRequestPermissionsResult.
     */
    public boolean checkPermission() {
        if(ContextCompat.checkSelfPermission(this.activity, this.permInfo.name) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this.activity, this.permInfo.name)) {
                this.showPermissionHelpSnackbar();
            } else {
                ActivityCompat.requestPermissions(this.activity, new String[]{this.permInfo.name}, this.reqCode);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true only for this helper's request code with every grant result granted; the first
     * denial shows the denied snackbar and returns false, as do a foreign code and an empty
     * permissions array.
     */
    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean handled = false;
        if(requestCode == this.reqCode && permissions.length >= 1) {
            int[] results = grantResults;
            int count = grantResults.length;

            for(int index = 0; index < count; ++index) {
                int grantResult = results[index];
                if(grantResult != PackageManager.PERMISSION_GRANTED) {
                    this.showPermissionDeniedSnackbar();
                    return handled;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The action re-issues the request with the same code, so its answer reaches
     * onRequestPermissionsResult like a direct request.
     */
    private void showPermissionHelpSnackbar() {
        CharSequence msg = this.permissionPromptText(this.helpPromptResId, this.permInfo.group);
        Snackbar.make(this.layout, msg, Snackbar.LENGTH_LONG).setAction(R.string.permission_settings_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(RuntimePermissionHelper.this.activity, new String[]{RuntimePermissionHelper.this.permInfo.name}, RuntimePermissionHelper.this.reqCode);
            }
        }).show();
    }

    /**
     * The action opens the app settings screen built by ApplicationUtils instead of asking again.
     */
    private void showPermissionDeniedSnackbar() {
        CharSequence msg = this.permissionPromptText(this.deniedPromptResId, this.permInfo.group);
        Snackbar.make(this.layout, msg, Snackbar.LENGTH_LONG).setAction(R.string.permission_settings_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RuntimePermissionHelper.this.activity.startActivity(ApplicationUtils.appSettingsIntent(RuntimePermissionHelper.this.activity));
            }
        }).show();
    }

    private CharSequence permissionPromptText(@StringRes int promptResId, String permGroupName) {
        CharSequence name = this.permGroupInfoLabel(this.permInfo);
        SpannableString nameSpan = SpannableString.valueOf(name);
        // Makes the whole group label bold.
        nameSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, nameSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Formats the string with the literal "^1" as argument, then expandTemplate swaps ^1 for
        // the bold label; going through a template keeps the span, which plain string formatting
        // would drop.
        String tpl = this.activity.getResources().getString(promptResId, new Object[]{"^1"});
        return TextUtils.expandTemplate(tpl, nameSpan);
    }

    private PermissionInfo permInfo(String permName) {
        try {
            PackageManager packageManager = this.activity.getPackageManager();
            return packageManager.getPermissionInfo(permName, 0);
        } catch (PackageManager.NameNotFoundException notFound) {
            throw new RuntimeException("loading permission name \'" + permName + "\'", notFound);
        }
    }

    /**
     * Throws RuntimeException if the permission's group cannot be found.
     */
    private CharSequence permGroupInfoLabel(PermissionInfo permInfo) {
        try {
            PackageManager packageManager = this.activity.getPackageManager();
            PermissionGroupInfo permGroupInfo = packageManager.getPermissionGroupInfo(permInfo.group, 0);
            return permGroupInfo.loadLabel(packageManager);
        } catch (PackageManager.NameNotFoundException notFound) {
            throw new RuntimeException("loading permission group name \'" + permInfo.group + "\'", notFound);
        }
    }
}
