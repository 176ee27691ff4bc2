/*
 * Shows one channel's posts in a scrolling list and sends new text, GIF searches, polls, payments,
 * images and live-location posts into that channel. onCreate wires the list, adapter, indicators
 * and managers. onStart starts the subscription and post sync, binds the socket and location
 * services, registers the event bus and local broadcast receivers, and then handles any send
 * request carried by the launching intent; onStop undoes that registration. Bus events replace the
 * adapter's posts, the title, the member list and the typing footer, and every list scroll
 * callback is passed on to the pagination, mark-read, media playback, adapter and live-emoji
 * listeners. Location sharing sends requests to BackgroundLocationService through a Messenger and
 * learns the sharing state back from a local broadcast, and the askingServiceForSharedLocation
 * flag blocks toggling until that first answer arrives.
 */
package com.brateria.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brateria.DasherApplication;
import com.brateria.data.OnPostModifiedListener;
import com.brateria.data.PostManager;
import com.brateria.data.SubscriptionManager;
import com.brateria.data.TemplateProvider;
import com.brateria.data.TypingManager;
import com.brateria.data.UserManager;
import com.brateria.data.UserSelfManager;
import com.brateria.location.BackgroundLocationService;
import com.brateria.model.Channel;
import com.brateria.model.LoginResponse;
import com.brateria.model.Message;
import com.brateria.model.NotificationStatus;
import com.brateria.model.Post;
import com.brateria.model.PostDeliveryStatus;
import com.brateria.model.Subscription;
import com.brateria.model.User;
import com.brateria.model.UserSelf;
import com.brateria.model.bus.ChannelPostsUpdate;
import com.brateria.model.bus.SubscriptionEvent;
import com.brateria.model.bus.SubscriptionListEvent;
import com.brateria.model.bus.TypingEvent;
import com.brateria.model.bus.UserSelfEvent;
import com.brateria.model.map.PostMap;
import com.brateria.model.pending.PendingImageMessage;
import com.brateria.model.pending.PendingOMWStop;
import com.brateria.n10n.GcmIntentService;
import com.brateria.render.MapSnapshotImageCache;
import com.brateria.render.PostRender;
import com.brateria.render.StaticMapRender;
import com.brateria.socketio.SocketIoClient;
import com.brateria.socketio.SocketIoConnection;
import com.brateria.socketio.SocketIoService;
import com.brateria.ui.compose.ComposerBarActions;
import com.brateria.ui.img.LocalImageSource;
import com.brateria.ui.img.PickImageHelper;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.ui.util.AvatarUtils;
import com.brateria.ui.util.OnScrollListenerAdapter;
import com.brateria.ui.util.ProfileDialogFragment;
import com.brateria.ui.util.UserUtils;
import com.brateria.util.CollectionUtils;
import com.brateria.util.DateUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.Log;
import com.brateria.util.LogUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.UuidUtils;
import com.brateria.util.concurrent.ObserverAdapter;
import com.brateria.util.emoji.EmojiUtils;
import com.brateria.util.ga.GaEvent;
import com.brateria.util.ga.GoogleAnalytics;
import com.brateria.util.img.ScalingUtils;
import com.brateria.view.PostListView;
import com.brateria.widget.DasherActionBar;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import im.dasher.R;
import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * Acts as the callback target for the composer bar, the options drawer, post editing and
 * permission results. It is also the only scroll listener set on the post list, so other scroll
 * consumers have to be added to onScroll and onScrollStateChanged.
 */
