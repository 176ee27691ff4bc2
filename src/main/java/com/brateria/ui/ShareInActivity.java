/*
 * Lets the user pick a channel to receive content shared from another app, then passes the shared
 * text or images on to the chat screen. onCreate branches on login. A logged-out user goes to the
 * welcome screen, carrying a copy of the share intent to replay after login. Otherwise the screen
 * wires the channel list fragment and registers with the channel list backend. Each backend model
 * update is filtered to subscriptions and invitations for display, and the full model is stored.
 * Picking a channel builds a chat intent from that stored model and the original share intent, so
 * a model update must arrive before a channel is chosen.
 */
package com.brateria.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;

import com.brateria.backend.ChannelListBackend;
import com.brateria.model.flow.ChannelListItem;
import com.brateria.model.flow.ChannelListModel;
import com.brateria.ui.img.LocalImageSource;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.util.CollectionUtils;
import com.brateria.util.TaggedLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import im.dasher.R;
import rx.functions.Func1;

public class ShareInActivity extends ActivityCompat implements ChannelListBackend.Subscriber {

	private static final TaggedLog log = TaggedLog.of(ShareInActivity.class);

	private ViewGroup layout_emptyInner;
	private ChannelListFragment channelListFragment;
	private ChannelListBackend backend;
	private Intent shareIntent;
	private ChannelListModel model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops setup when the base class onCreate has already started finishing this activity.
		if (this.isFinishing()) return;

		shareIntent = getIntent();
		if (!app().isLoggedIn()) {
			app().logOut();
			// The share intent is copied, its flags cleared and its target set to this activity,
			// so WelcomeActivity can restart the same share after login; finish() then takes this
			// screen off the stack.
			Intent extraIntent = new Intent(shareIntent);
			extraIntent.setFlags(0);
			extraIntent.setClass(app(), ShareInActivity.class);
			Intent intent = new Intent(app(), WelcomeActivity.class);
			intent.putExtra(WelcomeActivity.EXTRA_ONLOGIN_INTENT, extraIntent);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.sharein_activity);

			ViewGroup layout_empty = (ViewGroup) this.findViewById(R.id.sharein_layout_empty);
			// Kept as a field because it is made visible only in onChannelListModelUpdate, once
			// data has arrived.
			this.layout_emptyInner = (ViewGroup) this.findViewById(R.id.sharein_layout_emptyInner);

			FragmentManager fm = this.getSupportFragmentManager();
			this.channelListFragment = (ChannelListFragment) fm.findFragmentById(R.id.fragment_channellist);
			this.channelListFragment.setEmptyView(layout_empty);
			this.channelListFragment.setCallbacks(channelListCallbacks);

