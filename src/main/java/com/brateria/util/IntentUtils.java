package com.brateria.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class IntentUtils {

    /**
     * Lets the user pick an app to share a text with.
     */
    public static void startActionSendActivity(Context context, String subject, String text, String chooserTitle) {
        start(context, Intent.createChooser(newSendIntent(subject, text), chooserTitle));
    }

    /**
     * As startActionSendActivity, but this app's own share target is left out of the choice: the
     * chooser is given one intent per other app that takes the text.
     */
    public static void startActionSendExcludingDasher(Context context, String subject, String text, String chooserTitle) {
        Intent send = newSendIntent(subject, text);
        List<Intent> targets = new ArrayList<>();
        for (ResolveInfo ri : context.getPackageManager().queryIntentActivities(send, 0)) {
            if (!context.getPackageName().equals(ri.activityInfo.packageName)) {
                targets.add(new Intent(send).setComponent(
                        new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name)));
            }
        }
        // With no other app at all, the chooser gets the plain intent and tells the user.
        Intent chooser = Intent.createChooser(targets.isEmpty() ? send : targets.remove(0), chooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[targets.size()]));
        start(context, chooser);
    }

    private static Intent newSendIntent(String subject, String text) {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
