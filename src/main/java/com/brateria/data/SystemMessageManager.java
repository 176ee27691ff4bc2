/*
 * Tracks the current system message and whether the user dismissed it, and persists both as one
 * JSON record in SharedPreferences. When a UserSelfEvent arrives, checkSystemMessage compares the
 * incoming message with the stored one. A different message replaces the record, clears the
 * dismissal and is broadcast on the main bus, while a dismissed match is suppressed.
 * dismissSystemMessage flags the stored record only while it still matches. The Otto producer
 * gives new subscribers the current undismissed message, and create and destroy register and
 * unregister with the main bus.
 */
package com.brateria.data;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brateria.model.SystemMessage;
import com.brateria.model.bus.SystemMessageEvent;
import com.brateria.model.bus.UserSelfEvent;
import com.brateria.util.GsonUtils;
import com.brateria.util.TaggedLog;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

public class SystemMessageManager implements ManagerLifecycle {

    private static final TaggedLog log = TaggedLog.of(SystemMessageManager.class);

    private static final String SYS_MSG = SystemMessageManager.class.getName() + ":msg";

    // Persisted as JSON; field names are the stored keys.
    public static class SystemMessageStatus {
        SystemMessage sm;
        boolean dismissed;
    }

    private static final Gson gson = GsonUtils.uniqueInstance();

    private final Buses buses;
    private final SharedPreferences storage;

    public SystemMessageManager(Buses buses, SharedPreferences storage) {
        this.buses = buses;
        this.storage = storage;
    }

    public void dismissSystemMessage(SystemMessage systemMessage) {
        SystemMessageStatus st = load();
        // The match relies on equality with the stored message, so dismissing an older message
        // after a newer one has been stored changes nothing.
        if (st != null && st.sm.equals(systemMessage)) {
            st.dismissed = true;
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the next load already sees dismissed = true.
            storage.edit().putString(SYS_MSG, gson.toJson(st)).apply();
        }
    }

    public SystemMessage checkSystemMessage(SystemMessage systemMessage) {
        SystemMessage out = systemMessage;
        // A null message leaves the stored record as it is, so produceSystemMessageEvent can still
        // return the last undismissed message.
        if (systemMessage == null) {
            out = null;
        } else {
            SystemMessageStatus st = load();
            if (st == null || !st.sm.equals(systemMessage)) {
                st = new SystemMessageStatus();
                st.sm = systemMessage;
                st.dismissed = false;
                storage.edit().putString(SYS_MSG, gson.toJson(st)).apply();
                // The broadcast happens only when the message changes. For example, with {A,
                // dismissed} stored, an incoming A returns null and posts nothing. An incoming B
                // stores {B, false}, posts B and returns B.
                broadcastSystemMessageEvent(out);
            } else if (st.dismissed) {
                out = null;
            }
        }
        return out;
    }

    /**
     * Otto calls this when a subscriber for SystemMessageEvent registers, and a null return
     * delivers nothing.
     */
    @Produce
    public SystemMessageEvent produceSystemMessageEvent() {
        SystemMessageEvent event;
        SystemMessageStatus st = load();
        if (st == null || st.dismissed) {
            event = null;
        } else {
            event = new SystemMessageEvent(st.sm);
        }
        return event;
    }

    @Subscribe
    public void onUserSelfEvent(UserSelfEvent userSelfEvent) {
        checkSystemMessage(userSelfEvent.userSelf.getSystemMessage());
    }

    private void broadcastSystemMessageEvent(SystemMessage systemMessage) {
        buses.main().post(new SystemMessageEvent(systemMessage));
    }

    /**
     * Returns null both when no record is stored and when the stored JSON fails to parse. In the
     * parse case the error is logged, and the next new message overwrites the bad record.
     */
    private SystemMessageStatus load() {
        SystemMessageStatus out = null;
        String smsJson = storage.getString(SYS_MSG, null);
        if (smsJson == null) {
            out = null;
        } else {
            try {
                out = gson.fromJson(smsJson, SystemMessageStatus.class);
            } catch (JsonSyntaxException e) {
                log.e("parsing cached system_message json: " + smsJson, e);
                out = null;
            }
        }
        return out;
    }

    @Override
    public void create() {
        buses.main().register(this);
    }

    @Override
    public void destroy() {
        buses.main().unregister(this);
    }
}