			findViewById(R.id.sharein_button_open_dasher).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareInActivity.this.doOpenDasher(v);
				}
			});

			ActionBar bar = this.getSupportActionBar();
			if (bar != null) {
				bar.setTitle(R.string.share_to_app_title);
			}

			// The returned backend delivers updates through onChannelListModelUpdate and is
			// unregistered in onDestroy.
			this.backend = app().registerChannelListBackend(this);
		}
	}

	@Override
	protected boolean requiresLogin() {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshes on every start so the list is current whenever the user returns to this
		// screen.
		backend.refresh();
	}

	@Override
	protected void onDestroy() {
		// backend stays null on the logged-out path in onCreate, hence the check.
		if (backend != null) backend.unregister();
		super.onDestroy();
	}

	@Override
	public void onInvitationAccept(String invitationUuid) {
	}

	@Override
	public void onChannelListModelUpdate(ChannelListModel model) {
		// The fragment gets only subscriptions and invitations with no extra items, while the full
		// model is kept for the name lookup in doChannelView.
		channelListFragment.onChannelsUpdate(onlySubscriptionsAndInvitations(model.items()), ChannelListFragment.ExtraItems.NONE);
		this.model = model;
		layout_emptyInner.setVisibility(View.VISIBLE);
	}

	/**
	 * Keeps only items that are Subscription or Invitation instances; every other kind of list
	 * item is dropped.
	 */
	private List<ChannelListItem> onlySubscriptionsAndInvitations(List<ChannelListItem> items) {
		return CollectionUtils.filter(items, new Func1<ChannelListItem, Boolean>() {
			@Override
			public Boolean call(ChannelListItem item) {
				return (item instanceof ChannelListItem.Subscription) || (item instanceof ChannelListItem.Invitation);
			}
		});
	}

	/**
	 * Only opening a channel and accepting or blocking invitations do anything here; the
	 * conversation starter and contacts callbacks are left empty on this screen.
	 */
	private final ChannelListFragment.Callbacks channelListCallbacks = new ChannelListFragment.Callbacks() {
		@Override public void channelView(String channelUuid) {
			ShareInActivity.this.doChannelView(channelUuid);
		}

		@Override public void invitationAccept(String invitationUuid) {
			ShareInActivity.this.backend.invitationAccept(invitationUuid);
		}

		@Override public void invitationBlock(String invitationUuid) {
			ShareInActivity.this.backend.invitationBlock(invitationUuid);
		}

		@Override public void conversationStarterStart(String channelUuid) { }
		@Override public void conversationStarterDismiss(String channelUuid) { }
		@Override public void contactsInvite() { }
		@Override public void contactsUpload() { }
	};

	public void doOpenDasher(View button) {
		// Acts only for the open button; any other view passed in is ignored.
		if (button.getId() == R.id.sharein_button_open_dasher) {
			Intent intent = new Intent(this, ChannelListActivity.class);
			// Starts the channel list in a new task and finishes this screen so the share picker
			// is not left behind.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			this.finish();
		}
	}

	private void doChannelView(String channelUuid) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("channel_uuid", channelUuid);

		CharSequence name = null;
		// Scans the stored full model. If several subscriptions share the uuid, the last one's
		// name wins. No name extra is added when nothing matches or the match is an invitation.
		for (ChannelListItem item : model.items()) {
			if (channelUuid.equals(item.channelUuid()) && item instanceof ChannelListItem.Subscription) {
				ChannelListItem.Subscription subscription = (ChannelListItem.Subscription) item;
				name = subscription.name();
			}
		}
		if (name != null) {
			intent.putExtra("channel_name", String.valueOf(name));
		}

		fillWithShareExtras(intent);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Copies the shared payload into the chat intent. For ACTION_SEND, plain text goes under
	 * send_txt, otherwise one image stream goes under send_img as a LocalImageSource. For
	 * ACTION_SEND_MULTIPLE with an image type, the streams go under send_imgs. A missing share
	 * intent, action or type adds nothing.
	 */
	private void fillWithShareExtras(Intent intent) {
		if (shareIntent == null) {
			return;
		}
		String action = shareIntent.getAction();
		String type = shareIntent.getType();
		if (action == null || type == null) {
			return;
		}
		if (Intent.ACTION_SEND.equals(action)) {
			String s = shareIntent.getStringExtra(Intent.EXTRA_TEXT);
			// A text/plain share without EXTRA_TEXT falls to the stream branch, which adds nothing
			// because the type does not start with image/.
			if ("text/plain".equals(type) && s != null) {
				intent.putExtra("send_txt", s);
			} else {
				Uri uri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (type.startsWith("image/") && uri != null) {
					try {
						LocalImageSource is = LocalImageSource.create(this, uri, true);
						intent.putExtra("send_img", is);
					} catch (IOException e) {
						// A failed image load is only logged, and the chat still opens without the
						// image.
						log.e("image share intent error '"+uri+"': "+shareIntent, e);
					}
				}
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type.startsWith("image/")) {
			ArrayList<Uri> uris = shareIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (uris != null) {
				ArrayList<LocalImageSource> imgs = CollectionUtils.newArrayList(uris.size());
				for (Uri uri : uris) {
					try {
						// Each uri is converted on its own, so one unreadable image is skipped
						// rather than losing the batch; three uris with one failure give two
						// images.
						imgs.add(LocalImageSource.create(this, uri, true));
					} catch (IOException e) {
						log.e("image share intent error '"+uri+"': "+shareIntent, e);
					}
				}
				// The extra is left out when every image failed, so the chat never receives an
				// empty list.
				if (imgs.size() > 0) {
					intent.putParcelableArrayListExtra("send_imgs", imgs);
				}
			}
		} else {
			// Other actions, and ACTION_SEND_MULTIPLE with a non-image type, only log a warning.
			log.w("unsupported share intent: "+shareIntent, null);
		}
	}
}