public class ChatActivity extends ActivityCompat
    implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback,
               AbsListView.OnScrollListener,
               ChatOptionsFragment.ChatOptionsListener,
               ComposerBarFragment.Callbacks,
               PostEditDialogFragment.Callbacks
{
  private final static TaggedLog log = TaggedLog.of(ChatActivity.class);

  public static final String EXTRA_URL_ICON = "urlIcon";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_LABEL = "label";
  public static final String EXTRA_COLOR = "color";
  public static final String EXTRA_POST_UUID = "post_uuid";

  /** {@link String} */
  public static final String EXTRA_CHANNEL_UUID = "channel_uuid";
  /** {@link String} */
  public static final String EXTRA_CHANNEL_NAME = "channel_name";
  /**
   * Request code passed to startActivityForResult by addUserToChat. Its result goes to
   * onActivityResult, which offers every result to NewChatActivity.processNewChatActivityResult
   * first.
   */
  private static final int ADD_USER_TO_EXISTING_CHAT = 0;
  /** send message: {@link String} */
  public static final String EXTRA_SEND_MESSAGE_TEXT = "send_txt";
  /** send image: {@link LocalImageSource} */
  public static final String EXTRA_SEND_SINGLE_IMAGE = "send_img";
  /** send multiple images: {@link ArrayList<LocalImageSource>} */
  public static final String EXTRA_SEND_MULTIPLE_IMAGES = "send_imgs";
  /** send animated gif: {@link String} */
  public static final String EXTRA_SEND_GIF = "send_gif";
  /** send omw: {@link boolean} */
  public static final String EXTRA_SEND_OMW = "send_omw";
  public static final String EXTRA_SEND_POLL = "send_poll";
  private static final String TAG_MAPVIEW = "mapView";
  private static final String TAG_PICKIMAGEHELPER = "pickImageHelper";
  private static final boolean SHOW_OMW_STARTED_TOAST = false;
  private static final boolean SHOW_OMW_STOPPED_TOAST = false;
  /**
   * Written to and restored from the instance state under TAG_PICKIMAGEHELPER, so a picker result
   * that arrives after the activity is recreated still finds its helper. It is set back to null
   * once a result has been handled.
   */
  private PickImageHelper pickImageHelper = null;
  private static final Gson gson = GsonUtils.uniqueInstance();
  private String authToken;
  /**
   * Added as the "origin" property of every post this screen sends, and passed to
   * ListViewScrollHelper when the list is updated.
   */
  private String origin = null;
  private LocalBroadcastManager broadcastManager;

  private MapView mMapView;
  private StaticMapRender mMapRender;
  private DrawerLayout drawerLayout;
  private ViewGroup mapViewLayout;

  /**
   * Stays null until the first SubscriptionEvent for this channel arrives, and isGroupChat and
   * updateNotificationStatus report "unknown" while it is null.
   */
  private Subscription subscription = null;
  /**
   * Starts as an empty list so that getChannelUsers never returns null before the member lookup in
   * onSubscriptionEvent completes.
   */
  private List<User> channelUsers = Collections.emptyList();

  /**
   * Starts true, so shareLocation ignores toggles until the location service has answered the
   * first sharing-state query. OnShareLocationMessageBroadcastReceiver clears it when that answer
   * arrives.
   */
  private boolean askingServiceForSharedLocation = true;
  private LocationServiceConnection locationServiceConnection = null;
  public static final String SHARE_INTENTION = "shareIntention";
  public static final String START_SHARING_LOCATION = "startSharing";
  public static final String STOP_SHARING_LOCATION = "stopSharing";
  public static final String CHECK_IF_SHARING_LOCATION = "checkIfSharingLocation";
  public static final String RECEIVE_SHARE_LOCATION_SIGNAL = "receiveSharingSignal";
  public static final String IS_SHARING = "isSharing";
  /**
   * Holds the sharing state and the live-location post uuid. Both are changed together, and only
   * through setChatIsSharingLocation.
   */
  private boolean chatIsSharingLocation = false;
  private String chatSharingLocationPostUuid;
  /**
   * Messenger to the location service. LocationServiceConnection sets it when the binding
   * connects, and every start, stop and check request is sent through it.
   */
  private Messenger mService = null;
  /**
   * Set when the launching intent asks to share location while the service binding is still in
   * progress. The broadcast receiver consumes it after the service's first answer and then calls
   * shareLocation.
   */
  private boolean mShareLocationUponServiceConnection = false;
  private Dialog paymentErrorDialog = null;
  private Dialog deleteConfirmDialog = null;
  /**
   * Keeps showDeleteConfirmDialog from opening a second dialog. It is reset when the dialog is
   * cancelled or dismissed, and it stays true after a block, because the activity finishes then.
   */
  private boolean leaveChatActionPressed = false;
  public static Bundle SAVED_INSTANCE_STATE;

  private PostManager postManager = null;
  private SubscriptionManager subscriptionManager = null;
  private UserManager userManager = null;
  private UserSelfManager userSelfManager = null;
  private SocketIoConnection socketIoConn = null;

  private PostsAdapter postsAdapter = null;
  private PostListView postsListView;
  private MarkReadOnScrollListener markReadOnScrollListener = new MarkReadOnScrollListener();
  private PaginationOnScrollListener paginationOnScrollListener = new PaginationOnScrollListener();
  private PaginationIndicator paginationIndicator = null;
  private TypingIndicator typingIndicator = null;
  /**
   * Sticky flag. Once any posts update reports that the channel's first post is loaded, it stays
   * true and pagination stops asking for older pages.
   */
  private boolean isFirstPostLoaded = false;
  /**
   * Timestamp of the newest applied posts update. The mark-read listener compares against it, and
   * newPostAt uses it to stamp local posts.
   */
  private Date lastUpdatedAt = null;
  /**
   * The newest update received. It lets the user lookup for an older update detect that it is
   * stale and drop its result.
   */
  private ChannelPostsUpdate latestPostsUpdate = null;
  private ItemMediaPlayback itemMediaPlayback = new ItemMediaPlayback();
  private FrameLayout frameLayout_fullScreenOverlay;


  private UserSelf userSelf = null;
  private TypingManager typingManager;
  private BroadcastReceiver mBroadcastRecvOnShareLocation;
  private VenmoLinkFragment venmoLinkFragment;

  /**
   * Composer focus needs no reaction from this screen.
   */
  @Override
  public void onComposerBarFocusGet()
  {
  }

  /**
   * Forwards the post changes made from list rows to PostManager. Favorites and message edits also
   * pass the current channelUuid, while deletes and render-size, image-size and palette updates go
   * by post uuid alone.
   */
  private final OnPostModifiedListener onPostMod = new OnPostModifiedListener()
  {
    @Override public void postDelete(String postUuid)
    {
      postManager.postDelete(postUuid);
    }

    @Override public void postGifShuffle(String postUuid)
    {
      postManager.postGifShuffle(postUuid);
    }

    @Override public void postImageSizeUpdate(String postUuid, Point imageSize)
    {
      postManager.postImageSizeUpdate(postUuid, imageSize);
    }

    @Override public void postRenderSizeUpdate(String postUuid, Point renderSize)
    {
      postManager.postRenderSizeUpdate(postUuid, renderSize);
    }

    @Override
    public void postPaletteUpdate(String postUuid, @ColorInt int bgColor, @ColorInt int fgColor)
    {
      postManager.postPaletteUpdate(postUuid, bgColor, fgColor);
    }

    @Override
    public void postAddFavorite(String postUuid)
    {
      postManager.postAddFavorite(channelUuid, postUuid);
    }

    @Override
    public void postDeleteFavorite(String postUuid)
    {
      postManager.postDeleteFavorite(channelUuid, postUuid);
    }

    @Override
    public void postMessageUpdate(String postUuid, String message)
    {
      postManager.postMessageUpdate(channelUuid, postUuid, message);
    }
  };

  /**
   * Callbacks from the profile dialog that opens when an avatar is tapped, either in the options
   * drawer or in a post row.
   */
  private final ProfileDialogFragment.Callbacks profileDialogCallbacks = new ProfileDialogFragment.Callbacks()
  {
    @Override
    public void profileDialogActionEditSelfProfile()
    {
      // CLEAR_TOP brings an existing channel-list activity to the front and drops the activities
      // above it, this one included. The openDrawer extra asks that screen to show its drawer.
      Intent intent = new Intent(getApplicationContext(), ChannelListActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("openDrawer", true);
      startActivity(intent);
    }

    @Override
    public void profileDialogActionChatTo(final User user, final String userChannelUuid)
    {
      // When a one-to-one channel already exists, it is opened and this screen finishes, so Back
      // does not return here. Otherwise the new-chat flow starts, and its result comes back
      // through onActivityResult.
      if(userChannelUuid != null)
      {
        startChatActivity(ChatActivity.this, userChannelUuid);
        finish();
      }
      else
      {
        NewChatActivity.startNewChatActivityForResult(ChatActivity.this, user.getUuid());
      }
    }

    @Override
    public void profileDialogOnDismiss(DialogInterface dialog)
    {
    }

    @Override
    public Boolean profileDialogIsGroupChat()
    {
      return isGroupChat();
    }
  };

  /**
   * Handles the local "connected" broadcast by syncing this channel's posts again. The flag is
   * false here, while onStart passes true.
   */
  private final BroadcastReceiver networkConnectivityRecv = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      postManager.channelPostsSync(channelUuid, false);
    }
  };

  /**
   * Runs after every adapter change, but it waits for the next layout pass so that the row views
   * already show the new data before a video is chosen to play.
   */
  private final DataSetObserver playGifVideoDsObs = new DataSetObserver()
  {
    @Override
    public void onChanged()
    {
      postsListView.getViewTreeObserver().addOnGlobalLayoutListener(playGifOnLayout);
    }
  };

  /**
   * One-shot layout listener. It removes itself before doing any work, so each data change starts
   * playback at most once.
   */
  private ViewTreeObserver.OnGlobalLayoutListener playGifOnLayout = new ViewTreeObserver.OnGlobalLayoutListener()
  {
    @Override
    public void onGlobalLayout()
    {
      postsListView.getViewTreeObserver().removeGlobalOnLayoutListener(playGifOnLayout);
      playVisibleGifVideo();
    }
  };

  /**
   * The post waiting for storage permission before its image can be saved. It is cleared once the
   * download starts and after every permission result.
   */
  private Post postImageDownloadQueue = null;
  private ImageDownloadHelper imageDownloadHelper;

  /**
   * The one media item that is currently playing. Any other item is paused before a new one is
   * played, so at most one plays at a time.
   */
  private PostRender.RemoteControl playingRc = null;

  private String channelUuid;
  private RuntimePermissionHelper locationPermHelper;
  private RuntimePermissionHelper storagePermHelper;
  private ComposerBarFragment composerBarFragment;
  private DasherActionBar mDasherActionBar;
  private ChatOptionsFragment mChatOptionsFragment;
  private LiveEmoji liveEmoji;

  /**
   * Clears the payment amount and memo inputs once a payment message has been sent or handed to
   * the linking flow.
   */
  private final Action0 mPayCleannputsAction = new Action0()
  {
    @Override
    public void call()
    {
      composerBarFragment.cleanPayInputs();
    }
  };

  @Override
  public ComposerBarActions getComposerBarActions()
  {
    return composerBarActions;
  }

  /**
   * The actions the composer bar fragment can trigger, obtained through getComposerBarActions.
   * Each one forwards to the matching method of this activity.
   */
  private final ComposerBarActions composerBarActions = new ComposerBarActions()
  {
    @Override
    public void doSendMessage(EditText editText)
    {
      ChatActivity.this.doSendMessage(editText.getText().toString(), editText);
    }

    @Override
    public void doSendGif(EditText editText)
    {
      ChatActivity.this.doSendGif(editText);
    }

    @Override
    public void doSendOmw()
    {
      shareLocation();
    }

    @Override
    public void doSendPayment(final User u, final EditText amountEdit, final EditText memoEdit)
    {
      ChatActivity.this.doSendPayment(u, amountEdit, memoEdit);
    }

    @Override
    public void doSendImage(final LocalImageSource localImageSource)
    {
      ChatActivity.this.sendImage(localImageSource);
    }

    @Override
    public void doSendTypingEvent()
    {
      ChatActivity.this.sendTypingEvent();
    }

    @Override
    public void doSendEndTypingEvent()
    {
      ChatActivity.this.sendEndTypingEvent();
    }

    @Override
    public void doSendPoll(EditText editText)
    {
      ChatActivity.this.doSendPoll(editText);
    }
  };

  /**
   * Runs after every adapter change and, like playGifVideoDsObs, waits for the next layout pass
   * before repositioning the live-emoji animation.
   */
  private final DataSetObserver liveEmojiDso = new DataSetObserver()
  {
    @Override
    public void onChanged()
    {
      // layout emoji anim in the appropriate position, also whenever the list scrolls
      postsListView.getViewTreeObserver().addOnGlobalLayoutListener(liveEmojiOnLayout);
    }
  };

  /**
   * One-shot as well. It removes itself, moves the emoji overlay, and then refreshes the favorite
   * animation for the rows now laid out.
   */
  private ViewTreeObserver.OnGlobalLayoutListener liveEmojiOnLayout = new ViewTreeObserver.OnGlobalLayoutListener()
  {
    @Override
    public void onGlobalLayout()
    {
      postsListView.getViewTreeObserver().removeGlobalOnLayoutListener(liveEmojiOnLayout);
      updateLiveEmoji();
      if(liveEmoji != null)
      {
        liveEmoji.updateFavoriteAnimation(postsListView);
      }
    }
  };

  /**
   * Moves the emoji overlay only when scrolling stops. Its onScroll does nothing, so the overlay
   * is not moved on every scrolled frame.
   */
  private final AbsListView.OnScrollListener liveEmojiScrollListener = new AbsListView.OnScrollListener()
  {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
      if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
      {
        updateLiveEmoji();
      }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Calling finish during onCreate sends the activity straight to onDestroy, and the null checks
    // there cover the fields that are left unset when this returns early.
    if(isFinishing()) return;

    broadcastManager = LocalBroadcastManager.getInstance(this);
    SAVED_INSTANCE_STATE = savedInstanceState;

    // The login response must exist, because the auth token, the user-self record and the typing
    // manager all come from it.
    final LoginResponse loginResponse = app().loginResponse();
    authToken = loginResponse.getAuthToken();
    origin = app().origin();

    setContentView(R.layout.activity_chat);

    postsListView = (PostListView) findViewById(R.id.posts_list);
    postsListView.setItemsCanFocus(true);
    FrameLayout liveEmojiAnimOverlay = (FrameLayout)findViewById(R.id.chat_layout_liveEmojiOverlay);
    frameLayout_fullScreenOverlay = (FrameLayout)findViewById(R.id.chat_fullscreen_overlay);

    final FragmentManager fm = getSupportFragmentManager();
    venmoLinkFragment = (VenmoLinkFragment) fm.findFragmentById(R.id.venmolink_fragment);

    final String channelName = getIntent().getStringExtra(EXTRA_CHANNEL_NAME);
    mDasherActionBar = setupActionBar(channelName);

    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawerLayout.setDrawerShadow(R.drawable.shadow_right_left, GravityCompat.END);

    // Every bus and broadcast handler calls equals on this value, so the launching intent must
    // carry a channel uuid.
    channelUuid = getIntent().getStringExtra(EXTRA_CHANNEL_UUID);

    // Runs before the adapter is built because the adapter receives mMapRender, which stays null
    // if the map view could not be created.
    createMapView(savedInstanceState);

    postManager = app().deps().postManager();
    subscriptionManager = app().deps().subscriptionManager();
    userManager = app().deps().userManager();
    userSelfManager = app().deps().userSelfManager();
    // Created on every onCreate and released in onDestroy.
    typingManager = new TypingManager(app().deps().buses(), app(), app().deps().handlers(), loginResponse);
    typingManager.create();

    userSelf = loginResponse.getUserSelf();

    // The adapter needs the user's own uuid and the shared post and profile callbacks. Both
    // observers registered below react to every data change.
    postsAdapter = new PostsAdapter(this, mMapRender, onPostMod, userSelf.getUuid(), profileDialogCallbacks);
    postsAdapter.registerDataSetObserver(playGifVideoDsObs);
    postsAdapter.registerDataSetObserver(liveEmojiDso);

    // The typing indicator is the list footer and the pagination indicator is the header. Both are
    // added before setAdapter, which ListView requires for headers on older platform versions, and
    // both are marked not selectable.
    typingIndicator = TypingIndicator.newInstance(this, postsListView);
    postsListView.addFooterView(typingIndicator.getView(), null, false);
    paginationIndicator = PaginationIndicator.newInstance(this, postsListView);

    postsListView.addHeaderView(paginationIndicator.getRootView(), null, false);
    // Sets the offline label of the pagination header: a fixed prefix followed by the localized
    // offline text.
    TextView rootView = (TextView) paginationIndicator.getRootView().findViewById(R.id.chat_paginationItem_textView_offline);
    rootView.setText("\u2573\u00a0\u00a0\u00a0" + getString(R.string.chat_pagination_offline));

    postsListView.setAdapter(postsAdapter);
    // The activity registers itself because a ListView accepts only one scroll listener, and its
    // onScroll and onScrollStateChanged pass each event on to the other listeners.
    postsListView.setOnScrollListener(this);
    addLiveEmojiOnLayoutListener(postsListView);

    if(savedInstanceState != null)
    {
      // Brings back the image-picker helper so that a picker result delivered after recreation is
      // not lost.
      pickImageHelper = savedInstanceState.getParcelable(TAG_PICKIMAGEHELPER);
    }

    mChatOptionsFragment = (ChatOptionsFragment) fm.findFragmentById(R.id.chat_options_fragment);

    // Location permission is needed before sharing starts. A granted result is routed back through
    // onRequestPermissionsResult to startSharingLocation.
    this.locationPermHelper = new RuntimePermissionHelper(this,
      android.Manifest.permission.ACCESS_FINE_LOCATION,
      R.string.composer_location_permission_denied_prompt,
      R.string.composer_location_permission_help_prompt,
      findViewById(android.R.id.content));

    // Storage permission is needed before a post image is saved. A granted result reaches
    // completePostImageDownload.
    this.storagePermHelper = new RuntimePermissionHelper(this,
      android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
      R.string.post_fullscreen_permission_save_denied_prompt,
      R.string.post_fullscreen_permission_save_help_prompt,
      findViewById(android.R.id.content));

    this.imageDownloadHelper = new ImageDownloadHelper(this);

    // The composer bar is declared in the layout, so it is found rather than created, and it takes
    // focus right away.
    composerBarFragment = (ComposerBarFragment) fm.findFragmentById(R.id.composer_fragment);
    composerBarFragment.setPaymentsEnabled(true);
    composerBarFragment.requestFocus();

    liveEmoji = new LiveEmoji(liveEmojiAnimOverlay);
  }

  /**
   * Shows the edit dialog, whose save and delete results return through onPostEditSave and
   * onPostEditDelete.
   */
  public void doEditPost(final String postUuid, final String postBody)
  {
    new PostEditDialogFragment().withPostUuid(postUuid).withPostBody(postBody)
      .show(this.getSupportFragmentManager(), ChatActivity.class.getName() + ":postEdit");
  }

  @Override
  public void onPostEditSave(String postUuid, String newBody)
  {
    // A blank edit is ignored rather than treated as a delete. Deleting only happens through
    // onPostEditDelete.
    if(!StringUtils.isBlank(newBody))
    {
      onPostMod.postMessageUpdate(postUuid, newBody);
    }
  }

  @Override
  public void onPostEditDelete(String postUuid)
  {
    onPostMod.postDelete(postUuid);
  }

  public ViewGroup getFullscreenOverlayContainer()
  {
    return frameLayout_fullScreenOverlay;
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // The header shows loading until the sync below or a page load sets another state.
    paginationIndicator.setState(PaginationIndicator.State.LOADING);

    // The sync is posted to the list's message queue, so it starts only after onStart and the rest
    // of the start-up work have returned.
    postsListView.post(new Runnable()
    {
      @Override public void run()
      {
        subscriptionManager.subscriptionSync(channelUuid);
        postManager.channelPostsSync(channelUuid, true);
      }
    });

    // A failed bind is only logged. The typing methods check socketIoConn for null before using
    // it.
    socketIoConn = SocketIoService.bind(this);
    if(socketIoConn == null)
    {
      log.w("SocketIoService.bind() failed", null);
    }

    // Registered here and unregistered in onStop, so the broadcasts are handled only while the
    // activity is started.
    registerReceivers();

    // A new connection object is created on every start and unbound in onStop.
    locationServiceConnection = new LocationServiceConnection(this);
    locationServiceConnection.bind();

    GcmIntentService.clearAllNotifications(this);
    // Bus events reach this activity only between this registration and the unregister call in
    // onStop.
    app().deps().buses().main().register(this);
    // Runs last, after the location bind has begun, so that isInProcess is true and a
    // location-share request is deferred until the service replies.
    processSendActions();
  }

  private void registerReceivers()
  {
    mBroadcastRecvOnShareLocation = new OnShareLocationMessageBroadcastReceiver();
    broadcastManager.registerReceiver(mBroadcastRecvOnShareLocation, new IntentFilter(RECEIVE_SHARE_LOCATION_SIGNAL));
    broadcastManager.registerReceiver(networkConnectivityRecv, new IntentFilter("connected"));
  }

  private void unregisterReceivers()
  {
    broadcastManager.unregisterReceiver(networkConnectivityRecv);
    broadcastManager.unregisterReceiver(mBroadcastRecvOnShareLocation);
  }

  @Subscribe
  public void onTypingEvent(final TypingEvent event)
  {
    // Typing events for other channels go to the same bus, so only the ones for this channel
    // update the footer.
    if(channelUuid.equals(event.channelUuid))
    {
      typingIndicator.setTypingUsers(event.users);
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState)
  {
    // Every event goes to all five listeners in the same order. A new scroll consumer has to be
    // added here and in onScroll.
    paginationOnScrollListener.onScrollStateChanged(view, scrollState);
    markReadOnScrollListener.onScrollStateChanged(view, scrollState);
    itemMediaPlayback.onScrollStateChanged(view, scrollState);
    postsAdapter.onScrollStateChanged(view, scrollState);
    liveEmojiScrollListener.onScrollStateChanged(view, scrollState);
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
  {
    paginationOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    markReadOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    itemMediaPlayback.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    postsAdapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    liveEmojiScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
  }

  /**
   * Marks the channel read when the user reaches the bottom of the list.
   */
  private class MarkReadOnScrollListener extends OnScrollListenerAdapter
  {
    private Date lastSentUpdatedAt = null;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
      // The condition holds when the last item is on screen, and the header and footer count as
      // items. For example, with 20 items in total, first visible 15 and 5 visible, 15+5 >= 20
      // holds.
      if(totalItemCount >= 1 && firstVisibleItem + visibleItemCount >= totalItemCount)
      {
        // A mark-read call is sent only when lastUpdatedAt has moved past the last value sent, so
        // scrolling at the bottom does not repeat the same call on every frame.
        if(ChatActivity.this.lastUpdatedAt != null && (lastSentUpdatedAt == null || ChatActivity.this.lastUpdatedAt.compareTo(lastSentUpdatedAt) > 0))
        {
          lastSentUpdatedAt = ChatActivity.this.lastUpdatedAt;
          subscriptionManager.channelMarkRead(channelUuid, lastSentUpdatedAt);
        }
      }
    }
  }

  /**
   * Loads older pages when the top of the list comes into view after the user has scrolled.
   */
  private class PaginationOnScrollListener extends OnScrollListenerAdapter
  {
    private final TaggedLog log = TaggedLog.of(PaginationOnScrollListener.class);

    /**
     * enable becomes true once the list has been scrolled off the top. nextReady is false while a
     * page load is in flight. The last* fields hold the previous scroll values so that repeated
     * identical callbacks are skipped.
     */
    private boolean enable = false;
    private boolean nextReady = true;
    private int lastFvi = -1;
    private int lastVic = -1;
    private int lastTic = -1;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
      // Once true, it stays true for the life of the listener.
      enable = enable || firstVisibleItem > 0;
      if(!nextReady) return;
      if(totalItemCount < 1) return;
      // Reacts only when the first row, the header, is on screen.
      if(firstVisibleItem <= 0)
      {
        if(firstVisibleItem != lastFvi || visibleItemCount != lastVic || totalItemCount != lastTic)
        {

          lastFvi = firstVisibleItem;
          lastVic = visibleItemCount;
          lastTic = totalItemCount;
          int postCount = postsAdapter.getCount();
          // Returns before nextReady is cleared, so a later callback with different values can
          // still trigger a load.
          if(postCount < 1) return; // nothing loaded yet
          nextReady = false;

          if(isFirstPostLoaded)
          {
            // When every item fits on screen, there is nothing older to show, so the header is
            // hidden. For example, 8 visible of 8 gives NONE, while 8 visible of 40 gives LOADED.
            // nextReady is not set back after this branch, so from here on this listener does
            // nothing more.
            boolean listAtEnd = lastVic >= lastTic;
            paginationIndicator.setState(listAtEnd ? PaginationIndicator.State.NONE : PaginationIndicator.State.LOADED);
          }
          else
          {
            if(!enable)
            {
              /**
               * Don't load a second page until an event occurs that enables pagination.
               * The enable flag filters the load-more event that occurs automatically when
               * the list is initialized, and only lets through a load-more event that occurs
               * after the user has scrolled.
               */
              nextReady = true;
              return;
            }

            log.d("loadNextPage " + postCount);
            paginationIndicator.setState(PaginationIndicator.State.LOADING);
            // Completion hides the header and an error shows it as offline. Either way nextReady
            // is re-armed so the next scroll to the top can try again.
            postManager.channelPostsPage(channelUuid).subscribe(new ObserverAdapter<Object>()
            {
              @Override
              public void onCompleted()
              {
                paginationIndicator.setState(PaginationIndicator.State.NONE);
                nextReady = true;
              }

              @Override
              public void onError(final Throwable error)
              {
                paginationIndicator.setState(PaginationIndicator.State.OFFLINE);
                nextReady = true;
              }
            });
          }
        }
      }
    }
  }

  /**
   * Plays the best visible item when the list stops, and pauses the current item while the list is
   * moving.
   */
  private class ItemMediaPlayback extends OnScrollListenerAdapter
  {
    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState)
    {
      if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
      {
        playVisibleGifVideo();
      }
      else
      {
        if(playingRc != null && playingRc.isPlaying())
        {
          playingRc.pause();
        }
      }
    }
  }

  /**
   * Walks the rows from the bottom up. The first eligible item that is fully visible wins at once;
   * if none is, the bottom-most partly visible one is chosen.
   */
  public void playVisibleGifVideo()
  {
    final ListView listView = this.postsListView;
    final int listViewHeight = listView.getHeight();
    PostRender.RemoteControl candidate = null;
    for(int i = listView.getChildCount() - 1; i >= 0; i--)
    {
      View itemView = listView.getChildAt(i);
      itemView = PostsAdapter.findBodyLayout(itemView);
      if(itemView != null && hasChildren(itemView))
      {
        PostRender.RemoteControl rc = PostRender.getRemoteControl(itemView);
        if(rc != null && rc.eligible())
        {
          // Measures the rendering view held by the remote control rather than the whole body
          // layout.
          itemView = rc.view();
          int top = topOffsetTo(itemView, listView);
          int bottom = top + itemView.getHeight();
          // "Fully visible" also covers an item taller than the list that spans all of it. With a
          // list height of 1000: top 200 and bottom 600 is fully visible; top -50 and bottom 1200
          // spans the list and also counts; top -100 and bottom 300 is only partly visible,
          // because its bottom lies within 0..1000.
          boolean fullyVisible = bottom <= listViewHeight && top >= 0 || bottom > listViewHeight && top < 0 ;
          boolean partlyVisible = !fullyVisible && (contains(top,0,listViewHeight) || contains(bottom,0,listViewHeight));
          if(fullyVisible)
          {
            candidate = rc;
            break;
          }
          if(candidate == null && partlyVisible)
          {
            candidate = rc;
          }
        }
      }
    }
    if(candidate != null)
    {
      // The previous item is paused only when the choice changes, so choosing the same item again
      // just calls play on it.
      if(playingRc != null && playingRc != candidate)
      {
        playingRc.pause();
      }
      playingRc = candidate;
      candidate.play();
    }
  }

  /**
   * Both bounds are inclusive.
   */
  private boolean contains(int n, int lo, int hi)
  {
    return n >= lo && n <= hi;
  }

  /**
   * Adds up each view's top offset while walking up the parent chain until it reaches top, which
   * must therefore be an ancestor of view.
   */
  private int topOffsetTo(View view, View top)
  {
    if(view == top)
    {
      return 0;
    }
    else
    {
      return view.getTop() + topOffsetTo((View)view.getParent(), top);
    }
  }

  private boolean hasChildren(View view)
  {
    return view instanceof ViewGroup && ((ViewGroup)view).getChildCount() > 0;
  }

  /**
   * The composer tabs are refreshed so that the location tab reflects the new state.
   */
  private void setChatIsSharingLocation(boolean isSharing, String postUuid){
    chatSharingLocationPostUuid = postUuid;
    chatIsSharingLocation = isSharing;
    composerBarFragment.refreshComposerTabs();
  }

  /**
   * Creates the offscreen map view used to render static map snapshots, restoring it from its own
   * saved bundle, and sizes its container.
   */
  private void createMapView(Bundle savedInstanceState)
  {
    Bundle mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState.getBundle(TAG_MAPVIEW) : null;
    final MapView mapView = StaticMapRender.createMapView(this, mapViewSavedInstanceState);
    if(mapView != null)
    {
      mMapView = mapView;
      final MapSnapshotImageCache mapSnapshotImageCache = app().deps().mapSnapshotImageCache();
      mMapRender = new StaticMapRender(this, mMapView, mapSnapshotImageCache);
      mapViewLayout = (ViewGroup) findViewById(R.id.layout_for_map);
      final Resources res = getResources();
      final DisplayMetrics displayMetrics = res.getDisplayMetrics();
      final float horizontalMargin = res.getDimension(R.dimen.horizontal_margin);
      final float contact_in_chat_image = res.getDimension(R.dimen.contact_in_chat_image);
      // wantedMapSize is the width a map post takes on screen: the screen width minus three
      // margins and the avatar.
      final float wantedMapSize = displayMetrics.widthPixels - (3.0f * horizontalMargin + contact_in_chat_image);
      final float postMapHeight = res.getDimension(R.dimen.post_map_height);
      final float staticMapRenderWidth = res.getDimension(R.dimen.static_map_render_width);
      // The container keeps the on-screen map's aspect ratio at the render width. For example,
      // screen 1080, margin 48 and avatar 120 give 1080-264 = 816; with post height 400 and render
      // width 640, the height is 640*400/816 ≈ 313.7, which the cast below cuts to 313.
      final float staticMapRenderHeight = staticMapRenderWidth * postMapHeight / wantedMapSize;
      final ViewGroup.LayoutParams lp = mapViewLayout.getLayoutParams();
      lp.height = (int) staticMapRenderHeight;
      mapViewLayout.addView(mMapView);
    }
    else
    {
      log.e("failed to init StaticMapRender", null);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.chat, menu);
    return super.onCreateOptionsMenu(menu);
  }

  private void updateNotificationStatus()
  {
    if (mChatOptionsFragment != null)
    {
      // Passes a three-state value: null while the subscription is unknown, false when it is
      // muted, and true otherwise.
      mChatOptionsFragment.setNotificationsCurrentStatus(
        (subscription == null ? null : (subscription.getNotificationStatus() != NotificationStatus.mute)));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Menu taps are consumed and ignored while the activity is not resumed.
    if(lifecycleState() != LifecycleState.RESUMED)
    {
      return true;
    }
    switch(item.getItemId())
    {
      case R.id.action_options:
      {
        toggleDrawerVisibility(GravityCompat.END);
        return true;
      }
      default:
      {
        // up button
        if(android.R.id.home == item.getItemId())
        {
          // Calls the base class's back handling directly, so the up button skips this class's
          // onBackPressed checks for the drawer and the linking fragment.
          super.onBackPressed();
          return true;
        }
        return super.onOptionsItemSelected(item);
      }
    }
  }

  /**
   * Updates the local subscription first so the drawer shows the new state at once, and disables
   * the toggle while the update is sent. It relies on subscription having been set by
   * onSubscriptionEvent.
   */
  private void setNotificationStatus(NotificationStatus status)
  {
    final SubscriptionManager subscriptionManager = this.subscriptionManager;
    if(subscriptionManager != null)
    {
      subscription.setNotificationStatus(status);
      updateNotificationStatus();
      if (mChatOptionsFragment != null) {
        mChatOptionsFragment.setNotificationsToggleEnabled(false);
      }
      subscriptionManager.notificationStatusUpdate(channelUuid, status);
    }
  }

  private void getUserFromCacheForDeleteAndBlockUser()
  {
    // Acts only on a channel with exactly one other member uuid. A channel with more members
    // blocks nobody.
    if(subscription != null)
    {
      Channel channel = subscription.getChannel();
      if(channel.getUserUuids().size() == 1)
      {
        String userUuid = channel.getUserUuids().get(0);

        log.d("on user loaded userToReject UUID = " + userUuid);
        deleteIncomingChatAndBlockChatUser(userUuid);
      }
    }
  }

  private void deleteIncomingChatAndBlockChatUser(final String userToRejectUuid)
  {
    // Keeps the confirm dialog from reopening while the activity finishes.
    leaveChatActionPressed = true;
    app().deps().userManager().userBlock(userToRejectUuid);
    finish();
  }

  private void leaveChat()
  {
    // Removes the current user from the channel and closes the screen.
    subscriptionManager.channelUserDelete(channelUuid, userSelf.getUuid());
    finish();
  }

  private void addUserToChat()
  {
    Intent intent = new Intent(this, NewChatActivity.class);
    intent.putExtra(EXTRA_CHANNEL_UUID, channelUuid);
    startActivityForResult(intent, ADD_USER_TO_EXISTING_CHAT);
  }

  private boolean isPayment(String txt)
  {
    // matches needs the whole text to fit: "/pay Ann $5" fits, but "/payAnn" does not. Because .
    // does not match a line break, a memo that spans lines makes the test fail.
    return txt.matches("^/pay\\s.*");
  }

  private boolean isVenmoLinked()
  {
    // Null-safe: a missing user record or a missing linked-service list both count as not linked.
    return userSelf != null && userSelf.getLinkedServices() != null && userSelf.getLinkedServices().contains("venmo");
  }

  private void linkVenmo(final String txt, final Action0 actionUponSend)
  {
    // Once linking completes, the user record is synced again and the pending payment text is
    // sent.
    venmoLinkFragment.linkVenmo(new Action0()
    {
      @Override
      public void call()
      {
        userSelfManager.sync();
        doSendMessage(txt, actionUponSend);
      }
    });
  }

  private void doSendMessage(String txt, EditText editText)
  {
    doSendMessage(txt, new CleanEditTextAction(editText));
  }

  private void doSendMessage(String txt, Action0 actionUponSend)
  {
    // Blank text is dropped without clearing the input. Otherwise emoji are converted to the form
    // PostManager expects, the input is cleared, and a "post create" analytics event is sent.
    if(!StringUtils.isBlank(txt))
    {
      sendMessage(EmojiUtils.unicodeToEcs(txt));
      actionUponSend.call();
      ga().sendEvent(GaEvent.c("post").a("create"));
    }
  }

  private void sendMessage(String message)
  {
    // The new uuid becomes the local post's uuid, so the post shows at once with sending status.
    final Message messagePayload = new Message(UuidUtils.newB64Uuid(), message, origin);

    final Channel channel = new Channel();
    channel.setUuid(channelUuid);

    final JsonObject params = new JsonObject();
    params.addProperty("message", message);
    params.addProperty("origin", origin);

    final String messageUuid = messagePayload.getUuid();
    // newPostAt stamps the post just after the newest known update, so it sorts last in the list.
    final Post post = Post.fromParams(channel, TemplateProvider.getInstance(this).getTemplateForName("message_text"), messageUuid, params, userSelf, PostDeliveryStatus.POST_SENDING, newPostAt());
    postManager.postSend(channelUuid, post)
              .subscribe(new ObserverAdapter<Object>()
              {
                @Override
                public void onError(final Throwable t)
                {
                  // Only payment failures get a dialog here. Any other error is ignored by this
                  // observer.
                  if(t instanceof PostManager.SendPaymentException)
                  {
                    final PostManager.SendPaymentException sendPaymentException = (PostManager.SendPaymentException)t;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                    builder.setTitle(R.string.payment_error_dialog_title);
                    builder.setMessage(sendPaymentException.displayErrorMessage != null ? sendPaymentException.displayErrorMessage : getString(R.string.payment_error_dialog_body));
                    builder.setNegativeButton(R.string.payment_error_dialog_ok_button, new DialogInterface.OnClickListener()
                    {
                      @Override
                      public void onClick(DialogInterface dialog, int id)
                      {
                        dialog.cancel();
                      }
                    });
                    // Kept in a field so that onPause can dismiss it.
                    paymentErrorDialog = builder.create();
                    paymentErrorDialog.show();
                  }
                }
              });
  }

  /**
   * Used for intent extras: there is no input field to clear, so it passes an empty action.
   */
  private void doSendGif(String txt)
  {
    txt = formatHashtagSearch(txt);
    if(!StringUtils.isBlank(txt))
    {
      doSendMessage(txt, Actions.empty());
    }
  }

  private void doSendGif(EditText textView)
  {
    String txt = textView.getText().toString();
    txt = formatHashtagSearch(txt);
    if(!StringUtils.isBlank(txt))
    {
      doSendMessage(txt, textView);
    }
  }

  private void doSendPoll(String txt)
  {
    doSendPoll(txt, Actions.empty());
  }

  private void doSendPoll(EditText editText)
  {
    doSendPoll(editText.getText(), new CleanEditTextAction(editText));
  }

  /**
   * Prefixes the question with "/yn ", so "Lunch?" is sent as "/yn Lunch?".
   */
  private void doSendPoll(CharSequence question, Action0 actionUponSend)
  {
    final SpannableStringBuilder ssb = new SpannableStringBuilder();
    ssb.append("/yn ");
    ssb.append(question);
    String txt = ssb.toString();
    log.d("Poll message: " + txt);
    doSendMessage(txt, actionUponSend);
  }

  /**
   * Clears the given field after a send. It is passed as the action that runs on send.
   */
  private static class CleanEditTextAction implements Action0
  {
    EditText edit;

    public CleanEditTextAction(final EditText edit)
    {
      this.edit = edit;
    }

    @Override
    public void call()
    {
      edit.setText("");
    }
  }

  /**
   * Normalises a GIF search into a single-hash tag: "  cats " becomes "#cats", "# dogs" becomes
   * "#dogs", and blank input becomes "".
   */
  public String formatHashtagSearch(String txt)
  {
    txt = txt.trim();
    if(StringUtils.isBlank(txt))
    {
      txt = "";
    }
    else if(!txt.startsWith("#"))
    {
      txt = "#" + txt;
    }
    else
    {
      txt = "#" + txt.substring(1).trim();
    }
    return txt;
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Undoes onStart in reverse: bus, receivers, location binding, then the socket service when it
    // was bound.
    app().deps().buses().main().unregister(this);
    unregisterReceivers();
    locationServiceConnection.unbind();
    if(socketIoConn != null)
    {
      SocketIoService.unbind(socketIoConn, this);
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    if(liveEmoji != null)
    {
      liveEmoji.onResume();
    }
    if(mMapView != null)
    {
      // The map view has to receive the activity lifecycle calls to render.
      mMapView.onResume();
    }
    if(postsListView != null)
    {
      postsListView.onResume();
    }
  }

  @Override
  protected void onPause()
  {
    if(postsListView != null)
    {
      postsListView.onPause();
    }

    if(mMapView != null)
    {
      mMapView.onPause();
    }

    // Open dialogs are dismissed and their fields cleared, so no dialog stays shown while the
    // activity is paused.
    if(paymentErrorDialog != null)
    {
      paymentErrorDialog.dismiss();
      paymentErrorDialog = null;
    }

    if(deleteConfirmDialog != null)
    {
      deleteConfirmDialog.dismiss();
      deleteConfirmDialog = null;
    }

    if(liveEmoji != null)
    {
      liveEmoji.onPause();
    }

    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    if(postsListView != null)
    {
      postsListView.onDestroy();
    }
    if(typingManager != null)
    {
      typingManager.destroy();
    }
    if(mMapView != null)
    {
      mMapView.onDestroy();
    }
    if(mapViewLayout != null)
    {
      // Detaches the destroyed map view from its container.
      mapViewLayout.removeAllViews();
    }
    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
    if(mMapView != null)
    {
      mMapView.onLowMemory();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if(pickImageHelper != null)
    {
      outState.putParcelable(TAG_PICKIMAGEHELPER, pickImageHelper);
    }
    if(mMapView != null)
    {
      // The map view keeps its state in its own bundle under TAG_MAPVIEW, which createMapView
      // reads back.
      Bundle mapViewSaveState = new Bundle();
      mMapView.onSaveInstanceState(mapViewSaveState);
      outState.putBundle(TAG_MAPVIEW, mapViewSaveState);
    }
  }

  /**
   * Asks the service whether this channel is sharing location. The answer is expected as the
   * RECEIVE_SHARE_LOCATION_SIGNAL broadcast handled by OnShareLocationMessageBroadcastReceiver.
   * mService must be set before this is called.
   */
  private void askServiceIfSharingLocation()
  {
    final android.os.Message msg = android.os.Message.obtain(null, 1, 0, 0);
    Bundle b = new Bundle();
    b.putString(EXTRA_CHANNEL_UUID, channelUuid);
    b.putString(SHARE_INTENTION, CHECK_IF_SHARING_LOCATION);
    msg.setData(b);
    try
    {
      mService.send(msg);
    }
    catch(RemoteException e)
    {
      log.e("checkIfSharingLocation: " + e.getMessage(), e);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
  {
    // The location helper is checked first, and the storage helper only if the location helper did
    // not take the result. The queued download is cleared afterwards in every case.
    if(this.locationPermHelper.onRequestPermissionsResult(requestCode, permissions, grantResults))
    {
      startSharingLocation();
    }
    else if(this.storagePermHelper.onRequestPermissionsResult(requestCode, permissions, grantResults))
    {
      completePostImageDownload();
    }
    postImageDownloadQueue = null;
  }

  /**
   * Queues the post and tries at once. Without storage permission the post stays queued until
   * onRequestPermissionsResult.
   */
  public void doPostImageDownload(final Post post)
  {
    postImageDownloadQueue = post;
    completePostImageDownload();
  }

  private void completePostImageDownload()
  {
    if(this.storagePermHelper.checkPermission() && postImageDownloadQueue != null)
    {
      this.imageDownloadHelper.doImageDownload(postImageDownloadQueue);
      postImageDownloadQueue = null;
    }
  }

  /**
   * Tells the service to start, marks sharing locally right away, and sends the live-location
   * post. Nothing happens without location permission.
   */
  private void startSharingLocation()
  {
    if(this.locationPermHelper.checkPermission())
    {
      final android.os.Message msg = android.os.Message.obtain(null, 1, 0, 0);
      String postMapUuid = UuidUtils.newHexUuid();
      Bundle b = new Bundle();
      b.putString(EXTRA_CHANNEL_UUID, channelUuid);
      b.putString(SHARE_INTENTION, START_SHARING_LOCATION);
      b.putString("postMapUuid", postMapUuid);
      b.putString(EXTRA_TITLE, userSelf.getName());
      final String userLabel = AvatarUtils.genInitials(userSelf.toUser());
      // The service gets either the image URL or, without one, the initials and avatar color.
      if(userSelf.getImageUrl() != null)
      {
        b.putString("imageUrl", userSelf.getImageUrl());
      }
      else
      {
        b.putString(EXTRA_LABEL, userLabel);
        b.putInt(EXTRA_COLOR, AvatarUtils.getColor(userSelf.getName(), this));
      }
      msg.setData(b);
      try
      {
        mService.send(msg);
      }
      catch(RemoteException e)
      {
        log.e("startSharingLocation: " + e.getMessage(), e);
      }

      setChatIsSharingLocation(true, postMapUuid);

      final BackgroundLocationService.LocationMini cLocation = BackgroundLocationService.getLastLocation(getApplicationContext());

      log.d("startSharingLocation '" + userSelf.getName() + "'");
      final int color = AvatarUtils.getColor(userSelf.getName(), this);
      // The ARGB color as lowercase hex without a prefix; for example, 0xFF3366CC gives
      // "ff3366cc".
      final String color_string = Integer.toHexString(color);
      final String userImageUrl = userSelf.getImageUrl();
      // Without a last known location, the post starts at 0,0.
      final double latitude = cLocation != null ? cLocation.getLatitude() : 0.0d;
      final double longitude = cLocation != null ? cLocation.getLongitude() : 0.0d;
      final long startedAt = System.currentTimeMillis();
      sendOnMyWay(latitude, longitude, postMapUuid, color_string, userLabel, userImageUrl, userSelf.getName(), startedAt);
    }
  }

  /**
   * Uses postMapUuid as the post uuid, the same id the service was given, so a later stop can
   * refer to this post.
   */
  private void sendOnMyWay(final double latitude, final double longitude, final String postMapUuid, final String color_string, final String userLabel, final String userImageUrl, final String name, long startedAt)
  {
    final Channel channel = new Channel();
    channel.setUuid(channelUuid);
    final JsonObject params = new JsonObject();
    params.addProperty("origin", origin);
    final PostMap postOnMyWay = BackgroundLocationService.generatePostMap(latitude, longitude, 0.0, startedAt, startedAt, color_string, userLabel, userImageUrl, name);
    params.add("map", gson.toJsonTree(postOnMyWay));
    final Post postOmw = Post.fromParams(channel, TemplateProvider.getInstance(this).getTemplateForName("message_onmyway"), postMapUuid, params, userSelf, PostDeliveryStatus.POST_SENDING, newPostAt());
    postManager.postSend(channelUuid, postOmw)
              .subscribe();
  }

  private Date newPostAt()
  {
    // Returns one step after lastUpdatedAt, so a new local post sorts after the newest known post
    // even if the device clock is behind. It falls back to the current time before the first
    // update.
    return lastUpdatedAt == null ? new Date() : DateUtils.inc(lastUpdatedAt);
  }

  /**
   * Tells the service to stop, and queues a stop request for the live-location post when one is
   * known. The local sharing flag is not changed here; it changes only through
   * setChatIsSharingLocation.
   */
  private void stopSharingLocation()
  {
    final android.os.Message msg = android.os.Message.obtain(null, 1, 0, 0);
    Bundle b = new Bundle();
    b.putString(EXTRA_CHANNEL_UUID, channelUuid);
    b.putString(SHARE_INTENTION, STOP_SHARING_LOCATION);
    msg.setData(b);
    try
    {
      mService.send(msg);
    }
    catch(RemoteException e)
    {
      log.e("stopSharingLocation: " + e.getMessage(), e);
    }

    if(chatIsSharingLocation && !StringUtils.isBlank(chatSharingLocationPostUuid))
    {
      DasherApplication.app(this).deps().requestQueue().enqueue(new PendingOMWStop(channelUuid, chatSharingLocationPostUuid, new Date()));
    }
  }

  private void shareLocation(){
    // Toggles sharing only after the service is bound and has answered the first query. Earlier
    // calls are silently ignored.
    if(mService != null && !askingServiceForSharedLocation)
    {
      if(!chatIsSharingLocation)
      {
        startSharingLocation();
      }
      else
      {
        stopSharingLocation();
      }
    }
  }

  /**
   * Applies the sharing state the location service reports for this channel.
   */
  private class OnShareLocationMessageBroadcastReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String channelUuidReceived = intent.getStringExtra(EXTRA_CHANNEL_UUID);
      if(channelUuid.equals(channelUuidReceived))
      {
        log.d("receiving on Sharing");
        boolean isSharing = intent.getBooleanExtra(IS_SHARING, false);
        setChatIsSharingLocation(isSharing, intent.getStringExtra("postMapUuid"));
        final boolean isAnyOmwStillActive = intent.getBooleanExtra("isActive", false);

        // remMs is optional, and null means the broadcast did not include a remaining time.
        Long remMs = null;
        if (intent.hasExtra("remMs"))
        {
          remMs = intent.getLongExtra("remMs", 0l);
        }

        // While sharing, the composer timer is reset to the remaining time. Otherwise the timer is
        // cancelled, and the tabs are refreshed when another live-location session is still
        // active.
        if (chatIsSharingLocation)
        {
          if (remMs != null)
          {
            composerBarFragment.resetOmwTimer(remMs);
          }
        }
        else
        {
          composerBarFragment.cancelOmwTimer();
          if (isAnyOmwStillActive)
          {
            composerBarFragment.refreshComposerTabs();
          }
        }

        // the service has answered, so sharing can now be toggled
        askingServiceForSharedLocation = false;

        // Carries out a share request from the launching intent that was deferred until the
        // service answered.
        if(mShareLocationUponServiceConnection)
        {
          log.d("OnShareLocationMessageBroadcastReceiver.onReceive() -> mShareLocationUponServiceConnection");
          mShareLocationUponServiceConnection = false;
          shareLocation();
        }
      }
    }
  }

  @Override
  public void onOMWTimerFinished()
  {
    // Asks the service for the real state rather than assuming sharing stopped when the timer ran
    // out.
    askServiceIfSharingLocation();
  }

  /**
   * Static and holding only a weak reference, so the service binding does not keep a destroyed
   * activity alive.
   */
  private static class LocationServiceConnection implements ServiceConnection
  {
    private Messenger mService = null;
    /**
     * true from bind until onServiceConnected. processSendActions reads it to decide whether to
     * defer a share request.
     */
    private boolean inProcess = false;
    private WeakReference<ChatActivity> chatActivityRef;

    public LocationServiceConnection(ChatActivity chatActivity)
    {
      this.chatActivityRef = new WeakReference<ChatActivity>(chatActivity);
    }

    public void bind()
    {
      inProcess = true;
      ChatActivity activity = chatActivityRef.get();
      if(activity != null)
      {
        final Intent intent = new Intent(activity, BackgroundLocationService.class);
        intent.putExtra("authToken", activity.authToken);
        final Context applicationContext = activity.getApplicationContext();
        // The service is started as well as bound, so it keeps running after this screen unbinds.
        applicationContext.startService(intent);
        applicationContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
      }
    }

    public boolean isInProcess()
    {
      return inProcess;
    }

    public void unbind()
    {
      final ChatActivity activity = chatActivityRef.get();
      activity.getApplicationContext().unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ChatActivity activity = chatActivityRef.get();
      if(activity != null)
      {
        mService = new Messenger(service);
        // Hands the messenger to the activity and immediately asks for the sharing state, which
        // unlocks shareLocation once the answer arrives.
        activity.mService = mService;
        inProcess = false;
        activity.askServiceIfSharingLocation();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      mService = null;
      log.d("onServiceDisconnected mConnection failed");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    Log.d("SendPicFlow", "ChatActivity.onActivityResult " + requestCode + " " + resultCode + " ");
    // New-chat results are handled first; the image picker result comes next.
    if(NewChatActivity.processNewChatActivityResult(this, requestCode, resultCode, data, true))
    {
      return;
    }
    if(pickImageHelper != null)
    {
      if(pickImageHelper.onActivityResult(this, requestCode, resultCode, data))
      {
        final LocalImageSource localImageSource = pickImageHelper.resultImageSource();
        if(localImageSource != null)
        {
          sendImage(localImageSource);
        }
        // The helper is used once and dropped after its result is handled.
        pickImageHelper = null;
        return;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void sendImage(final LocalImageSource localImageSource)
  {
    // The local post appears at once under a temporary uuid, and the upload is queued separately
    // under the same uuid.
    final String tmpUuid = sendImage0(localImageSource);
    app().deps().requestQueue().enqueue(new PendingImageMessage(localImageSource, tmpUuid, channelUuid));
  }

  private String sendImage0(final LocalImageSource localImageSource)
  {
    final Channel channel = new Channel();
    channel.setUuid(channelUuid);
    final JsonObject params = new JsonObject();
    params.addProperty("imageUrl", (String)null);
    params.addProperty("imageLocalPath", localImageSource.uri().toString());
    ScalingUtils.ImageSizeType imageSizeType = ScalingUtils.decodeSizeType(getContentResolver(), localImageSource.uri());
    // Width and height are added only when the image size can be decoded.
    if(imageSizeType != null)
    {
      params.addProperty("width", imageSizeType.bounds.x);
      params.addProperty("height", imageSizeType.bounds.y);
    }
    params.addProperty("status", "uploading");
    params.addProperty("origin", origin);
    String tmpUuid = UUID.randomUUID().toString();
    log.i("sendImage0 new tmp uuid: " + tmpUuid);
    final Post postImage = Post.fromParams(channel, TemplateProvider.getInstance(this).getTemplateForName("message_image"), tmpUuid, params, userSelf, PostDeliveryStatus.POST_SENDING, newPostAt());
    postManager.postSend(channelUuid, postImage)
              .subscribe();
    return tmpUuid;
  }

  @Override
  public void setTitle(CharSequence title)
  {
    // Keeps the custom action bar and the platform title in step.
    mDasherActionBar.setTitle(title);
    super.setTitle(title);
  }

  private void changeTitle(String name)
  {
    setTitle(EmojiUtils.ecsToSpans(name, this));
    // Shows the new name at once and sends it to the server.
    subscriptionManager.channelNameUpdate(channelUuid, name);
  }

  public void toggleGifVideoPlaying(View view)
  {
    // Climbs from the tapped view to the post body layout that holds the remote control.
    while(view != null && view.getId() != R.id.chatpost_layout_body)
    {
      view = ((View)view.getParent());
    }
    if(view != null)
    {
      final PostRender.RemoteControl rc = PostRender.getRemoteControl(view);
      if(rc != null)
      {
        // Tapping the current item toggles it. Tapping another one pauses the current item and
        // plays the new one.
        if(rc == playingRc)
        {
          rc.playPause();
        }
        else
        {
          if(playingRc != null)
          {
            playingRc.pause();
          }
          playingRc = rc;
          rc.play();
        }
      }
    }
  }

  /**
   * Instigates a new ChannelMapActivity from the chat view
   *
   * @param post the post that instigated the need to this new view
   */
  public void doSharingLocationActivity(Post post)
  {
    Intent intent = new Intent(this, ChannelMapActivity.class);
    intent.putExtra("channelUuid", channelUuid);
    intent.putExtra("postUuid", post.getUuid());
    if (subscription != null && subscription.getChannel() != null)
    {
      // The title extra is added only once the subscription and its channel are known.
      intent.putExtra(EXTRA_TITLE, userSelf.getName());
    }
    intent.putExtra(EXTRA_URL_ICON, userSelf.getImageUrl());
    intent.putExtra(EXTRA_COLOR, AvatarUtils.getColor(userSelf.getName(), this));
    intent.putExtra(EXTRA_LABEL, AvatarUtils.genInitials(userSelf.toUser()));
    startActivity(intent);
  }

  private void sendTypingEvent()
  {
    // Typing signals are skipped when the socket service is not bound or has no client.
    if(socketIoConn == null)
    {
      log.e("SocketIoService not bound: sendTypingEvent", null);
    }
    else
    {
      SocketIoClient client = socketIoConn.getClient();
      if(client != null)
      {
        client.typing(channelUuid);
      }
    }
  }

  private void sendEndTypingEvent()
  {
    if(socketIoConn == null)
    {
      log.e("SocketIoService not bound: sendEndTypingEvent", null);
    }
    else
    {
      SocketIoClient client = socketIoConn.getClient();
      if(client != null)
      {
        client.endTyping(channelUuid);
      }
    }
  }

  @Subscribe
  public void onChannelPostsUpdate(final ChannelPostsUpdate update)
  {
    if(channelUuid.equals(update.channelUuid))
    {
      log.d("onChannelPostsUpdate");

      // Collects the uuids of every user who favorited any post, so the rows can show them.
      final Set<String> favoritesUuids = CollectionUtils.flatMapToSet(update.postsResponse.getPosts(), new Func1<Post, Collection<String>>()
      {
        @Override
        public Collection<String> call(Post post)
        {
          return post.getFavorites();
        }
      });

      latestPostsUpdate = update;
      userManager.getUsers(favoritesUuids)
                .subscribe(new Action1<List<User>>()
                {
                  @Override
                  public void call(final List<User> users)
                  {
                    // A later lookup can be delivered before an earlier one; each update is a full snapshot, so only the newest is shown.
                    if(update != latestPostsUpdate) return;
                    // Sticky once any update reports the first post.
                    isFirstPostLoaded = isFirstPostLoaded || update.isFirstPostLoaded;
                    lastUpdatedAt = update.lastUpdatedAt;
                    int postCount = update.postsResponse.getPosts().size();
                    // An update with no posts that has not reached the first post means nothing
                    // could be loaded, so the header shows offline.
                    if(!update.isFirstPostLoaded && postCount < 1)
                    {
                      paginationIndicator.setState(PaginationIndicator.State.OFFLINE);
                    }

                    // Records the scroll position before the adapter changes and restores it
                    // afterwards, so the list does not jump.
                    ListViewScrollHelper scrollHelper = ListViewScrollHelper.prepareListUpdate(postsListView, origin);
                    postsAdapter.setPosts(update.postsResponse, users, true);
                    scrollHelper.applyListUpdate();
                  }
                }, LogUtils.logErrorAction(log.tag, "onChannelPostsUpdate getUsers()"));
    }
  }

  @Subscribe
  public void onSubscriptionEvent(final SubscriptionEvent subscriptionEvent)
  {
    final Subscription subscription = subscriptionEvent.subscription;
    final Channel channel = subscription.getChannel();
    if(channelUuid.equals(channel.getUuid()))
    {
      log.d("onSubscriptionEvent");
      this.subscription = subscription;
      setTitle(channel.getName(this));
      updateNotificationStatus();

      // zip emits only after both lookups, channel members and pending members, have produced a
      // list.
      Observable.zip(userManager.getUsers(channel.getUserUuids()),
                     userManager.getUsers(channel.getPendingUserUuids()),
                     ChannelUsers.fromUserLists)
                .subscribe(new Action1<ChannelUsers>()
                {
                  @Override
                  public void call(final ChannelUsers users)
                  {
                    ChatActivity.this.channelUsers = users.users;
                    setupSubtitle(channel, channelUsers);
                    // The pay chip is set up once the members are known, since payment targets
                    // come from getChannelUsers.
                    composerBarFragment.setupPayChipInit();
                    if(mChatOptionsFragment != null)
                    {
                      mChatOptionsFragment.updateUsers(users.users, users.pendingUsers);
                    }
                  }
                }, LogUtils.logErrorAction(log.tag, "onSubscriptionEvent getUsers()"));
    }
  }

  public Boolean isGroupChat()
  {
    // Returns null while the subscription is unknown, otherwise true for more than one member.
    Boolean isGroupChat = null;
    if(subscription != null && subscription.getChannel() != null)
    {
      isGroupChat = subscription.getChannel().getUserCount() > 1;
    }
    return isGroupChat;
  }

  /**
   * Pairs the member and pending-member lists so that both can pass through a single zip.
   */
  private static class ChannelUsers
  {
    final static Func2<List<User>, List<User>, ChannelUsers> fromUserLists = new Func2<List<User>, List<User>, ChannelUsers>()
    {
      @Override
      public ChannelUsers call(final List<User> users, final List<User> pendingUsers)
      {
        return new ChannelUsers(users, pendingUsers);
      }
    };

    final List<User> users;
    final List<User> pendingUsers;

    ChannelUsers(List<User> users, List<User> pendingUsers)
    {
      this.users = users;
      this.pendingUsers = pendingUsers;
    }
  }

  @Subscribe
  public void onSubscriptionListEvent(final SubscriptionListEvent subscriptionListEvent)
  {
    // The channel no longer appears among the user's subscriptions, so this screen closes.
    if(!subscriptionListEvent.subscriptionUuids.contains(channelUuid))
    {
      log.d("onSubscriptionListEvent");
      finish();
    }
  }

  @Subscribe
  public void onUserSelfEvent(final UserSelfEvent userSelfEvent)
  {
    log.d("onUserSelfEvent");
    // The newer user record is used for later sends and for the payment link check.
    userSelf = userSelfEvent.userSelf;
  }

  private DasherActionBar setupActionBar(CharSequence title)
  {
    DasherActionBar actionBar = DasherActionBar.getDasherActionBar(this, true);
    actionBar.setTitle(EmojiUtils.ecsToSpans(title, this));

    return actionBar;
  }

  private void setupSubtitle(final Channel channel, final List<User> users)
  {
    // Channels without member uuids leave the subtitle unchanged.
    if(channel.getUserUuids() != null)
    {
      int numberUserUuids = channel.getUserCount();
      if(numberUserUuids > 1)
      {
        // With more than one member the subtitle is a count, for example "5 people". With one
        // resolved user it is that user's display name, and otherwise it is empty.
        String title = getResources().getQuantityString(R.plurals.chat__user_count, numberUserUuids, StringUtils.formatInteger(numberUserUuids));
        mDasherActionBar.setSubtitle(title);
      }
      else if(users.size() == 1)
      {
        String username = UserUtils.displayUsername(users.get(0), this);
        mDasherActionBar.setSubtitle(username);
      }
      else
      {
        mDasherActionBar.setSubtitle("");
      }
    }
  }

  public void toggleDrawerVisibility(int gravity)
  {
    if(drawerLayout.isDrawerOpen(gravity))
    {
      drawerLayout.closeDrawer(gravity);
    }
    else
    {
      drawerLayout.openDrawer(gravity);
    }
  }

  @Override
  public void onNotificationsTurned(boolean isTurnedOn)
  {
    NotificationStatus status;
    if(isTurnedOn)
    {
      status = NotificationStatus.active;
      ga().sendEvent(GaEvent.ui.button_press.l("info_menu_unmute"));
    }
    else
    {
      status = NotificationStatus.mute;
      ga().sendEvent(GaEvent.ui.button_press.l("info_menu_mute"));
    }
    setNotificationStatus(status);
  }

  @Override
  public void onAddPeopleClicked()
  {
    ga().sendEvent(GaEvent.ui.button_press.l("info_menu_add"));
    addUserToChat();
  }

  @Override
  public void onLeaveConversationClicked()
  {
    ga().sendEvent(GaEvent.ui.button_press.l("info_menu_more_leave"));

    showDeleteConfirmDialog(new Action0()
    {
      @Override
      public void call()
      {
        leaveChat();
      }
    });
  }

  /**
   * Opens at most one confirm dialog. A dismiss or cancel re-arms the guard, and a confirm runs
   * onSuccess.
   */
  private void showDeleteConfirmDialog(final Action0 onSuccess)
  {
    if(!leaveChatActionPressed)
    {
      leaveChatActionPressed = true;

      if(deleteConfirmDialog != null)
      {
        // Dismisses a dialog that may still be around.
        deleteConfirmDialog.dismiss();
      }
      final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int id)
        {
          if(id == DialogInterface.BUTTON_POSITIVE)
          {
            onSuccess.call();
          }
          else
          {
            leaveChatActionPressed = false;
            dialog.cancel();
          }
        }
      };
      deleteConfirmDialog = new AlertDialog.Builder(this)
                                           .setMessage(R.string.chat_delete_dialog_prompt)
                                           .setPositiveButton(R.string.chat_delete_dialog_delete_button, onClickListener)
                                           .setNegativeButton(R.string.chat_delete_dialog_cancel_button, onClickListener)
                                           .create();
      deleteConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
          leaveChatActionPressed = false;
        }
      });
      deleteConfirmDialog.show();
    }
  }

  @Override
  public void onConversationRename(String conversationName)
  {
    ga().sendEvent(GaEvent.ui.button_press.l("info_menu_more_edit_title"));

    changeTitle(conversationName);
  }

  @Override
  public void onBackPressed()
  {
    // Back closes the drawer first, then ends an active payment-linking flow, and only then leaves
    // the screen.
    if(drawerLayout.isDrawerOpen(GravityCompat.END))
    {
      drawerLayout.closeDrawer(GravityCompat.END);
    }
    else if(venmoLinkFragment.isActive())
    {
      venmoLinkFragment.finish();
    }
    else
    {
      super.onBackPressed();
    }
  }

  @Override
  public void onBlockAndDeleteClicked()
  {
    ga().sendEvent(GaEvent.ui.button_press.l("info_menu_more_block"));

    showDeleteConfirmDialog(new Action0()
    {
      @Override
      public void call()
      {
        // Blocks the single other member and then removes the current user from the channel.
        getUserFromCacheForDeleteAndBlockUser();
        leaveChat();
      }
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    switch(keyCode)
    {
      case KeyEvent.KEYCODE_MENU:
      {
        // The hardware menu key opens and closes the options drawer instead of a menu.
        toggleDrawerVisibility(GravityCompat.END);
        return true;
      }
      default:
        return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public void onUserDeleteClick(String userUuid)
  {
    subscriptionManager.channelUserDelete(channelUuid, userUuid);
  }

  @Override
  public void onUserAvatarClicked(User user)
  {
    ProfileDialogFragment.createAndShowDialog(user, userSelf.getUuid(), profileDialogCallbacks, getSupportFragmentManager());
  }

  public void sendGaEvent(GaEvent gaEvent)
  {
    this.ga().sendEvent(gaEvent);
  }

  @Override
  public List<User> getChannelUsers()
  {
    return channelUsers;
  }

  @Override
  public boolean isSharingLocationOn()
  {
    return this.chatIsSharingLocation;
  }

  @Override
  public GoogleAnalytics.ForActivity ga_()
  {
    return ga();
  }

  private void doSendPayment(User u, EditText amountEdit, EditText memoEdit)
  {
    final SpannableStringBuilder ssb = new SpannableStringBuilder();
    // Builds "/pay <name> $<amount>", with " for <memo>" when a memo is given. For example, Ann,
    // 12.50 and "pizza" become "/pay Ann $12.50 for pizza".
    ssb.append("/pay ");
    ssb.append(u.getName());
    ssb.append(" $");
    ssb.append(amountEdit.getText());
    final String memo = memoEdit.getText().toString();
    if(!StringUtils.isBlank(memo))
    {
      ssb.append(" for ");
      ssb.append(memo);
    }
    String txt = ssb.toString();
    // A payment from a user who has not linked the payment service goes through the linking flow
    // first.
    if(isPayment(txt) && !isVenmoLinked())
    {
      log.d("Payment message: " + txt);
      linkVenmo(txt, mPayCleannputsAction);
    }
    else
    {
      log.d("Payment message: " + txt);
      doSendMessage(txt, mPayCleannputsAction);
    }
  }

  /**
   * Handles at most one send request from the launching intent, taken in the order below. Each
   * handled extra is removed, so the next onStart does not send it again.
   */
  private void processSendActions()
  {
    Log.d("SendPicFlow", "ChatActivity.processSendActions");
    log.d("processSendActions");
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    if(extras != null)
    {
      if(extras.containsKey(EXTRA_SEND_MESSAGE_TEXT))
      {
        String msg = extras.getString(EXTRA_SEND_MESSAGE_TEXT);
        doSendMessage(msg, Actions.empty());
        intent.removeExtra(EXTRA_SEND_MESSAGE_TEXT);
      }
      else if(extras.containsKey(EXTRA_SEND_SINGLE_IMAGE))
      {
        LocalImageSource localImageSource = extras.getParcelable(EXTRA_SEND_SINGLE_IMAGE);
        if(localImageSource != null)
        {
          sendImage(localImageSource);
        }
        intent.removeExtra(EXTRA_SEND_SINGLE_IMAGE);
      }
      else if(extras.containsKey(EXTRA_SEND_GIF))
      {
        String gif = extras.getString(EXTRA_SEND_GIF);
        doSendGif(gif);
        intent.removeExtra(EXTRA_SEND_GIF);
      }
      else if(extras.containsKey(EXTRA_SEND_MULTIPLE_IMAGES))
      {
        ArrayList<LocalImageSource> localImageSources = extras.getParcelableArrayList(EXTRA_SEND_MULTIPLE_IMAGES);
        if(localImageSources != null)
        {
          for(LocalImageSource localImageSource : localImageSources)
          {
            sendImage(localImageSource);
          }
          // The extra is removed only when a list was actually read.
          intent.removeExtra(EXTRA_SEND_MULTIPLE_IMAGES);
        }
      }
      else if(extras.containsKey(EXTRA_SEND_OMW))
      {
        // A false value only clears the deferred flag and leaves the extra in place.
        if(extras.getBoolean(EXTRA_SEND_OMW))
        {
          log.d("processSendActions - EXTRA_SEND_OMW");
          // sharing only works once the location service is connected; until then it is deferred
          if(locationServiceConnection.isInProcess())
          {
            log.d("processSendActions - mShareLocationUponServiceConnection = true");
            mShareLocationUponServiceConnection = true;
          }
          else
          {
            log.d("processSendActions - mShareLocationUponServiceConnection = false");
            mShareLocationUponServiceConnection = false;
            shareLocation();
          }
          log.d("processSendActions - removeExtra(EXTRA_SEND_OMW)");
          intent.removeExtra(EXTRA_SEND_OMW);
        }
        else
        {
          log.d("processSendActions - mShareLocationUponServiceConnection = false");
          mShareLocationUponServiceConnection = false;
        }
      }
      else if (extras.containsKey(EXTRA_SEND_POLL))
      {
        String poll = extras.getString((EXTRA_SEND_POLL));
        doSendPoll(poll);
        intent.removeExtra(EXTRA_SEND_POLL);
      }
    }
  }

  /**
   * Opens the chat screen for a channel without any send request.
   */
  public static void startChatActivity(Context context, String channelUuid)
  {
    Intent intent = new Intent(context, ChatActivity.class);
    intent.putExtra(EXTRA_CHANNEL_UUID, channelUuid);
    context.startActivity(intent);
  }

  /**
   * Accepts any value that has at least one character.
   */
  public static class NonEmptyCriteria implements InputCriteria
  {
    @Override
    public boolean isValid(CharSequence value)
    {
      return value.length() > 0;
    }
  }

  public interface InputCriteria
  {
    boolean isValid(CharSequence value);
  }

  private void addLiveEmojiOnLayoutListener(final View view)
  {
    // View.OnLayoutChangeListener exists only from Honeycomb on, so older platforms get no
    // layout-driven updates.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      addLiveEmojiOnLayoutListenerHoneycomb(view);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void addLiveEmojiOnLayoutListenerHoneycomb(View view)
  {
    view.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
    {
      @Override
      public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
      {
        // Only a height change moves the emoji overlay, so layouts that keep the same height are
        // ignored.
        if(bottom - top != oldBottom - oldTop)
        {
          // the height changed, so re-lay the emoji animation
          ChatActivity.this.updateLiveEmoji();
        }
      }
    });
  }

  private void updateLiveEmoji()
  {
    // liveEmoji is null until the end of onCreate, while the layout callbacks can fire earlier.
    if(liveEmoji != null)
    {
      liveEmoji.update(postsListView);
    }
  }
}
