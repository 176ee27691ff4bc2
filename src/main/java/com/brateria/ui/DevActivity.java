/*
 * Builds a developer test screen that exercises app features by hand: a notification preview, a
 * list of location providers, typing-indicator strings, a WebView that sizes itself to its content
 * through a JavaScript bridge, two mock chat post rows with tap-driven visibility toggles, and a
 * two-video intro sequence joined by a white flash. onCreate wires all of these up once. The
 * options menu then triggers crash reporting tests, update dialogs, a dump of location preferences
 * to external storage, a socket reconnect, a contact upload and other actions. A socket connection
 * is bound in onStart and released in onStop, and onPause dismisses any open crash dialog.
 */
package com.brateria.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.IdRes;
import android.support.annotation.RawRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.brateria.model.SystemMessage;
import com.brateria.model.SystemMessageButton;
import com.brateria.model.User;
import com.brateria.model.flow.impl.AvatarImageImpl;
import com.brateria.render.PostRender;
import com.brateria.socketio.SocketIoClient;
import com.brateria.socketio.SocketIoConnection;
import com.brateria.socketio.SocketIoService;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.ui.util.AvatarUtils;
import com.brateria.util.Iso8601Utils;
import com.brateria.util.LogUtils;
import com.brateria.util.ReportingUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.img.ImageProxyUtils;
import com.brateria.view.AvatarImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import im.dasher.R;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * The lint suppression covers the setJavaScriptEnabled call in onCreate. The class also receives
 * exit clicks from the system-message dialog that showUpdInfoDialog opens.
 */
@SuppressLint("SetJavaScriptEnabled")
public class DevActivity extends ActivityCompat implements SystemMessageDialogFragment.OnExitClickedListener {

	private static final TaggedLog	log;
	static {
		log = TaggedLog.of(DevActivity.class);
	}

	/**
	 * Both notify in showN10nTest and cancel use this id. Unchecking the box therefore removes
	 * exactly the notification that checking it posted, and posting again replaces the earlier
	 * one.
	 */
	private static final int N10N_ID0 = 683727430;

	private ViewGroup				main_layout				= null;
	private NotificationManager		n10nManager				= null;
	private CheckBox				n10ntest_checkbox		= null;
	/**
	 * Set by SocketIoService.bind in onStart and handed back to unbind in onStop. It stays null
	 * until the first onStart.
	 */
	private SocketIoConnection		socketIoConn			= null;
	private ViewGroup				webviewTest_layout		= null;
	private WebView					webviewTest				= null;
	private TextView				webviewTest_size		= null;
	/**
	 * Holds the crash confirmation dialog only while it may be on screen. onPause dismisses it and
	 * clears the field.
	 */
	private Dialog					crashDialog				= null;
	/**
	 * Its visibility doubles as a once-only flag for startSparkleTest: the test starts only while
	 * the layout is GONE.
	 */
	private RelativeLayout			sparkleTest_layout		= null;

	private Object					last					= null;	// prevent
																// GC

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops setup when the base class has already finished the activity, so no views or
		// listeners are built for an activity that is going away.
		if (isFinishing()) return;
		setContentView(R.layout.dev_activity);
		main_layout = (ViewGroup) findViewById(R.id.main_layout);

		// n10n

