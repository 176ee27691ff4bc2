/*
 * Shows a channel's image posts full screen in a ViewPager, starting from the post passed as JSON
 * in the launching Intent. On resume it registers on the event bus, syncs the channel subscription
 * and requests a page of posts. Each page arrives as a ChannelPostsUpdate event, is filtered off
 * the main thread to undeleted posts that have image requests, and is fed back to the pager, which
 * stays on the current post. mCurrentPost and mCurrentPostLastFavStatus are shared by page
 * selection, bus events and the favorite star, which shows favorite counts and toggles favorites.
 * Toolbar actions delete, share, list favoriting users and download behind a storage permission;
 * tapping an image shows or hides both toolbars.
 */
package com.brateria.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.imagepipeline.request.ImageRequest;
import com.brateria.DasherApplication;
import com.brateria.data.PostManager;
import com.brateria.data.SubscriptionManager;
import com.brateria.data.UserManager;
import com.brateria.model.Channel;
import com.brateria.model.Post;
import com.brateria.model.Subscription;
import com.brateria.model.User;
import com.brateria.model.UserSelf;
import com.brateria.model.bus.ChannelPostsUpdate;
import com.brateria.model.bus.SubscriptionEvent;
import com.brateria.model.bus.UserSelfEvent;
import com.brateria.render.PostImageRender;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.ui.util.PostsUtils;
import com.brateria.util.CollectionUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.LogUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.ViewUtils;
import com.brateria.util.emoji.EmojiUtils;
import com.brateria.util.ga.GaEvent;
import com.brateria.widget.DasherActionBar;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import im.dasher.R;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Activity that shows a Post from a conversation.
 *
 */
public class
    FullScreenPostActivity
    extends ActivityCompat
    implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback
{
  private static final TaggedLog log = TaggedLog.of(FullScreenPostActivity.class);

  /**
   * Intent extra keys read by readExtras: the post serialized with Gson, an optional title that
   * replaces the channel name, and the channel UUID used to match bus events.
   */
  public static final String EXTRA_POST_JSON = "post";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_CHANNEL_UUID = "channel_uuid";

  /**
   * Saved-state keys; the favorite status is written only when non-null, so a missing key restores
   * as null, meaning nothing has been rendered yet.
   */
  private static final String STATE_KEY_CURRENT_POST = "currentPost";
  private static final String STATE_KEY_CURRENT_POST_LAST_FAV_STATUS = "currentPostLastFav";

  /**
   * When blank, onUserSelfEvent replaces the action bar title with the matching channel's name.
   */
  private String mForcedTitle;
  private Post mOriginalPost;
  /**
   * Backs the pager, so pager positions index straight into it; it starts as just the launching
   * post (or empty) and is replaced whole by each filter result.
   */
  private List<Post> mAllImagePosts;
  private String mChannelUuid;
  /**
   * Post in the selected page. Bus events swap in fresher copies with the same UUID, and the menu,
   * favorite, share, download and delete actions all read it.
   */
  private Post mCurrentPost;
  /**
   * One of the PostsUtils FAV_ constants, or null before anything is drawn. Fed back into
   * updateFavoritesVisualInfo to choose between a plain swap and an animation, and read by
   * doFavorite to choose between add and delete.
   */
  private Integer mCurrentPostLastFavStatus;

  private ViewGroup mFullScreenImageContainer;
  private DasherActionBar mActionBar;
  private Toolbar mActionBarToolbar;
  private ViewGroup mBottomToolbar;
  private View mBottomToolbarGradient;
  private View mTopToolbarGradient;
  private View mFavorite;
  private ImageView mFavoriteIcon;
  private TextView mFavoriteText;
  private View mLoadingIndicator;
  private ViewPager mPager;
  private FullScreenPostsAdapter mAdapter;

  private PostManager postManager = null;
  private SubscriptionManager subscriptionManager = null;
  private UserManager userManager = null;
  private UserSelf userSelf;

