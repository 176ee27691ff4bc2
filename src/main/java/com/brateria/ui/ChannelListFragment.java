/*
 * Hosts a channel list whose adapter reports invitation and conversation-starter choices through
 * two Action2 listeners. The fragment forwards those choices, and taps on subscriptions and on the
 * invite or upload entries, to a Callbacks implementation set by the host. The adapter exists only
 * after onCreateView, so filter and onChannelsUpdate must be called after that. Callbacks may be
 * null at any time, and calls are then skipped.
 */
package com.brateria.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brateria.model.flow.ChannelListItem;

import im.dasher.R;

import java.util.List;

import rx.functions.Action2;

public class ChannelListFragment extends Fragment implements AdapterView.OnItemClickListener {

    // Callbacks

    public interface Callbacks {
        void invitationAccept(String channelUuid);
        void invitationBlock(String channelUuid);
        void channelView(String channelUuid);
        void conversationStarterStart(String channelUuid);
        void conversationStarterDismiss(String channelUuid);
        void contactsInvite();
        void contactsUpload();
    }

    // Data
    
    public enum ExtraItems {
        /**
         * Chooses which extra invite and upload entries the adapter is told to include.
         */
        NONE,
        INVITE,
        INVITE_AND_UPLOAD,
    }

    // Views
    private ListView channels;
    private View emptyView;

    // Collaborators
    private ChannelListAdapter adapter;

    // State
    private Callbacks callbacks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.channellist_fragment, container, false);

        // List
        channels = (ListView) v.findViewById(R.id.channellist_listView_channels);
        // The adapter is handed the two listeners below. Whatever calls them is routed to
        // Callbacks through the do* helpers.
        adapter = new ChannelListAdapter(
                getContext(),
                onInvitationResponse,
                onConversationStarterResponse);

        channels.setAdapter(adapter);
        channels.setOnItemClickListener(this);

        // Empty view (optional)
        updateEmptyView();

        return v;
    }


    @Override
    public void onDestroy() {
        // Drops the host reference so no callback reaches it after the fragment is destroyed.
        setCallbacks(null);
        super.onDestroy();
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, long l) {
        Object item = adapter.getItem(position);

        // Subscription items open the channel, and the invite and upload items ask the host to
        // act. Any other item type is ignored.
        if (item instanceof ChannelListItem.Subscription) {
            ChannelListItem.Subscription subscription = (ChannelListItem.Subscription) item;
            doChannelView(subscription.channelUuid());
        } else if (item instanceof ChannelListAdapter.ContactsInviterListItem) {
            if (callbacks != null) {
                callbacks.contactsInvite();
            }
        } else if (item instanceof ChannelListAdapter.ContactsUploadListItem
                && callbacks != null) {

            callbacks.contactsUpload();
        }

    }

    // Listeners

    // Listen to callbacks
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Use when the list is empty.
     */
    public void setEmptyView(View emptyView) {
        // The view is stored and applied once the list exists, so this may be called before or
        // after onCreateView, which applies it again.
        this.emptyView = emptyView;
        updateEmptyView();
    }

    /**
     * Assigns new filter query and performs filtering (async).
     * @param query to filter the list to
     */
    public void filter(String query) {
        adapter.getFilter().filter(query);
    }

    // Helpers

    private void updateEmptyView() {
        // Before onCreateView there is no list, so the stored view waits until the list is
        // created.
        if (channels != null) {
            channels.setEmptyView(emptyView);
        }
    }

    public void onChannelsUpdate(List<ChannelListItem> items, ExtraItems extraItems) {
        // Maps the enum onto two flags: NONE gives (false, false), INVITE gives (true, false), and
        // INVITE_AND_UPLOAD gives (true, true).
        adapter.onChannelsUpdate(
                items,
                extraItems != ExtraItems.NONE,
                extraItems == ExtraItems.INVITE_AND_UPLOAD);
    }

    // Callback listeners

    private void doInvitationAccept(String channelUuid) {
        if (callbacks != null) {
            callbacks.invitationAccept(channelUuid);
        }
    }

    private void doInvitationBlock(String channelUuid) {
        if (callbacks != null) {
            callbacks.invitationBlock(channelUuid);
        }
    }

    private void doChannelView(String channelUuid) {
        if (callbacks != null) {
            callbacks.channelView(channelUuid);
        }
    }

    private void doConversationStarterStart(String channelUuid) {
        if (callbacks != null) {
            callbacks.conversationStarterStart(channelUuid);
        }
    }

    private void doConversationStarterDismiss(String channelUuid) {
        if (callbacks != null) {
            callbacks.conversationStarterDismiss(channelUuid);
        }
    }

    // Action listeners

    private final Action2<String, Boolean> onInvitationResponse = new Action2<String, Boolean>() {
        @Override
        public void call(String channelUuid, Boolean accept) {
            // Compared by reference to Boolean.TRUE. Any other value, including null, is treated
            // as a block.
            if (accept == Boolean.TRUE) {
                doInvitationAccept(channelUuid);
            } else {
                doInvitationBlock(channelUuid);
            }
        }
    };

    private final Action2<String, Boolean> onConversationStarterResponse = new Action2<String, Boolean>() {
        @Override
        public void call(String channelUuid, Boolean start) {
            // Same rule as above: only Boolean.TRUE starts, and every other value dismisses.
            if (start == Boolean.TRUE) {
                doConversationStarterStart(channelUuid);
            } else {
                doConversationStarterDismiss(channelUuid);
            }
        }
    };

}