		n10ntest_checkbox = (CheckBox) findViewById(R.id.n10ntest_checkbox);
		// Checking the box posts the test notification and unchecking cancels it. Both go through
		// showN10nTest.
		n10ntest_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showN10nTest(isChecked);
			}
		});
		n10nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// location

		ViewGroup locTestLayout = (ViewGroup) findViewById(R.id.locTest_layout);
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Adds one TextView per provider with its name and enabled flag, for example "Prov: gps
		// true".
		for (String prov : locationManager.getAllProviders()) {
			locationManager.getProvider(prov);
			TextView tv = new TextView(this);
			tv.setText("Prov: " + prov + " " + locationManager.isProviderEnabled(prov));
			locTestLayout.addView(tv);
		}

		// typing

		//@formatter:off
		testTyping(R.id.test_typing_1, 
				"John");
		// Together with the call above, these four calls pass one to four names. Each plural
		// quantity and both series separators (between items and before the last item) therefore
		// get rendered.
		testTyping(R.id.test_typing_2, 
				"John", "Paul");
		testTyping(R.id.test_typing_3, 
				"John", "Paul", "George");
		testTyping(R.id.test_typing_4, 
				"John", "Paul", "George", "Ringo");
		//@formatter:on

		// webview

		enableWebViewDebug();
		webviewTest_layout = (ViewGroup) findViewById(R.id.webviewTest_layout);
		webviewTest_size = (TextView) findViewById(R.id.webviewTest_size);
		// This anonymous subclass echoes every size change into webviewTest_size, so height
		// changes driven by JavaScript show up on screen.
		webviewTest = new WebView(this) {
			@Override
			protected void onSizeChanged(int w, int h, int ow, int oh) {
				super.onSizeChanged(w, h, ow, oh);
				webviewTest_size.setText("w=" + w + ", h=" + h);
			}
		};
		webviewTest.setVerticalScrollBarEnabled(false);
		webviewTest.getSettings().setJavaScriptEnabled(true);
		// The bridge name must match the object the page-finished script calls. Its onMeasure is
		// what resizes this view.
		webviewTest.addJavascriptInterface(new WebViewJsResize(webviewTest), "nebAndroid_resize");
		webviewTest.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				log.d("onPageFinished");
				// After each load, injected script finds the element with id nebAndroid_wrap and
				// reports its scroll width and height to the bridge. If the element is absent it
				// reports -1 for both. Any script error goes to the console instead of escaping.
				view.loadUrl("javascript:"
						+ "try{var d=document.getElementById('nebAndroid_wrap');"
						+ "nebAndroid_resize.onMeasure((d ? d.scrollWidth : -1), (d ? d.scrollHeight : -1));"
						+ "}catch(e){console.error(e);}");
			}
		});
		// Height starts at 0. The real height is set only when WebViewJsResize.onMeasure reports
		// the content size.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
		webviewTest.setLayoutParams(lp);
		// Index 1 makes the WebView the layout's second child. loadShort and loadLong reinsert it
		// at the same index, so the surrounding controls keep their places.
		webviewTest_layout.addView(webviewTest, 1);

		// sparkles

		sparkleTest_layout = (RelativeLayout) findViewById(R.id.sparkleTest_layout);

		// post

		ViewGroup testLayout = (ViewGroup) findViewById(R.id.layout_test0);

		// Inflating with a null parent drops the root's layout attributes, so layout params are
		// set explicitly on the next line.
		final View postView1 = getLayoutInflater().inflate(R.layout.chat_item_post, null);
		postView1.setLayoutParams(new MarginLayoutParams(
				MarginLayoutParams.MATCH_PARENT,
				MarginLayoutParams.WRAP_CONTENT));
		final TextView userName1 = (TextView) postView1.findViewById(R.id.chatpost_textView_userName);
		userName1.setText("User Name super super way way very extra mega crazy insane super mega really way way way long");
		final TextView timestamp1 = (TextView) postView1.findViewById(R.id.chatpost_textView_timestamp);
		timestamp1.setText("12:09pm");
		final ViewGroup favorites1 = (ViewGroup) postView1.findViewById(R.id.chatpost_layout_favorites);
		favorites1.setBackgroundColor(Color.parseColor("#eecc66"));
		final AvatarImageView avatar1 = (AvatarImageView) postView1.findViewById(R.id.chatpost_imageView_avatar);
		// Gives the avatar a red background with two-letter initials, so it renders without
		// loading an image.
		AvatarUtils.applyAvatar(avatar1, new AvatarImageImpl(Color.RED, "AB"));
		final View favoriteButton1 = postView1.findViewById(R.id.chatpost_button_favorite);
		favoriteButton1.setBackgroundColor(Color.parseColor("#eecc66"));
		final View optionsBar1 = postView1.findViewById(R.id.chatpost_layout_optionsBar);
		final View optionsInner1 = postView1.findViewById(R.id.chatpost_layout_options);
		optionsInner1.setBackgroundColor(Color.parseColor("#6666ee"));

		final ViewGroup body1 = (ViewGroup) postView1.findViewById(R.id.chatpost_layout_body);
		final TextView text1 = PostRender.createSimpleTextView(
				"Message super super way way very extra mega crazy insane super mega really way way way long.",
				this, null, ContextCompat.getColor(this, R.color.chat_primary), false);
		text1.setBackgroundColor(0xffff00ff);
		text1.setLayoutParams(new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT,
				MarginLayoutParams.WRAP_CONTENT));
		// Tapping the avatar hides or shows the name and timestamp together, to check how the
		// header lays out without them.
		avatar1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				userName1.setVisibility(userName1.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
				timestamp1.setVisibility(timestamp1.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
			}
		});
		text1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Packs two visibilities into a state from 0 to 3. Bit 0 is set when the favorites
				// row is hidden; bit 1 is set when the favorite button is hidden. The state then
				// advances by one, modulo 4. Example: both visible gives 0, which advances to 1,
				// hiding the favorites row while the button stays visible and the options bar
				// stays gone. State 3 wraps to 0. The options bar is shown exactly in states 2 and
				// 3, whenever the button is hidden.
				int state = (favorites1.getVisibility() == View.VISIBLE ? 0 : 1)
						+ (favoriteButton1.getVisibility() == View.VISIBLE ? 0 : 2);
				state = (state + 1) % 4;
				favorites1.setVisibility(state % 2 == 0 ? View.VISIBLE : View.GONE);
				favoriteButton1.setVisibility(state < 2 ? View.VISIBLE : View.GONE);
				optionsBar1.setVisibility(state < 2 ? View.GONE : View.VISIBLE);
			}
		});
		// Tapping the favorite button hides or shows the avatar, to check how the body reflows
		// without it.
		favoriteButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				avatar1.setVisibility(avatar1.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
			}
		});
		body1.addView(text1);
		testLayout.addView(postView1);

		// Hides the download, play/pause, navigation and call sections so that only the text body
		// and header are tested.
		postView1.findViewById(R.id.chat_download_layout).setVisibility(View.GONE);
		postView1.findViewById(R.id.chat_playPause_layout).setVisibility(View.GONE);
		postView1.findViewById(R.id.chat_nav_layout).setVisibility(View.GONE);
		postView1.findViewById(R.id.chat_call_layout).setVisibility(View.GONE);

		// short post
		//
		// copy paste. whatever

		final View postView2 = getLayoutInflater().inflate(R.layout.chat_item_post, null);
		// Repeats the first post's construction with a one-line message, so short and long bodies
		// can be compared side by side with the same toggles.
		postView2.setLayoutParams(new MarginLayoutParams(
				MarginLayoutParams.MATCH_PARENT,
				MarginLayoutParams.WRAP_CONTENT));
		final TextView userName2 = (TextView) postView2.findViewById(R.id.chatpost_textView_userName);
		userName2.setText("User Name super super way way very extra mega crazy insane super mega really way way way long");
		final TextView timestamp2 = (TextView) postView2.findViewById(R.id.chatpost_textView_timestamp);
		timestamp2.setText("12:09pm");
		final ViewGroup favorites2 = (ViewGroup) postView2.findViewById(R.id.chatpost_layout_favorites);
		favorites2.setBackgroundColor(Color.parseColor("#eecc66"));
		final AvatarImageView avatar2 = (AvatarImageView) postView2.findViewById(R.id.chatpost_imageView_avatar);
		AvatarUtils.applyAvatar(avatar2, new AvatarImageImpl(Color.RED, "AB"));
		final View favoriteButton2 = postView2.findViewById(R.id.chatpost_button_favorite);
		favoriteButton2.setBackgroundColor(Color.parseColor("#eecc66"));
		final View optionsBar2 = postView2.findViewById(R.id.chatpost_layout_optionsBar);
		final View optionsInner2 = postView2.findViewById(R.id.chatpost_layout_options);
		optionsInner2.setBackgroundColor(Color.parseColor("#6666ee"));

		final ViewGroup body2 = (ViewGroup) postView2.findViewById(R.id.chatpost_layout_body);
		final TextView text2 = PostRender.createSimpleTextView(
				"This is some short.",
				this, null, ContextCompat.getColor(this, R.color.chat_primary), false);
		text2.setBackgroundColor(0xffff00ff);
		text2.setLayoutParams(new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT,
				MarginLayoutParams.WRAP_CONTENT));
		avatar2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				userName2.setVisibility(userName2.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
				timestamp2.setVisibility(timestamp2.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
			}
		});
		text2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same four-state cycle as the first post, applied to this row's views.
				int state = (favorites2.getVisibility() == View.VISIBLE ? 0 : 1)
						+ (favoriteButton2.getVisibility() == View.VISIBLE ? 0 : 2);
				state = (state + 1) % 4;
				favorites2.setVisibility(state % 2 == 0 ? View.VISIBLE : View.GONE);
				favoriteButton2.setVisibility(state < 2 ? View.VISIBLE : View.GONE);
				optionsBar2.setVisibility(state < 2 ? View.GONE : View.VISIBLE);
			}
		});
		favoriteButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				avatar2.setVisibility(avatar2.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
			}
		});
		body2.addView(text2);
		testLayout.addView(postView2);

		postView2.findViewById(R.id.chat_download_layout).setVisibility(View.GONE);
		postView2.findViewById(R.id.chat_playPause_layout).setVisibility(View.GONE);
		postView2.findViewById(R.id.chat_nav_layout).setVisibility(View.GONE);
		postView2.findViewById(R.id.chat_call_layout).setVisibility(View.GONE);

		// intro layout

		onCreateIntroLayout();
	}

	@Override
	protected void onPause() {
		// Dismissing before super.onPause keeps the dialog from outliving the activity's window.
		// Clearing the field avoids dismissing it a second time.
		if (crashDialog != null) {
			crashDialog.dismiss();
			crashDialog = null;
		}
		super.onPause();
	}

	private void testTyping(final @IdRes int viewId, final String... names) {
		// With no names the method returns early and the view keeps the text it had from the
		// layout.
		if (names.length < 1) return;
		Resources res = getResources();
		String sep = res.getString(R.string.series_separator);
		String sepLast = res.getString(R.string.series_separator_last);
		// The joined names fill the placeholder of the plural string, while names.length alone
		// picks the plural form. With four names the count is 4 and the joined string holds all
		// four names.
		String seriesName = StringUtils.joinForDisplay(Arrays.asList(names), sep, sepLast);
		String typingString = res.getQuantityString(R.plurals.chat__typing, names.length,
				seriesName);
		((TextView) findViewById(viewId)).setText(typingString);
	}

	private void startSparkleTest() {
		// Only the first call has an effect. Once the layout is VISIBLE, later calls neither
		// rebuild the animation nor toast again.
		if (sparkleTest_layout.getVisibility() == View.GONE) {
			sparkleTest_layout.setVisibility(View.VISIBLE);
			new ViewAnimationTest(sparkleTest_layout).prepareSparkleTest();
			Toast.makeText(this, "Sparkles active (tap screen to test)", Toast.LENGTH_SHORT).show();
		}
	}

	// webview

	public void loadShort(View v) {
		// Detaching the view, loading, and reattaching at index 1 makes the page relayout from
		// scratch. The div id matches what the page-finished script measures; this page holds two
		// lines of text.
		webviewTest_layout.removeView(webviewTest);
		webviewTest.loadData(
				"<html>"
						+ "<head><script></script></head>"
						+ "<body style='margin:0;padding:0'>"
						+ "<div id='nebAndroid_wrap'>a<br>b"
						+ "</div></body></html>",
				"text/html", "UTF-8");
		webviewTest_layout.addView(webviewTest, 1);
	}

	/**
	 * Same reload steps as loadShort, but the wrapper holds seven lines, so the reported height
	 * and the resulting view height are larger.
	 */
	public void loadLong(View v) {
		webviewTest_layout.removeView(webviewTest);
		webviewTest.loadData(
				"<html>"
						+ "<body style='margin:0;padding:0'>"
						+ "<div id='nebAndroid_wrap'>a<br>b<br>c<br>d<br>e<br>f<br>g"
						+ "</div></body></html>",
				"text/html", "UTF-8");
		webviewTest_layout.addView(webviewTest, 1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binding here and unbinding in onStop keeps the connection tied to the started state.
		// Each bind is paired with exactly one unbind.
		socketIoConn = SocketIoService.bind(this);
	}

	@Override
	protected void onStop() {
		SocketIoService.unbind(socketIoConn, this);
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dev, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true. Ids that are not handled fall through to the superclass.
		switch (item.getItemId()) {

			case R.id.devMode_checkForUpdate:
				ReportingUtils.checkForUpdates(this);
				return true;

			// error reporting cases

			case R.id.devMode_crash: {
				// general crash test
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Crash this app?");
				builder.setMessage("Trigger a crash of this app to test the crash reporting?");
				builder.setPositiveButton("Crash", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The exception is thrown on the main thread from a click handler and is
						// not caught there, so the app crashes and the crash reporter can be
						// tested.
						throw new DeliberateCrash();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				// Kept in the field so that onPause can dismiss the dialog if the activity leaves
				// the screen while it is open.
				crashDialog = builder.create();
				crashDialog.show();
				return true;
			}
			case R.id.devMode_nonCrashError: {
				// non-crash error test (like if trying to parse malformed json)
				ReportingUtils.reportNonCrashError(log.tag, "nonCrashError", new DeliberateCrash());
				return true;
			}

			case R.id.devMode_dumpLocationLogs:
				dumpLocationLog();
				return true;

			case R.id.devMode_showInfoDialog:
				// The arguments are (update button, info button, noncritical). These five items
				// cover: info only; update only; update plus info; and the mandatory variants that
				// show Exit instead of Cancel.
				showUpdInfoDialog(false, false, true);
				return true;
			case R.id.devMode_showUpdDialog:
				showUpdInfoDialog(true, false, true);
				return true;
			case R.id.devMode_showUpdInfoDialog:
				showUpdInfoDialog(true, true, true);
				return true;
			case R.id.devMode_showMandatoryDialog:
				showUpdInfoDialog(true, false, false);
				return true;
			case R.id.devMode_showMandatoryInfoDialog:
				showUpdInfoDialog(true, true, false);
				return true;

			case R.id.devMode_introLayout: {
				View introLayout = findViewById(R.id.dev_layout_intro);
				// The intro layout and the scroll view are toggled in opposite directions, so
				// exactly one of them is visible.
				introLayout.setVisibility(introLayout.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
				findViewById(R.id.scrollView1).setVisibility(
						introLayout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
				// Starting video2 begins the intro chain set up in onCreateIntroLayout.
				if (introLayout.getVisibility() == View.VISIBLE) {
					((VideoView) findViewById(R.id.dev_video2)).start();
				}
				return true;
			}

			case R.id.devMode_reconnectSocket: {
				// getClient can return null. In that case the item does nothing but still counts
				// as handled.
				SocketIoClient client = socketIoConn.getClient();
				if (client != null) {
					client.reconnect();
				}
				return true;
			}

			case R.id.devMode_sparkleTest:
				startSparkleTest();
				return true;
			case R.id.devMode_uploadContacts: {
				// The upload outcome is only logged, through the ok and error actions. Nothing is
				// shown in the UI.
				app().deps().contactManager().upload()
						.subscribe(LogUtils.logOkAction(log.tag, "contacts upload ok"),
								LogUtils.logErrorAction(log.tag, "contacts upload error"));
				return true;
			}

			case R.id.devMode_emptyListDevMode: {
				Intent intent = new Intent(this, ChannelListActivity.class);
				// Opens the channel list with its empty-list dev mode flag set to true.
				intent.putExtra(ChannelListActivity.EXTRA_EMPTY_LIST_DEV_MODE, true);
				startActivity(intent);
				return true;
			}

		}
		return super.onOptionsItemSelected(item);
	}

	//@formatter:off
	private static class DeliberateCrash extends RuntimeException {
		/**
		 * A dedicated exception type makes deliberate test crashes easy to tell apart from real
		 * ones in reports. The same type is used for both the crash and the non-crash tests.
		 */
		private static final long serialVersionUID = 1L;
		DeliberateCrash() {
			super("crash deliberately to test exception reporting");
		}
	}
	//@formatter:on

	// intro

	private void onCreateIntroLayout() {
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		final VideoView video2 = (VideoView) findViewById(R.id.dev_video2);
		final VideoView video3 = (VideoView) findViewById(R.id.dev_video3);
		// A white overlay that starts fully transparent and zero-sized. It is added to video3's
		// parent and only sized to video3 once video2 starts rendering.
		final View flash = new View(this);
		flash.setBackgroundColor(Color.WHITE);
		ViewCompat.setAlpha(flash, 0f);
		flash.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
		((ViewGroup) video3.getParent()).addView(flash);

		// Chain: when video2 renders its first frame, the flash is sized to video3. It then fades
		// to opaque over 250 ms after a 3230 ms delay, so it is fully white 3480 ms after that
		// first frame. When the fade ends, video3 starts.
		video2.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mp) {
				mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
							ViewGroup.LayoutParams params = flash.getLayoutParams();
							params.width = video3.getWidth();
							params.height = video3.getHeight();
							flash.requestLayout();
							ViewCompat.animate(flash)
									.alpha(1f).setStartDelay(3230).setDuration(250)
									.setListener(new ViewPropertyAnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd(View view) {
											video3.start();
										}
									}).start();
							return true;
						}
						return false;
					}
				});
			}
		});

		// One shared error flag. After any error on video3, its completion handler stops
		// restarting playback.
		final DevActivity.MediaPlayerErrorListener errorListener = new DevActivity.MediaPlayerErrorListener();

		video3.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mp) {
				// Installed on the VideoView once video3 is prepared, so the looping completion
				// handler below can read the flag.
				video3.setOnErrorListener(errorListener);
				// loop until an error occurs
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Loops video3 by seeking to 0 and restarting on each completion. The loop
						// ends only after the error listener has set crashed.
						if (!errorListener.crashed) {
							mp.seekTo(0);
							mp.start();
						}
					}
				});
				mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						// On video3's first rendered frame, video2 is hidden behind it and the
						// flash fades back out over 250 ms. The listener is cleared so video3 is
						// not started a second time.
						if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
							video2.setVisibility(View.INVISIBLE);
							ViewCompat.animate(flash)
									.alpha(0f).setStartDelay(0).setDuration(250)
									.setListener(null)
									.start();
							return true;
						}
						return false;
					}
				});
			}
		});

		// Setting the paths here lets both videos prepare ahead of time. video2 is started from
		// the menu and video3 from the flash animation.
		setVideoRaw(video2, R.raw.intro2);
		setVideoRaw(video3, R.raw.intro3);
	}

	private void setVideoRaw(VideoView videoView, @RawRes int resId) {
		// Builds an android.resource URI from the package name and the numeric raw resource id.
		videoView.setVideoPath("android.resource://" + getPackageName() + "/" + resId);
	}

	// n10n

	private void showN10nTest(boolean on) {
		// Unchecking only cancels; no user lookup or building happens in that case.
		if (!on) {
			n10nManager.cancel(N10N_ID0);
		} else {
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			final Resources res = getResources();
			// The user lookup is flatMapped into an Observable that emits one value and completes.
			// The notification is built and posted in the subscriber for each value emitted.
			Observable<Bitmap> bitmapOb = app().deps().userManager()
					.getUser("U4rjg8tQQWyGvbZjc90KEA")
					.flatMap(new Func1<User, Observable<Bitmap>>() {
						@Override
						public Observable<Bitmap> call(final User user) {
							return Observable.create(new Observable.OnSubscribe<Bitmap>() {
								@Override
								public void call(Subscriber<? super Bitmap> subscriber) {
									ImageProxyUtils.getSrcForResizeIfProxy(
											user.getImageUrl(), DevActivity.this, 64, 64);
									subscriber.onNext(null);
									subscriber.onCompleted();
								}
							});
						}
					});
			last = bitmapOb;
			bitmapOb.subscribe(new Action1<Bitmap>() {
				@Override
				public void call(Bitmap bitmap) {
					// The large icon is set only when a bitmap arrives. Otherwise the notification
					// is posted without one.
					if (bitmap != null) {
						builder.setLargeIcon(bitmap);
					}
					builder.setContentTitle("Nora, Morgan, Jake & Alex");
					final String lastChatPost = "Let me know when you're free!";
					builder.setContentText(lastChatPost);
					builder.setNumber(3);
					builder.setShowWhen(true);
					// fakeDate turns a fixed ISO 8601 string into the shown time, falling back to
					// the current time if parsing fails.
					builder.setWhen(fakeDate("2015-01-29T19:42:55.189Z").getTime());
					builder.setColor(res.getColor(R.color.dashertheme_logo_single));
					// DEFAULT_ALL asks for default sound, vibration and lights. The BigTextStyle
					// supplies the title and text shown when the notification is expanded.
					builder.setDefaults(Notification.DEFAULT_ALL);
					builder.setPriority(Notification.PRIORITY_DEFAULT);
					builder.setCategory(Notification.CATEGORY_MESSAGE);
					builder.setSmallIcon(R.drawable.ic_notification);
					final String chatTitle = "Nora Ellison";
					builder.setTicker(chatTitle + ": " + lastChatPost);
					builder.setStyle(new NotificationCompat.BigTextStyle()
							.setBigContentTitle("Nora, Morgan, Jake & Alex")
							.bigText("Let me know when you're free!"));
					n10nManager.notify(N10N_ID0, builder.build());
				}
			});

		}
	}

	/**
	 * A parse failure falls back to the current time, so callers always get a non-null Date.
	 */
	private Date fakeDate(String timeSet) {
		Date date;
		try {
			date = Iso8601Utils.parse(timeSet);
		} catch (ParseException e) {
			date = new Date();
		}
		return date;
	}

	// logging

	public void dumpLocationLog() {
		try {
			log.d("Writing log...");
			// Reads every entry stored in the LOCATION preferences file and writes it to a text
			// file under external storage.
			SharedPreferences prefs = getSharedPreferences("LOCATION", MODE_PRIVATE);
			File outFile = new File(Environment.getExternalStorageDirectory() + "/dasher/"
					+ "locs.txt");
			// If the directory under external storage is missing, this throws
			// FileNotFoundException, which is logged and shown in a toast.
			FileWriter writer = new FileWriter(outFile);
			Map<String, ?> prefsMap = prefs.getAll();
			List<String> keys = new ArrayList<>(prefsMap.keySet());
			// Keys are sorted so the file lists entries in key order, whatever order the map
			// iterates in.
			Collections.sort(keys);
			for (String key : keys) {
				// Each entry becomes one line of the form key|value.
				writer.append(key + "|");
				writer.append((String) prefsMap.get(key) + "\n");
			}
			writer.close();
			log.d("Log write finished");
			Toast.makeText(this, "Logs written", Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException ex) {
			log.e("Log write failed", ex);
			Toast.makeText(this, "Log write failed", Toast.LENGTH_SHORT).show();
		} catch (IOException ex) {
			log.e("Log write failed", ex);
			Toast.makeText(this, "Log write failed", Toast.LENGTH_SHORT).show();
		}
	}

	// update dialog

	public void showUpdInfoDialog(boolean showUpdButton, boolean showInfoButton,
			boolean showAsNoncritical) {
		// Buttons are added in a fixed order: Cancel or Exit first, then Information, then Update.
		// Omitted buttons simply leave gaps out of that order.
		SystemMessage sm = new SystemMessage();
		sm.setText("Update available");

		List<SystemMessageButton> list = new ArrayList<>();
		if (showAsNoncritical) {
			SystemMessageButton b = new SystemMessageButton();
			b.setTitle("Cancel");
			list.add(b);
		} else {
			SystemMessageButton b = new SystemMessageButton();
			b.setTitle("Exit");
			b.setAction("exit");
			list.add(b);
		}
		if (showInfoButton) {
			SystemMessageButton b = new SystemMessageButton();
			b.setTitle("Information");
			// The Information button carries a web address as its action.
			b.setAction("http://techcrunch.com"
					+"/2014/07/08/dasher-takes-messaging-apps-up-a-notch-with-support-for-rich-content-location"
					+"-sharing-gifs-and-more");
			list.add(b);
		}
		if (showUpdButton) {
			SystemMessageButton b = new SystemMessageButton();
			b.setTitle("Update");
			// The Update button's action is a market URI for the app's store listing.
			b.setAction("market://details?id=im.dasher");
			list.add(b);
		}
		sm.setButtons(list);

		SystemMessageDialogFragment df = new SystemMessageDialogFragment();
		df.setSystemMessage(sm);
		// Shown through the support fragment manager under a fixed tag.
		df.show(getSupportFragmentManager(), "testing");
	}

	@Override
	public void onExitClicked() {
		Toast.makeText(this, "Exit clicked", Toast.LENGTH_SHORT).show();
	}

	private static class MediaPlayerErrorListener implements MediaPlayer.OnErrorListener {
		/**
		 * Set once on the first error and never reset, so video3's looping stops for the rest of
		 * this activity's life.
		 */
		public boolean crashed = false;

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			crashed = true;
			// Returning false tells MediaPlayer the error was not handled, so it goes on to call
			// the completion listener. That listener checks crashed and does not restart playback.
			return false;
		}
	}

	private static void enableWebViewDebug() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void enableWebViewDebugKitKat() {
		WebView.setWebContentsDebuggingEnabled(true);
	}

	public class WebViewJsResize {
		private final WebView webView;

		public WebViewJsResize(final WebView webView) {
			this.webView = webView;
		}

		@JavascriptInterface
		public void onMeasure(final float sw, final float sh) {
			log.d("webviewTest resize(%f, %f)", sw, sh);
			webView.post(new Runnable() {
				@Override
				public void run() {
					ViewGroup.LayoutParams lp = webView.getLayoutParams();
					lp.height = (int) (sh * webView.getResources().getDisplayMetrics().density);
					webView.requestLayout();
				}
			});
		}
	}

}