  /**
   * Taken from each filter result; once true, fetchPostsPages stops requesting pages.
   */
  private boolean mAllPostsLoaded = false;
  /**
   * Filled asynchronously by onSubscriptionEvent; doShowFaves does nothing while it is null.
   */
  private List<User> mChannelUsers;

  /**
   * Kept so a pending confirmation can be dismissed in onPause or before a new one is shown.
   */
  private Dialog postDeleteDialog;

  private RuntimePermissionHelper storagePermHelper;

  private ChannelPostsUpdateImagesFilterTask.PostsImagesFilterListener postsImagesFilterListener
      = new ChannelPostsUpdateImagesFilterTask.PostsImagesFilterListener() {
    @Override
    public void onResult(List<Post> imagePosts, boolean allPostsLoaded) {
      mAllPostsLoaded = allPostsLoaded;
      mAllImagePosts = imagePosts;
      log.d("ChannelPostsUpdateImagesFilterTask.PostsImagesFilterListener.onResult " + mAllImagePosts.size());

      // Linear search by UUID, where the index counts the posts before the match: for [A, B, C]
      // with C current, the index ends at 2.
      Post foundInAllImagesPost = null;
      int foundPostIndexInAllImage = 0;
      for (Post item : mAllImagePosts) {
        if (mCurrentPost.getUuid().equals(item.getUuid())) {
          foundInAllImagesPost = item;
          break;
        }
        ++foundPostIndexInAllImage;
      }
      if (foundInAllImagesPost == null) {
        foundPostIndexInAllImage = -1;
      }
      // If the current post is not among the image posts yet and more pages exist, another page is
      // requested. Its result returns through onChannelPostsUpdate and this listener, repeating
      // until the post is found or everything has loaded.
      if (foundInAllImagesPost == null && !allPostsLoaded) {
        fetchPostsPages(true);
      } else {
        // Replaces the pager contents and jumps to the current post without animation.
        mAdapter.setPosts(mAllImagePosts);
        mAdapter.notifyDataSetChanged();
        mPager.setCurrentItem(foundPostIndexInAllImage, false);
        if (allPostsLoaded) {
          mLoadingIndicator.setVisibility(View.GONE);
        } else {
          // When the current post sits at position 0 and more pages remain, the next page is
          // requested at once, just as onPageSelected does on reaching position 0; otherwise the
          // indicator is hidden.
          if (foundPostIndexInAllImage == 0) {
            fetchPostsPages(true);
          } else {
            mLoadingIndicator.setVisibility(View.GONE);
          }
        }
      }
    }
  };

  private View.OnLongClickListener mFavoriteStarOnLongClickListener =
      new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // Returning true consumes the long press so it is not also handled as a click.
          doShowFaves(v);
          return true;
        }
      };

  private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
      log.d("onPageSelected " + position);
      // Position indexes mAllImagePosts, the same list given to the adapter. Passing null as the
      // previous status draws the star without a transition.
      Post currentPost = mAllImagePosts.get(position);
      mCurrentPost = currentPost;
      mCurrentPostLastFavStatus = updateFavoritesVisualInfo(currentPost, null);
      invalidateOptionsMenu(); // the delete action depends on the current post
      // Reaching position 0 asks for another page with firstLoad false, so nothing is sent while
      // the loading indicator shows a request in flight.
      if (position == 0) {
        fetchPostsPages(false);
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  };


  /**
   * Carries no title extra, so the title comes from the channel name via onUserSelfEvent.
   */
  public static Intent imageFullscreenIntent(Context ctx, Post post) {
    Intent res = new Intent(ctx, FullScreenPostActivity.class);
    res.putExtra(FullScreenPostActivity.EXTRA_POST_JSON, GsonUtils.uniqueInstance().toJson(post, Post.class));
    res.putExtra(FullScreenPostActivity.EXTRA_CHANNEL_UUID, post.getChannelUuid());
    return res;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // If the base class's onCreate already finished the activity, the rest of setup is skipped.
    if (isFinishing()) {
      return;
    }

    setContentView(R.layout.activity_fullscreen_post);


    Intent launchingIntent = getIntent();
    DasherApplication dasherApplication = app();

    dasherApplication.deps().userSelfManager();
    this.postManager = dasherApplication.deps().postManager();
    this.subscriptionManager = dasherApplication.deps().subscriptionManager();
    this.userManager = dasherApplication.deps().userManager();
    this.userSelf = dasherApplication.loginResponse().getUserSelf();

    // Must run before seeding the list and building views: viewsInit hands mAllImagePosts to the
    // adapter and titleInit reads mForcedTitle.
    readExtras(launchingIntent);
    if (mOriginalPost != null) {
      mAllImagePosts = CollectionUtils.newArrayList(mOriginalPost);
    } else {
      mAllImagePosts = CollectionUtils.newArrayList();
    }

    setupActionBar(titleInit());

    viewsInit();

    // Wraps the runtime request for external-storage write; doDownload and
    // onRequestPermissionsResult consult it before downloading.
    storagePermHelper = new RuntimePermissionHelper(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        R.string.post_fullscreen_permission_save_denied_prompt,
        R.string.post_fullscreen_permission_save_help_prompt,
        findViewById(android.R.id.content));

    imageDownloadHelper = new ImageDownloadHelper(this);
  }

  /**
   * Empty when no title was passed, leaving the title to be filled in later by onUserSelfEvent.
   */
  private String titleInit() {
    return mForcedTitle == null ? "" : mForcedTitle;
  }

  private void viewsInit() {
    mFullScreenImageContainer = (ViewGroup) findViewById(R.id.fullscreen_post_image_layout);
    mActionBarToolbar = (Toolbar)findViewById(R.id.dasher_action_bar);
    mBottomToolbar = (ViewGroup)findViewById(R.id.bottom_toolbar);
    mBottomToolbarGradient = findViewById(R.id.bottom_toolbar_gradient);
    mTopToolbarGradient = findViewById(R.id.top_toolbar_gradient);
    mFavorite = findViewById(R.id.bottom_toolbar_favorite);
    mFavorite.setOnLongClickListener(mFavoriteStarOnLongClickListener);
    mFavoriteIcon = (ImageView)findViewById(R.id.bottom_toolbar_favorite_icon);
    mFavoriteText = (TextView)findViewById(R.id.bottom_toolbar_favorite_text);
    mLoadingIndicator = findViewById(R.id.loading_indicator);

    mPager = (ViewPager)findViewById(R.id.pager);
    // The adapter's click listener toggles the toolbars when an image is tapped.
    mAdapter = new FullScreenPostsAdapter(this, new ShowHideBarOnClickListener());
    mAdapter.setPosts(mAllImagePosts);
    mPager.setAdapter(mAdapter);
    mPager.addOnPageChangeListener(mOnPageChangeListener);
  }

  private void readExtras(Intent launchingIntent) {
    Bundle extras = launchingIntent.getExtras();
    if (extras != null) {
      mForcedTitle = extras.getString(EXTRA_TITLE);
      String postJSON = extras.getString(EXTRA_POST_JSON);
      // A blank or missing post JSON leaves mOriginalPost and mCurrentPost null, so the pager
      // starts empty.
      if (!StringUtils.isBlank(postJSON)) {
        mOriginalPost = GsonUtils.uniqueInstance().fromJson(postJSON, Post.class);
        mCurrentPost = mOriginalPost;
      }
      mChannelUuid = extras.getString(EXTRA_CHANNEL_UUID);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The delete menu is inflated only when the self user may delete the current post;
    // onPageSelected invalidates the menu so this check reruns for each page.
    if (mCurrentPost != null) {
      if (PostsUtils.canDelete(mCurrentPost, userSelf.getUuid())) {
        getMenuInflater().inflate(R.menu.fullscreen_post, menu);
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  private DasherActionBar setupActionBar(CharSequence title) {
    // The action bar wrapper is created once and reused; emoji codes in the title are turned into
    // spans first.
    if (mActionBar == null) {
      mActionBar = DasherActionBar.getDasherActionBar(this, true);
    }
    CharSequence processedTitle = EmojiUtils.ecsToSpans(title, this);
    mActionBar.setTitle(processedTitle);
    return mActionBar;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registered here and unregistered in onPause, so bus events are handled only while the
    // activity is in the foreground.
    DasherApplication.bus.register(this);
    // Deferred through the view's post queue. Each resume syncs the subscription and fetches with
    // firstLoad true, which bypasses the visible-indicator check in fetchPostsPages.
    mFullScreenImageContainer.post(new Runnable() {
      @Override
      public void run() {
        subscriptionManager.subscriptionSync(mChannelUuid);
        mLoadingIndicator.setVisibility(View.VISIBLE);
        fetchPostsPages(true);
      }
    });
  }

  @Override
  protected void onPause() {
    // Dismissed before pausing so the dialog does not outlive the paused activity.
    if (postDeleteDialog != null) {
      postDeleteDialog.dismiss();
    }
    DasherApplication.bus.unregister(this);
    super.onPause();

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean res = true;
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        // The Up button behaves exactly like Back.
        super.onBackPressed();
        break;
      case R.id.action_delete:
        deletePost();
        break;
      default:
        res = super.onOptionsItemSelected(item);
        break;
    }

    return res;
  }

  private void deletePost() {
    // Asks for confirmation first. The positive button checks again because state can change while
    // the dialog is open, then logs an analytics event named after the post template, requests the
    // deletion and finishes without waiting for the result.
    if (mCurrentPost != null && postManager != null) {
      if (postDeleteDialog != null) {
        postDeleteDialog.dismiss();
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
      builder.setMessage(R.string.delete_post_dialog_title);
      builder.setPositiveButton(R.string.delete_post_dialog_delete_button, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (mCurrentPost != null && postManager != null) {
            ga().sendEvent(GaEvent.ui.button_press.l("delete_" + mCurrentPost.getTemplate().getName()));
            postManager.postDelete(mCurrentPost.getUuid());
            finish();
          }
        }
      });
      builder.setNegativeButton(R.string.delete_post_dialog_cancel_button, null);
      postDeleteDialog = builder.create();
      postDeleteDialog.show();
    }
  }

  @Subscribe
  public void onUserSelfEvent(UserSelfEvent event) {
    // Only when no title was forced; the first subscription whose channel UUID matches supplies
    // the title.
    if (StringUtils.isBlank(mForcedTitle)) {
      List<Subscription> subscriptions = event.userSelf.getSubscriptions();
      for (Subscription sb : subscriptions) {
        Channel channel = sb.getChannel();
        if (mChannelUuid.equals(channel.getUuid())) {
          mActionBar.setTitle(channel.getName(this));
          break;
        }
      }
    }
  }
  @Subscribe
  public void onSubscriptionEvent(SubscriptionEvent event) {
    // For this channel only, resolves the member users and stores them for the favorites dialog;
    // lookup errors are only logged.
    Channel channel = event.subscription.getChannel();
    if (mChannelUuid.equals(channel.getUuid())) {
      userManager.getUsers(channel.getUserUuids())
          .subscribe(new Action1<List<User>>() {
            @Override
            public void call(List<User> users) {
              mChannelUsers = users;
            }
          }, LogUtils.logErrorAction(log.tag, "onSubscriptionEvent getUsers()"));
    }
  }
  @Subscribe
  public void onChannelPostsUpdate(ChannelPostsUpdate event) {
    if (mChannelUuid.equals(event.channelUuid)) {
      // Posts before the sequence start are prepended to the page's posts. The current post is
      // refreshed from the matching copy so the star reflects the latest favorites, and the
      // previous status is passed so a change can animate.
      List<Post> concatPosts = CollectionUtils.concat(event.beforeFirstInSeqPosts, event.postsResponse.getPosts());
      boolean foundCurrent = false;
      for (Post rp: concatPosts) {
        if (rp.getUuid().equals(mCurrentPost.getUuid())) {
          mCurrentPost = rp;
          foundCurrent = true;
          break;
        }
      }
      if (foundCurrent) {
        mCurrentPostLastFavStatus = updateFavoritesVisualInfo(mCurrentPost, mCurrentPostLastFavStatus);
      }

      // Filtering runs in the background, and event.isFirstFullscreenLoaded is handed through as
      // the all-posts-loaded flag.
      new ChannelPostsUpdateImagesFilterTask(event.isFirstFullscreenLoaded, postsImagesFilterListener)
          .execute(concatPosts);
    }
  }
  /*
   * Trigger the loading of the next page of Posts from the API
   */
  private void fetchPostsPages(boolean firstLoad) {
    // Example: indicator visible and firstLoad false gives no request; firstLoad true sends one
    // unless all posts have loaded. The page arrives as a bus event, so the subscriber here only
    // logs the outcome.
    boolean loadPosts = (mLoadingIndicator.getVisibility() != View.VISIBLE || firstLoad) && !mAllPostsLoaded;
    if (loadPosts) {
      mLoadingIndicator.setVisibility(View.VISIBLE);
      postManager.channelPostsPageFullscreen(mChannelUuid)
        .subscribe(LogUtils.logOkAction(log.tag, "channelPostsPage ok"),
            LogUtils.logErrorAction(log.tag, "channelPostsPage error"));
    }
  }

  /*
   * Return 0, 1 or 2 according to the favStatus, or lastFavStatus if the post can't be favorited
   */
  private Integer updateFavoritesVisualInfo(Post post, Integer lastFavStatus) {
    Integer favStatus;
    // Status comes from the favorites list: null or empty gives FAV_NO_ONE, [other] gives
    // FAV_SOMEONE_ELSE, and [self, other] gives FAV_AT_LEAST_MINE.
    if (PostsUtils.canFavorite(post)) {
      favStatus = PostsUtils.FAV_NO_ONE;
      List<String> favoritedBy = post.getFavorites();
      mFavorite.setVisibility(View.VISIBLE);

      boolean alreadyFavorited =
          (favoritedBy != null && !favoritedBy.isEmpty());
      if (alreadyFavorited) {
        int favCount = favoritedBy.size();
        boolean doIFavIt = favoritedBy.contains(userSelf.getUuid());
        favStatus = doIFavIt ? PostsUtils.FAV_AT_LEAST_MINE : PostsUtils.FAV_SOMEONE_ELSE;

        // The count fades in only when it is hidden or still animating and the previous status had
        // no favorites, so an unchanged count is not re-faded.
        if ((mFavoriteText.getVisibility() != View.VISIBLE || mFavoriteText.getAnimation() != null)
            && (lastFavStatus == null || lastFavStatus == PostsUtils.FAV_NO_ONE)) {
          ViewUtils.showWithFade(mFavoriteText, this);
        }
        mFavoriteText.setText(getResources().getQuantityString(R.plurals.post_fullscreen__favorites, favCount, StringUtils.formatInteger(favCount)));
        // With no previous status the icon is set directly. A change to one that includes the self
        // user crossfades, other changes swap at once, and an unchanged status leaves the icon
        // alone.
        if (lastFavStatus == null) {
          int drawableStatus = doIFavIt ? R.drawable.ic_favorite : R.drawable.ic_favorite_fullscreen;
          mFavoriteIcon.setBackgroundResource(drawableStatus);
        } else if (!lastFavStatus.equals(favStatus)){
          if (favStatus == PostsUtils.FAV_AT_LEAST_MINE) {
            setTransitionAndStart(this, lastFavStatus, favStatus,mFavoriteIcon);
          } else {
            mFavoriteIcon.setBackgroundResource(favStatusToDrawableId(favStatus));
          }
        }
      } else {
        // The count fades out only if it is showing and the previous status was not already
        // FAV_NO_ONE.
        if (mFavoriteText.getVisibility() == View.VISIBLE
          && (lastFavStatus == null || lastFavStatus != PostsUtils.FAV_NO_ONE)){
          ViewUtils.hideWithFade(mFavoriteText, this);
        }
        if (lastFavStatus == null) {
          mFavoriteIcon.setBackgroundResource(R.drawable.ic_favorite_outline_fullscreen);
        } else {
          mFavoriteIcon.setBackgroundResource(favStatusToDrawableId(favStatus));
        }

      }
    } else {
      // Not all messages can be favorited
      mFavorite.setVisibility(View.GONE);
      mFavoriteText.setVisibility(View.GONE);
      // Posts that cannot be favorited keep the previous status, so later comparisons still see
      // the last value that was drawn.
      favStatus = lastFavStatus;
    }
    return favStatus;
  }

  /*
   * Triggers when a user clicks on the favorite star
   */
  public void doFavorite(View v) {
    // Toggles from the last rendered status rather than the post's favorites; a null status always
    // means add.
    if (mCurrentPostLastFavStatus != null && mCurrentPostLastFavStatus.equals(PostsUtils.FAV_AT_LEAST_MINE)) {
      postManager.postDeleteFavorite(mChannelUuid, mCurrentPost.getUuid());
    } else {
      postManager.postAddFavorite(mChannelUuid, mCurrentPost.getUuid());
    }
  }

  /**
   * Crossfades in 200 ms from the old status icon to the new one.
   */
  private void setTransitionAndStart(Context ctx, int oldStatus, int newStatus, ImageView imView) {
    final int oldStatusDrawId = favStatusToDrawableId(oldStatus);
    final int newStatusDrawId = favStatusToDrawableId(newStatus);

    TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
        ctx.getResources().getDrawable(oldStatusDrawId), ctx.getResources().getDrawable(newStatusDrawId)});

    ViewUtils.setBackgroundDrawable(imView, transitionDrawable);
    transitionDrawable.startTransition(200);
  }

  private int favStatusToDrawableId(int favStatus) {
    // Unknown status values fall back to the outline icon.
    int res = R.drawable.ic_favorite_outline_fullscreen;
    switch (favStatus) {
      case PostsUtils.FAV_NO_ONE :
        res = R.drawable.ic_favorite_outline_fullscreen;
        break;
      case PostsUtils.FAV_SOMEONE_ELSE :
        res = R.drawable.ic_favorite_fullscreen;
        break;
      case PostsUtils.FAV_AT_LEAST_MINE :
        res = R.drawable.ic_favorite;
        break;
      default: break;
    }
    return res;
  }
  /*
   * Triggers when a user long clicks on the favorite star
   */
  public void doShowFaves(View v) {
    if (mCurrentPost != null) {
      List<String> faves = mCurrentPost.getFavorites();
      // Needs channel users loaded and at least one favorite. Channel users are filtered by the
      // favorites list, and the self user is appended when its UUID is among them.
      if (mChannelUsers != null && faves != null && faves.size() > 0) {
        List<User> favesUsers = CollectionUtils.filter(mChannelUsers, new PostsUtils.FavesUsersFilter(faves));
        if (faves.contains(userSelf.getUuid())) {
          favesUsers.add(userSelf.toUser());
        }

        SelectUserDialogFragment dialog = new SelectUserDialogFragment();
        dialog.setTitle(getString(R.string.post_favorite_users_dialog_title));
        dialog.setDismissAfterSelect(false);
        // The dialog receives its own ArrayList copy of the filtered users.
        dialog.setUsers(new ArrayList<>(favesUsers));
        dialog.show(getSupportFragmentManager(), "PostFavoritedByFragment");
      }
    }
  }
  /*
   * Image share
   */
  public void doShare(View v) {
    if (mCurrentPost != null) {
      PostsUtils.doShare(this, ga(), mCurrentPost);
    }
  }

  private ImageDownloadHelper imageDownloadHelper;
  /*
   * Triggers when a user clicks on the download icon
   */
  public void doDownload(View v) {
    // Needs a current post with a UUID. When the permission check fails, nothing is downloaded
    // until onRequestPermissionsResult calls this again after the helper reports success.
    if (mCurrentPost == null || StringUtils.isEmpty(mCurrentPost.getUuid())) {
      return;
    }
    if (storagePermHelper.checkPermission()) {
      imageDownloadHelper.doImageDownload(mCurrentPost);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    if (storagePermHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      doDownload(null);
    }
  }

  /*
   * Tells whether the Post has at least one image request.
   *
   * Depends on method messageImageCheckAndGetSrc
   */
  public static boolean isImagePostAndHasImageSrc(Post post) {
    // True only when PostImageRender yields at least one image request; the background filter uses
    // this to decide which posts the pager shows.
    ImageRequest[] postImageRequests = messageImageCheckAndGetSrc(post);
    return postImageRequests != null && postImageRequests.length > 0;
  }

  public static ImageRequest[] messageImageCheckAndGetSrc(Post post) {
    return PostImageRender.imageRequests(post);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // save currentPost as gson, then save to outState
    outState.putString(STATE_KEY_CURRENT_POST, GsonUtils.uniqueInstance().toJson(mCurrentPost, Post.class));
    if (mCurrentPostLastFavStatus != null) {
      outState.putInt(STATE_KEY_CURRENT_POST_LAST_FAV_STATUS, mCurrentPostLastFavStatus);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    String currentPostSerialized = savedInstanceState.getString(STATE_KEY_CURRENT_POST);
    if (!StringUtils.isBlank(currentPostSerialized)) {
      mCurrentPost = GsonUtils.uniqueInstance().fromJson(currentPostSerialized, Post.class);
    }
    // Restored only when present, so an absent key leaves the status null and the next render
    // draws the star without animating.
    if (savedInstanceState.containsKey(STATE_KEY_CURRENT_POST_LAST_FAV_STATUS)) {
      mCurrentPostLastFavStatus = savedInstanceState.getInt(STATE_KEY_CURRENT_POST_LAST_FAV_STATUS);
    }
  }

  /*
   * Keep only the posts that are not deleted and have image sources.
   */
  private static class ChannelPostsUpdateImagesFilterTask extends AsyncTask<List<Post>, Void, List<Post>> {
    interface PostsImagesFilterListener {
      void onResult(List<Post> imagePosts, boolean allPostsLoaded);
    }

    private WeakReference<PostsImagesFilterListener> listenerRef;
    /**
     * Passed through unchanged to the listener alongside the filtered posts.
     */
    private boolean allPostsLoaded;

    public ChannelPostsUpdateImagesFilterTask(boolean allPostsLoaded, PostsImagesFilterListener listener) {
      this.allPostsLoaded = allPostsLoaded;
      this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected List<Post> doInBackground(List<Post>... params) {
      // Keeps posts that have image sources and no deletion time, preserving the input order.
      return CollectionUtils.filter(params[0], new Func1<Post, Boolean>() {
        @Override
        public Boolean call(Post post) {
          return FullScreenPostActivity.isImagePostAndHasImageSrc(post) && post.getDeletedAt() == null;
        }
      });
    }

    @Override
    protected void onPostExecute(List<Post> imagePosts) {
      super.onPostExecute(imagePosts);
      if (listenerRef.get() != null) {
        listenerRef.get().onResult(imagePosts, allPostsLoaded);
      }
    }
  }

  private class ShowHideBarOnClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // The support action bar's visibility decides the direction: gradients fade, and the
      // toolbars slide off or back from the top and bottom edges.
      boolean isShowing = mActionBar.getOriginalActionBar().isShowing();
      if (isShowing) {
        ViewUtils.hideWithFade(mTopToolbarGradient, FullScreenPostActivity.this);
        ViewUtils.hideWithTranslateToTop(mActionBarToolbar, FullScreenPostActivity.this);
        ViewUtils.hideWithFade(mBottomToolbarGradient, FullScreenPostActivity.this);
        ViewUtils.hideWithTranslateToBottom(mBottomToolbar, FullScreenPostActivity.this);
      } else {
        ViewUtils.showWithFade(mTopToolbarGradient, FullScreenPostActivity.this);
        ViewUtils.showWithTranslateFromTop(mActionBarToolbar, FullScreenPostActivity.this);
        ViewUtils.showWithFade(mBottomToolbarGradient, FullScreenPostActivity.this);
        ViewUtils.showWithTranslateFromBottom(mBottomToolbar, FullScreenPostActivity.this);
      }
    }
  }
}
