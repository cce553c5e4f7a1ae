/*
 * Shows one multi-channel camera device as swipeable pages of video tiles and keeps the page
 * layout in step with the device's channel table and connection state. onCreate and onNewIntent
 * run initFromBundle, which finds the matching DeviceInfo and CameraDevice in InitCamActivity's
 * static lists, loads the enabled channels from the "channel" table into the static channelList,
 * builds the layout and starts or reuses the connection. Camera callbacks reach iotcListener,
 * which repackages them as Messages for the handler; channelMessageCallback then updates the
 * overlays, reconciles and renumbers the channel rows, and rebuilds the pages through
 * showChannelView. The layout-switch buttons, a "ChangeViewReceiver" broadcast and an incoming
 * event intent also rebuild the pages. setupPortraitView must run before any message or rebuild
 * touches the layouts, buttons or pager.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.ota.MessageHandler;
import com.tutk.utils.LogUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Also acts as the listener for WifiPasswordDialog: onModify runs when the user accepts the
 * weak-password prompt, and cancel runs when they decline it.
 */
public class ChannelViewActivity extends FragmentActivity implements OnClickListener,
		WifiPasswordDialog.ModifyPasswordListener {
	/**
	 * The ordinal is what gets saved. loadSavedViewMode's int indexes values() directly, so
	 * 0=VIEW_2, 1=VIEW_4, 2=VIEW_6, 3=VIEW_9, 4=VIEW_16, and reordering the constants changes
	 * which layout a stored id opens. showChannelView has no case for VIEW_16, so in that mode it
	 * builds an empty page list.
	 */
	public enum ViewMode {
		VIEW_2, VIEW_4, VIEW_6, VIEW_9, VIEW_16,
	}

	private ImageButton view4Button, view6Button, view9Button, view2Button;
	private Button connStatusButton;
	private LinearLayout viewButtonLayout;

	private ViewPager viewPager;
	private CirclePageIndicator pageIndicator;
	public ChannelPagerAdapter pagerAdapter;
	private RelativeLayout loadingLayout, errorLayout, retryLayout;
	ImageButton retryButton;
	ImageButton errPasswordButton;
	private ImageButton rightButton;
	private TextView titleText;

	/**
	 * Starts as VIEW_4 and is replaced with the per-device saved mode in initFromBundle before any
	 * page is built.
	 */
	public ViewMode viewMode = ViewMode.VIEW_4;
	private ChannelFragment currentFragment = null;
	/**
	 * Taken from InitCamActivity.cameraDevices only when both uuid and uid match. While it is null
	 * the activity finishes during init and again in onResume.
	 */
	private CameraDevice camera = null;// camera参数封装,关键tuk连接必须要
	private DeviceInfo device = null;// device参数封装
	private SharedPreferences viewModePrefs;
	/**
	 * Created in initFromBundle as a MessageHandler that forwards to channelMessageCallback. It
	 * also runs the delayed connect, password-timeout and button re-enable tasks, so those can
	 * only be posted after init has created it.
	 */
	private Handler handler = null;

	/**
	 * The pages in display order. showChannelView clears and refills it on every rebuild, and the
	 * adapter reads it live for getCount and getItem.
	 */
	private ArrayList<ChannelFragment> fragmentList = new ArrayList<ChannelFragment>();
	private IntentFilter intentFilter;
	String devUuid = null;
	String devUid = null;

	String devNickname = null;
	private String connStatusText = "";
	private String devPassword = "";
	/**
	 * The password sent with the last change request. It is copied into the device and the
	 * database only if the set-password response reports success.
	 */
	private String newDevPassword = "";
	/**
	 * Set only after a change-password request has been sent. The set-password response is ignored
	 * unless this is true, and handling it clears the flag.
	 */
	private boolean passwordChangePending = false;
	private boolean timeoutPending;
	/**
	 * Becomes true once an event intent has opened the live view. delayConnectTask then does
	 * nothing, and onResume reconnects when the user comes back.
	 */
	private boolean isPushing = false; // 推送
	private boolean channelsChanged = false;
	/**
	 * Static, so every instance and any other class reads the same list. It holds only enabled
	 * channels (monitor slot >= 0), and reloadChannelList and the renumbering code clear and
	 * refill it in place.
	 */
	public static ArrayList<ChannelInfo> channelList = new ArrayList<ChannelInfo>();
	/**
	 * Index of the page being shown. Only onPageSelected updates it; showChannelView moves the
	 * pager to item 0 but leaves this value unchanged.
	 */
	private int pageIndex = 0;

	/**
	 * Read from Prefs under uid + "_auth_key". When true, every TK_connect call here uses the
	 * four-argument form that passes authKeyValue.
	 */
	private boolean hasAuthKey;
	private String authKeyValue;
	/**
	 * Loaded from Prefs under the device uid. Once true, the weak-password prompt is no longer
	 * shown; onModify and cancel both set it and persist it.
	 */
	private boolean passwordSkipped = false;
	private String passwordCheckKey;
	/**
	 * Set by a connect-failed message and cleared by a connected message. While it is set,
	 * connecting messages are ignored so the retry overlay stays visible.
	 */
	private boolean connectFailed = false;
	/**
	 * One-shot guard so the stream-support response rebuilds the channel rows and pages only once.
	 * initFromBundle never resets it, so a new intent delivered to this instance does not rebuild
	 * them again.
	 */
	private boolean channelsFetched = false;
	/**
	 * One-shot guard for the channel-name response, with the same lifetime as channelsFetched.
	 */
	private boolean channelNamesLoaded = false;

	/**
	 * Registered in initFromBundle and unregistered in onDestroy. A "ChangeViewReceiver" broadcast
	 * re-reads the channel table and rebuilds the pages without reconnecting.
	 */
	private BroadcastReceiver channelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("ChangeViewReceiver")) {
				Log.i("ChannelViewActivity", "收到广播：" + action);
				reloadChannelList();

				/** 开启视频 */
				Log.e("ChannelViewActivity", "[showChannelView 三]");
				showChannelView(true);
			}
		}

	};

	/**
	 * Posted 500 ms after init when the intent carried an event type. It drops the connection and
	 * reconnects with the stored credentials unless the live view was already launched. A
	 * channel-0 connected message removes it before it runs.
	 */
	private Runnable delayConnectTask = new Runnable() {

		@Override
		public void run() {
			AppLog.debug("ChannelViewActivity", "==== delayRunConnect Run ====");
			Log.i("ChannelViewActivity", "mIsPushing = " + isPushing);

			if (isPushing == false) {
				Log.i("ChannelViewActivity", "--收到推送消息---");
				camera.TK_disconnect();

				/** 填写取到的Device密码 */
				if (hasAuthKey) {
					camera.TK_connect(camera.getUid(), device.viewAccount, device.viewPassword, authKeyValue);
				} else {
					camera.TK_connect(camera.getUid(), device.viewAccount, device.viewPassword);
				}
				// Per-device flag stored under uid + "_auth_token". TK_start receives it as 1 when
				// set and 0 otherwise; the same lookup is repeated at every connect site.
				String authTokenKey = camera.getUid() + "_auth_token";

				boolean isAuthTokened = (Boolean) Prefs.get(ChannelViewActivity.this, authTokenKey, false);
				LogUtils.E("ChannelViewActivity", "添加方式-2, isAuthToken = " + isAuthTokened + ", key = " + authTokenKey);
				camera.TK_start(0, isAuthTokened ? 1 : 0);
			}
		}
	};

	/**
	 * Serves fragmentList to the ViewPager. It also listens for page changes so only the visible
	 * page keeps a stream running.
	 */
	public class ChannelPagerAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {

		public ChannelPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Builds the tag that the superclass gives each page, for example container id 7 and
		 * position 2 give "android:switcher:7:2", so removeFragmentByTag can find the previous
		 * fragment in that slot.
		 */
		private String getFragmentTag(int viewId, int index) {
			// the tag FragmentPagerAdapter gives the fragment it adds
			return "android:switcher:" + viewId + ":" + index;
		}

		/**
		 * Removes whatever fragment the manager still holds for this slot. Without this, the
		 * superclass would find the old fragment by its tag and reattach it instead of asking
		 * getItem for the new instance. executePendingTransactions makes the removal take effect
		 * before the superclass looks the tag up.
		 */
		private void removeFragmentByTag(ViewGroup container, int position) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentByTag(getFragmentTag(
					container.getId(), position));

			if (fragment == null)
				return;

			FragmentTransaction ft = fm
					.beginTransaction();
			ft.remove(fragment);
			ft.commitAllowingStateLoss();
			fm.executePendingTransactions();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Stops and destroys the pages on both sides of the new position, then starts the new page
		 * with no delay. For example, selecting page 2 of 4 stops pages 1 and 3. The bounds checks
		 * skip neighbours that do not exist at either end.
		 */
		@Override
		public void onPageSelected(int position) {
			pageIndex = position;
			Log.e("ChannelViewActivity", "onPageSelected: position=" + position);

			if (position >= 1) {
				fragmentList.get(position - 1).stopShow();
				fragmentList.get(position - 1).destroyView();
			}
			if ((position + 1) < fragmentList.size()) {
				fragmentList.get(position + 1).stopShow();
				fragmentList.get(position + 1).destroyView();
			}

			if (pageIndex < fragmentList.size()) {
				Log.e("ChannelViewActivity", "[startshowCurrentView 3]-indexPage = "
						+ pageIndex);
				fragmentList.get(pageIndex).startShowDelayed(0);
			}
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		/**
		 * Returning POSITION_NONE makes every notifyDataSetChanged drop and re-instantiate all
		 * pages. This is needed because showChannelView replaces the fragment objects instead of
		 * updating them.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			removeFragmentByTag(container, position);
			return super.instantiateItem(container, position);
		}

		/**
		 * The getCount result is discarded, so this behaves exactly like the superclass method.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			getCount();
		}
	}

	/**
	 * Resets all four buttons to their normal backgrounds, then marks only the one for viewMode.
	 * VIEW_16 leaves every button unmarked. The buttons must already be bound by
	 * setupPortraitView.
	 */
	private void updateViewButtonStyles() {
		// 清除所有按钮样式
		view2Button.setBackgroundResource(R.drawable.bg_btn_view2);
		view4Button.setBackgroundResource(R.drawable.bg_btn_view4);
		view6Button.setBackgroundResource(R.drawable.bg_btn_view6);
		view9Button.setBackgroundResource(R.drawable.bg_btn_view9);

		// 设置当前选中按钮样式
		switch (viewMode) {
		case VIEW_2:
			view2Button.setBackgroundResource(R.drawable.btn_dvr_screen2_h);
			break;
		case VIEW_4:
			view4Button.setBackgroundResource(R.drawable.btn_dvr_screen4_h);
			break;
		case VIEW_6:
			view6Button.setBackgroundResource(R.drawable.btn_dvr_screen6_h);
			break;
		case VIEW_9:
			view9Button.setBackgroundResource(R.drawable.btn_dvr_screen9_h);
			break;
		default:
			break;
		}
	}

	/**
	 * Handles an intent opened from a device event. It returns early when "event_type" or "event"
	 * is empty. The channel number comes from the first two characters of "event" when it is
	 * longer than two characters, so "03xyz" gives 3. Integer.valueOf throws NumberFormatException
	 * if those two characters are not digits.
	 */
	private void handleEventIntent(Bundle bundle) {
		Integer channelNum = 0;

		String eventType = bundle.getString("event_type", "");
		AppLog.debug("ChannelViewActivity", "eventType = " + eventType);
		if (eventType.equalsIgnoreCase(""))
			return;

		String event = bundle.getString("event", "");
		AppLog.debug("ChannelViewActivity", "event = " + event);

		if (event.equalsIgnoreCase(""))
			return;

		if (event.length() > 2) {
			channelNum = Integer.valueOf(event.substring(0, 2));
		}

		Boolean isExitChannel = false;

		int uidEntryPosition, devChPos = 0;
		ArrayList<ChannelInfo> devChList = null;

		/** 判断是否已经有该channel了,有channel的话开启该channel */
		AppLog.debug("ChannelViewActivity", " AllChannelArrayList.size() = " + InitCamActivity.uidEntries.size());
		// Finds this device's entry in InitCamActivity.uidEntries. If a channel there has the
		// event's index, it is enabled, saved, and flagged as isExitChannel so the live view opens
		// below.
		for (uidEntryPosition = 0; uidEntryPosition < InitCamActivity.uidEntries.size(); uidEntryPosition++) {
			if (InitCamActivity.uidEntries.get(uidEntryPosition).uid.equals(devUid)) {
				devChList = InitCamActivity.uidEntries.get(uidEntryPosition).channels;
				AppLog.debug("ChannelViewActivity", " mDeviceChannelList.size() = " + devChList.size());

				for (devChPos = 0; devChPos < devChList.size(); devChPos++) {
					if (channelNum == devChList.get(devChPos).channelIndex) {
						isExitChannel = true;
						devChList.get(devChPos).enabled = true;
						// This slot is provisional. The renumbering loop below assigns the final
						// sequential slots to all enabled channels.
						devChList.get(devChPos).channelMonitor = devChList.size() - 1;
						new DatabaseHelper(ChannelViewActivity.this).updateChannel(devUid,
								devChList.get(devChPos).channelIndex,
								devChList.get(devChPos).channelMonitor,
								devChList.get(devChPos).channelName);
						AppLog.debug("ChannelViewActivity", "isExitChannel =: " + isExitChannel
								+ " mDeviceChannelList.size() = " + devChList.size());
						break;
					}
				}
				break;
			}
		}

		/** Reload channel list */
		DatabaseHelper helper = new DatabaseHelper(ChannelViewActivity.this);
		// clear it
		helper.deleteChannels(devUid);

		// The rows for this uid were just deleted, so every channel is written back. Enabled
		// channels get slots 0,1,2… in list order and disabled ones get -1. For example, indices
		// 0,1,2,3 with 0, 1 and 3 enabled give slots 0,1,-1,2. devChList must be non-null here,
		// which requires devUid to be present in uidEntries.
		channelList.clear();
		int chMonitorId = 0;
		for (ChannelInfo channel : devChList) {
			if (channel.enabled) {
				helper.addChannel(channel.getUid(),
						channel.getChannelName(),
						channel.getChannelIndex(),
						chMonitorId);
				channel.setChannelMonitor(chMonitorId);
				channelList.add(channel);
				chMonitorId++;
			}else{
				helper.addChannel(channel.getUid(),
						channel.getChannelName(),
						channel.getChannelIndex(),
						-1);
			}
		}
		// Re-reads the rewritten rows, so channelList and the uidEntries list come back in the
		// database's order.
		reloadChannelList();

		/** 开启视频 */
		if (isExitChannel) {
			// Marks that the live view is taking over. delayConnectTask then skips its reconnect,
			// and onResume reconnects when the user returns.
			isPushing = true;
			Log.i("TAG", "stopshowAllCh run");

			// Stops the visible page and unregisters the listener so this activity gets no camera
			// events while the live view runs. onActivityResult registers it again when the result
			// is RESULT_OK.
			stopShowingChannels();
			if (null != camera)
				camera.TK_unregisterIOTCListener(iotcListener);

			// Passes the device credentials and the event's channel number to
			// DvrLiveViewNewActivity; request code 1 is handled by the RESULT_OK branch of
			// onActivityResult.
			Bundle liveViewBundle = new Bundle();
			liveViewBundle.putString("dev_uid", device.uid);
			liveViewBundle.putString("dev_uuid", device.uuid);
			liveViewBundle.putString("dev_nickname", device.nickname);
			liveViewBundle.putString("conn_status", getString(R.string.connstus_connecting));
			liveViewBundle.putString("view_acc", device.viewAccount);
			liveViewBundle.putString("view_pwd", device.viewPassword);
			liveViewBundle.putInt("camera_channel", channelNum);
			liveViewBundle.putString("event_type", eventType);

			Intent intent = new Intent();
			intent.putExtras(liveViewBundle);
			intent.setClass(ChannelViewActivity.this, DvrLiveViewNewActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Reads the saved mode id under the device uid. The default 1 selects VIEW_4 the first time a
	 * device is opened.
	 */
	private int loadSavedViewMode() {
		return viewModePrefs.getInt(devUid, 1);
	}

	/**
	 * Sets up the screen for the device named in the bundle. It runs from both onCreate and
	 * onNewIntent, so it may run more than once on the same instance. The order is: action bar,
	 * saved mode, receiver, password and auth prefs, device and camera lookup, then channel load,
	 * layout, event handling and connection.
	 */
	private void initFromBundle(Bundle bundle) {
		Log.e("ChannelViewActivity", "[initOnCreate]");
		devUuid = bundle.getString("dev_uuid", "");
		devUid = bundle.getString("dev_uid", "");
		devNickname = bundle.getString("dev_nickname", "");
		String accessId = bundle.getString("view_acc", "");
		String password = bundle.getString("view_pwd", "");
		String eventType = bundle.getString("event_type", "");

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		titleText = (TextView) findViewById(R.id.bar_text);
		titleText.setText(devNickname);
		titleText.setOnClickListener(titleClickListener);
		ImageButton leftButton = (ImageButton) findViewById(R.id.bar_btn);
		rightButton = (ImageButton) findViewById(R.id.bar_right_imgBtn);
		rightButton.setBackgroundResource(R.drawable.btn_seting_switch);
		rightButton.setVisibility(View.GONE);
		rightButton.setOnClickListener(this);

		/** prefs, the saved view mode */
		viewModePrefs = getSharedPreferences("viewmode", MODE_PRIVATE);
		// The saved id must lie within 0..4; values()[id] throws ArrayIndexOutOfBoundsException
		// for anything outside that range. saveViewMode only ever writes 0..3.
		int viewModeId = loadSavedViewMode();
		viewMode = ViewMode.values()[viewModeId];

		/** channel receiver */
		intentFilter = new IntentFilter();
		// The receiver only reacts to this one action. handler is created next, before the camera
		// listener is registered, because every listener callback posts to it.
		intentFilter.addAction("ChangeViewReceiver");

		/** message handler */
		handler = new MessageHandler<>(channelMessageCallback);

		/** reg receiver */
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			// On API 33 and later the receiver is registered as not exported, so only broadcasts
			// from inside this app reach it.
			registerReceiver(channelReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(channelReceiver, intentFilter);
		}

		// The weak-password prompt is tracked per device through this uid key.
		passwordCheckKey = devUid;
		passwordSkipped = (Boolean) Prefs.get(ChannelViewActivity.this, passwordCheckKey, false);
		LogUtils.I("ChannelViewActivity", "检测密码key：" + passwordCheckKey
				+ ", notCheckPassword = " + passwordSkipped);
		String authKeyFlagKey = devUid + "_auth_key";
		String authKeyValueKey = devUid + "_auth_key_value";
		hasAuthKey = (Boolean) Prefs.get(ChannelViewActivity.this, authKeyFlagKey, false);
		authKeyValue = (String) Prefs.get(ChannelViewActivity.this, authKeyValueKey, "");

		/** device */
		for (DeviceInfo dev : InitCamActivity.deviceItems) {
			// A device matches only when both uuid and uid match, ignoring case. The loop stops at
			// the first such entry.
			if (devUuid.equalsIgnoreCase(dev.uuid)) {
				if (devUid.equalsIgnoreCase(dev.uid)) {
					this.device = dev;
					break;
				}
			}
		}

		/** camera */
		for (CameraDevice cam : InitCamActivity.cameraDevices) {
			if (devUuid.equalsIgnoreCase(cam.getUuid())) {
				if (devUid.equalsIgnoreCase(cam.getUid())) {
					this.camera = cam;
					// The listener is registered as soon as the camera is found, so connection
					// messages can arrive from this point onward.
					this.camera.TK_registerIOTCListener(iotcListener);
					break;
				}
			}
		}

		// Without both a device and a camera the activity closes, and none of the layout below is
		// built.
		if ((camera == null) || (device == null)) {
			this.finish();
		} else {
			// debug, enabled
			if (device.debugMode == 1) {
				AppLog.debugEnabled = true;
			} else {
				AppLog.debugEnabled = false;
			}

			reloadChannelList();

			// The layout must exist before handleEventIntent and before any queued handler message
			// touches the overlays or the pager.
			setupPortraitView();

			/** 处理event */
			handleEventIntent(bundle);

			// When the intent carries an event, the reconnect is delayed 500 ms through
			// delayConnectTask instead of being done immediately in the branch below.
			if (!eventType.equalsIgnoreCase("")) {
				handler.postDelayed(delayConnectTask, 500);
			}

			// Only when channel 0 is not connected: without an event it reconnects here, and in
			// both cases it asks for stream support and selects channel 0. The stream-support
			// response is what builds the pages.
			if (camera != null && !camera.TK_isChannelConnected(0)) {
				Log.i("ChannelViewActivity", "Camera != null eventType = " + eventType);

				if (eventType.equalsIgnoreCase("")) {
					camera.TK_disconnect();

					/** 填写取到的Device密码 */
					if (hasAuthKey) {
						// Drops any existing session first, so this call always starts a fresh
						// connection with the stored account and password.
						camera.TK_connect(devUid, device.viewAccount, device.viewPassword, authKeyValue);
					} else {
						camera.TK_connect(devUid, device.viewAccount, device.viewPassword);
					}
					String authTokenKey = devUid + "_auth_token";

					boolean isAuthTokened = (Boolean) Prefs.get(ChannelViewActivity.this, authTokenKey, false);
					LogUtils.E("ChannelViewActivity", "添加方式-1, isAuthToken = " + isAuthTokened + ", key = " + authTokenKey);
					camera.TK_start(0, isAuthTokened ? 1 : 0);
				}

				Log.i("ChannelViewActivity", "--Send Command--");
				camera.requestSupportStream();
				camera.selectChannel(0);

				/** 密码过于简单时提示修改 */
				handler.postDelayed(new Runnable() {
					// Posted with no delay, so it runs after initFromBundle returns. The prompt
					// appears only if it was not skipped before and the password is not
					// alphanumeric-mixed. devPassword keeps the current password so onModify can
					// check the old-password field against it.
					@Override
					public void run() {
						if (!passwordSkipped) {
							if (!AppUtils.isAlphanumericMixed(device.viewPassword)) {
								devPassword = device.viewPassword;
								WifiPasswordDialog pwdDialog = new WifiPasswordDialog(ChannelViewActivity.this, //
										getText(R.string.txt_modify_camera_password).toString(), //
										getText(R.string.txt_modify_camera_password_ok).toString(), //
										getText(R.string.txt_modify_camera_password_no).toString());
								pwdDialog.setShowCancel(true);
								pwdDialog.setCanceledOnTouchOutside(false);
								// The listener is set through a static method, so the last
								// activity to call it receives onModify and cancel.
								WifiPasswordDialog.setListener(ChannelViewActivity.this);
								pwdDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
								pwdDialog.show();
							}
						}
					}
				}, 0);
			} else {
				// Already connected: the loading and error overlays are hidden and settings are
				// shown directly. No stream-support request is sent in this branch.
				loadingLayout.setVisibility(View.GONE);
				retryLayout.setVisibility(View.GONE);
				rightButton.setVisibility(View.VISIBLE);
				errorLayout.setVisibility(View.GONE);

				connStatusText = getText(R.string.connstus_connected).toString();
				if (connStatusButton != null) {
					connStatusButton.setText(connStatusText);
					connStatusButton.setBackgroundResource(R.drawable.btn_corners_online);
				}
			}

		}
	}

	/**
	 * Used by the back key and by the password dialog's cancel and back actions. It disconnects,
	 * unregisters the listener, returns RESULT_OK to the caller and closes the activity.
	 */
	private void disconnectAndExit() {
		if (null != camera) {
			camera.TK_disconnect();
			camera.TK_unregisterIOTCListener(iotcListener);
		}

		System.gc();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Drops the pending delayed reconnect, if any. Called once channel 0 reports connected.
	 */
	private void cancelDelayedConnect() {
		if (delayConnectTask != null) {
			AppLog.debug("ChannelViewActivity", "==== reMoveDelayRunConnect ====");
			handler.removeCallbacks(delayConnectTask);
		}
	}

	/**
	 * Drops the pending 20-second password-change timeout dialog, if any.
	 */
	private void cancelDelayedDialog() {
		if (delayDialogTask != null) {
			AppLog.debug("ChannelViewActivity", "==== reMoveDelayRunDlg ====");
			handler.removeCallbacks(delayDialogTask);
		}
	}

	/**
	 * commit() writes synchronously, so the mode is saved before the pages are rebuilt.
	 */
	private void saveViewMode(int modeId) {
		viewModePrefs.edit().putInt(devUid, modeId).commit();
	}

	/**
	 * Blocks all four mode buttons for 1000 ms, then re-enables them through the handler, so
	 * repeated taps cannot start overlapping rebuilds.
	 */
	private void disableViewButtonsBriefly() {
		view2Button.setEnabled(false);
		view4Button.setEnabled(false);
		view6Button.setEnabled(false);
		view9Button.setEnabled(false);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				view2Button.setEnabled(true);
				view4Button.setEnabled(true);
				view6Button.setEnabled(true);
				view9Button.setEnabled(true);
			}
		}, 1000);
	}

	/**
	 * Rebuilds both in-memory views of the channel table for devUid. The static channelList and
	 * this device's uidEntries list are cleared in place, so anything holding those same list
	 * objects sees the change. Each row is read back; rows with a monitor slot of 0 or more are
	 * enabled and also go into channelList. If devUid has no uidEntries entry, only channelList is
	 * filled. The query has no ORDER BY, so order follows the database.
	 */
	public void reloadChannelList() {
		int uidEntryPosition;
		channelList.clear();
		ArrayList<ChannelInfo> devChList = null;
		for (uidEntryPosition = 0; uidEntryPosition < InitCamActivity.uidEntries
				.size(); uidEntryPosition++) {
			if (InitCamActivity.uidEntries.get(uidEntryPosition).uid.equals(devUid)) {
				devChList = InitCamActivity.uidEntries.get(uidEntryPosition).channels;
				if (devChList.size() > 0)
					devChList.clear();
				break;
			}
		}

		DatabaseHelper helper = new DatabaseHelper(ChannelViewActivity.this);
		SQLiteDatabase db = helper.getDatabase();
		String[] columns = new String[] {
				BaseColumns._ID,
				"dev_uid",
				"channel_name",
				"channel_index",
				"channel_monitor", };
		String dbUidKey = "dev_uid";
		Cursor cursor = db.query("channel", columns, //
				dbUidKey + " = ?", //
				new String[] { devUid }, null, null, null);
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			String dev_uid = cursor.getString(1);
			String ch_name = cursor.getString(2);
			int chIndex = cursor.getInt(3);
			int chMonitor = cursor.getInt(4);

			ChannelInfo channel = new ChannelInfo(id, dev_uid, ch_name, chIndex,
					chMonitor);

			if (chMonitor >= 0) {
				channel.enabled = true;
				channelList.add(channel);
			} else {
				channel.enabled = false;
			}

			if (devChList != null)
				devChList.add(channel);
		}
		cursor.close();
		db.close();
	}

	/**
	 * Opens a rename dialog for the title. An empty name shows a message and keeps the dialog
	 * open. Because the comparison ignores case, a change in letter case only is not saved. A
	 * changed name updates the title, the DeviceInfo and the device row.
	 */
	private OnClickListener titleClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (device != null) {

				final AlertDialog mModifyDialog = new AlertDialog.Builder(
						new ContextThemeWrapper(ChannelViewActivity.this, R.style.HoloAlertDialog)).create();
				mModifyDialog.setIcon(android.R.drawable.ic_menu_more);
				final LayoutInflater inflater = mModifyDialog.getLayoutInflater();
				View row = inflater.inflate(R.layout.modify_dev_name, null);
				mModifyDialog.setView(row);

				TextView title = (TextView) row.findViewById(R.id.txt_titiletip);
				title.setText(getText(R.string.txtName));

				final EditText edtTxt = (EditText) row.findViewById(R.id.edtText);
				Button btnOK = (Button) row.findViewById(R.id.btnOK);
				Button btnCancel = (Button) row.findViewById(R.id.btnCancel);
				btnOK.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String name = edtTxt.getText().toString();
						if (0 == name.length()) {
							MessageDialog msgDlg = new MessageDialog(ChannelViewActivity.this, //
									getText(R.string.tips_all_field_can_not_empty).toString(),
									getText(R.string.ok).toString());
							msgDlg.setCanceledOnTouchOutside(false);
							msgDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
							msgDlg.show();
							// If the text field lacks focus, it takes focus and the message just
							// shown is dismissed straight away.
							if (!edtTxt.isFocused()) {
								edtTxt.requestFocus();
								msgDlg.dismiss();
							}

							return;
						}
						if (name.equalsIgnoreCase(device.nickname) == false) {
							titleText.setText(name);
							device.nickname = name;

							DatabaseHelper helper = new DatabaseHelper(ChannelViewActivity.this);
							helper.updateDevice(device.dbId, device.uid, device.nickname, "", "",
									device.viewAccount, device.viewPassword, device.eventNotification, device.channelIndex);
						}
						mModifyDialog.dismiss();
					}
				});
				btnCancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mModifyDialog.dismiss();

					}
				});
				mModifyDialog.show();
			}
		}

	};

	/**
	 * Hides the retry overlay and posts a full reconnect with the stored credentials; the post
	 * runs on the handler after the click returns. If camera is null, only the overlay is hidden.
	 */
	private OnClickListener retryClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			retryLayout.setVisibility(View.GONE);
			if (null != camera) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						camera.TK_disconnect();

						/** 填写取到的Device密码 */
						if (hasAuthKey) {
							camera.TK_connect(devUid, device.viewAccount, //
									device.viewPassword, authKeyValue);
						} else {
							camera.TK_connect(devUid, device.viewAccount, device.viewPassword);
						}
						String authTokenKey = devUid + "_auth_token";

						boolean isAuthTokened = (Boolean) Prefs.get(ChannelViewActivity.this, authTokenKey, false);
						LogUtils.E("ChannelViewActivity", "添加方式-3, isAuthToken = " + isAuthTokened + ", key = "
								+ authTokenKey);
						camera.TK_start(0, isAuthTokened ? 1 : 0);
					}
				}, 0);
			}
		}
	};

	/**
	 * Hides the error overlay and asks for a new device password. The back key (on release) or
	 * Cancel shows the error overlay again. Returning false from onKey lets the dialog go on to
	 * handle the key.
	 */
	private OnClickListener errPasswordClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			errorLayout.setVisibility(View.GONE);

			final AlertDialog mModifyDialog = new AlertDialog.Builder(
					new ContextThemeWrapper(ChannelViewActivity.this, R.style.HoloAlertDialog)).create();
			mModifyDialog.setIcon(android.R.drawable.ic_menu_more);
			mModifyDialog.setCanceledOnTouchOutside(false);
			mModifyDialog.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						errorLayout.setVisibility(View.VISIBLE);
					}
					return false;
				}

			});
			final LayoutInflater inflater = mModifyDialog.getLayoutInflater();
			View row = inflater.inflate(R.layout.modify_dev_password, null);
			mModifyDialog.setView(row);

			TextView title = (TextView) row.findViewById(R.id.txt_titiletip);
			title.setText(getText(R.string.txt_input_password));

			final EditText edtTxt = (EditText) row.findViewById(R.id.edtText);
			Button btnOK = (Button) row.findViewById(R.id.btnOK);
			Button btnCancel = (Button) row.findViewById(R.id.btnCancel);
			btnOK.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String pwd = edtTxt.getText().toString();
					if (0 == pwd.length()) {
						MessageDialog msgDlg = new MessageDialog(ChannelViewActivity.this, //
								getText(R.string.tips_all_field_can_not_empty).toString(),
								getText(R.string.ok).toString());
						msgDlg.setCanceledOnTouchOutside(false);
						msgDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						msgDlg.show();
						if (!edtTxt.isFocused()) {
							edtTxt.requestFocus();
							msgDlg.dismiss();
						}

						return;
					}
					// The new password is stored in the device object and its row before
					// reconnecting, so the TK_connect below and later reconnects all use it.
					device.viewPassword = pwd;

					DatabaseHelper helper = new DatabaseHelper(ChannelViewActivity.this);
					helper.updateDevice(device.dbId, device.uid, device.nickname, "", "",
							device.viewAccount, device.viewPassword, device.eventNotification, device.channelIndex);

					camera.TK_disconnect();

					/** 填写取到的Device密码 */
					if (hasAuthKey) {
						camera.TK_connect(device.uid, device.viewAccount, device.viewPassword, authKeyValue);
					} else {
						camera.TK_connect(device.uid, device.viewAccount, device.viewPassword);
					}
					String authTokenKey = device.uid + "_auth_token";

					boolean isAuthTokened = (Boolean) Prefs.get(ChannelViewActivity.this, authTokenKey, false);
					LogUtils.E("ChannelViewActivity", "添加方式-4, isAuthToken = " + isAuthTokened + ", key = " + authTokenKey);
					camera.TK_start(0, isAuthTokened ? 1 : 0);

					mModifyDialog.dismiss();
				}
			});
			btnCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					errorLayout.setVisibility(View.VISIBLE);
					mModifyDialog.dismiss();
				}
			});
			mModifyDialog.show();
		}
	};

	/** camera 相对应的消息接收 */
	private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new //
			InterfaceCtrl.SimpleIRegisterIOTCListener() {
				// Each listener method ignores events from any camera other than this activity's
				// one, and forwards the rest to the handler. Connection states and IO control
				// types share msg.what in one switch, so their numeric values must not overlap.
				@Override
				public void receiveSessionInfo(Camera camera, int resultCode) {
					AppLog.debug("ChannelView", "==== receiveSessionInfo ==== stat = " + resultCode);

					if (ChannelViewActivity.this.camera == camera) {
						// isChannelret=false marks a session-level state. The connected case does
						// nothing with it except clear connectFailed.
						Bundle bundle = new Bundle();
						bundle.putBoolean("isChannelret", false);
						Message msg = handler.obtainMessage();
						msg.what = resultCode;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}

				@Override
				public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
					AppLog.debug("ChannelViewActivity", "==== receiveChannelInfo ==== chanel = " + avChannel);

					if (ChannelViewActivity.this.camera == camera) {
						// Only channel 0 is forwarded, with isChannelret=true, which is the only
						// signal that refreshes status and requests stream support in the
						// connected case.
						if (avChannel == 0) {
							Bundle bundle = new Bundle();
							bundle.putInt("avChannel", avChannel);
							bundle.putBoolean("isChannelret", true);
							Message msg = handler.obtainMessage();
							msg.what = resultCode;
							msg.setData(bundle);
							handler.sendMessage(msg);
						}
					}
				}

				@Override
				public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
					AppLog.debug("ChannelViewActivity", "==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);

					if (ChannelViewActivity.this.camera == camera) {
						// msg.what carries the IO control type here, not a connection state, and
						// the raw payload travels in "data".
						Bundle bundle = new Bundle();
						bundle.putInt("avChannel", avChannel);
						bundle.putByteArray("data", data);
						Message msg = handler.obtainMessage();
						msg.what = avIOCtrlMsgType;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
			};

	/** 消息处理机制 */
	private MessageHandler.MessageCallback channelMessageCallback = new MessageHandler.MessageCallback() {

		// Runs on the handler for every forwarded event. bt_data is null for connection-state
		// messages, and avChannel falls back to 0 when it is absent.
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int avChannel = bundle.getInt("avChannel", 0);
			byte[] bt_data = bundle.getByteArray("data");
			Boolean isChannelret = bundle.getBoolean("isChannelret", false);

			Log.i("ChannelViewActivity", "==== msg.what = " + msg.what);

			switch (msg.what) {
			// Ignored after a failure until a connected message clears connectFailed. Otherwise
			// the loading overlay and "connecting" status show only while the session is not yet
			// up.
			case Camera.CONNECTION_STATE_CONNECTING:
				if (connectFailed)
					return;
				Log.i("ChannelViewActivity", "==== CONNECTION_STATE_CONNECTING run ==== ");
				if (!camera.TK_isSessionConnected()) {
					errorLayout.setVisibility(View.GONE);
					retryLayout.setVisibility(View.GONE);
					loadingLayout.setVisibility(View.VISIBLE);

					connStatusText = getText(R.string.connstus_connecting).toString();
					if (connStatusButton != null) {
						connStatusButton.setText(connStatusText);
						connStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
					}
				}
				break;

			// Sets connectFailed so later connecting messages do not hide the retry overlay, and
			// hides settings until a connection succeeds.
			case Camera.CONNECTION_STATE_CONNECT_FAILED:
				Log.e("ChannelViewActivity", "--Connect Failed--");
				connectFailed = true;
				loadingLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.GONE);
				retryLayout.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.GONE);
				connStatusText = getText(R.string.connstus_disconnect).toString();
				if (connStatusButton != null) {
					connStatusButton.setText(connStatusText);
					connStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				break;

			case Camera.CONNECTION_STATE_CONNECTED:
				Log.i("ChannelViewActivity", "==== CONNECTION_STATE_CONNECTED run ==== isChannelret = "
						+ isChannelret);
				connectFailed = false;

				// Only the channel-0 message cancels the delayed reconnect, marks the status
				// online, and asks again for stream support and channel 0.
				if (isChannelret) {
					cancelDelayedConnect();
					errorLayout.setVisibility(View.GONE);
					retryLayout.setVisibility(View.GONE);
					rightButton.setVisibility(View.VISIBLE);
					connStatusText = getText(R.string.connstus_connected).toString();
					if (connStatusButton != null) {
						connStatusButton.setText(connStatusText);
						connStatusButton.setBackgroundResource(R.drawable.btn_corners_online);
					}

					camera.requestSupportStream();
					camera.selectChannel(0);
				}
				break;

			// Disconnects so the wrong credentials are not retried, then shows the error overlay
			// whose button opens the password dialog.
			case Camera.CONNECTION_STATE_WRONG_PASSWORD:
				camera.TK_disconnect();
				loadingLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
				retryLayout.setVisibility(View.GONE);
				rightButton.setVisibility(View.GONE);

				connStatusText = getText(R.string.connstus_wrong_password).toString();
				if (connStatusButton != null) {
					connStatusButton.setText(connStatusText);
					connStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				break;

			case Camera.CONNECTION_STATE_TIMEOUT:
				Log.e("ChannelViewActivity", "--Timeout--");
				loadingLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.GONE);
				retryLayout.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.GONE);

				connStatusText = getText(R.string.connstus_disconnect).toString();
				if (connStatusButton != null) {
					connStatusButton.setText(connStatusText);
					connStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				break;
			case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
				Log.e("ChannelViewActivity", "--Unknow Device--");
				loadingLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.GONE);
				retryLayout.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.GONE);

				connStatusText = getText(R.string.connstus_disconnect).toString();
				if (connStatusButton != null) {
					connStatusButton.setText(connStatusText);
					connStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				break;
			case Camera.CONNECTION_STATE_DISCONNECTED:
				Log.e("ChannelViewActivity", "--Disconnected--");
				loadingLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.GONE);
				retryLayout.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.GONE);

				connStatusText = getText(R.string.connstus_disconnect).toString();
				if (connStatusButton != null) {
					connStatusButton.setText(connStatusText);
					connStatusButton.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				break;
			// Runs once per instance. The payload is not read; the response only triggers
			// reconciliation. channelsChanged becomes true when the device list and channelList
			// differ in size, or differ in channelIndex at the same position. Each device channel
			// whose index also appears in channelList is marked enabled.
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP:
				Log.i("ChannelViewActivity", "0x329======IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP============");
				if (!channelsFetched) {
					channelsFetched = true; // 只获取一次
					channelsChanged = false;

					loadingLayout.setVisibility(View.GONE);
					int shownChPos = 0, channelPos = 0;

					ArrayList<ChannelInfo> devChList = null;
					AppLog.debug("ChannelViewActivity", " AllChannelArrayList.size() = "
							+ InitCamActivity.uidEntries.size());
					for (ApDeviceInfo uidEntry : InitCamActivity.uidEntries) {
						if (uidEntry.uid.equals(devUid)) {
							devChList = uidEntry.channels;

							for (channelPos = 0; channelPos < devChList.size(); channelPos++) {
								if (devChList.size() != channelList.size()) {
									channelsChanged = true;
								} else if (!channelsChanged) { // same size
									if (devChList.get(channelPos).channelIndex != channelList
											.get(channelPos).channelIndex) {
										channelsChanged = true;
									}
								}

								for (shownChPos = 0; shownChPos < channelList.size(); shownChPos++) {
									if (devChList.get(channelPos).channelIndex == channelList
											.get(shownChPos).channelIndex) {
										devChList.get(channelPos).enabled = true;
										break;
									}
								}
							}
						}
					}

					/** 写入到数据库中 */
					if (channelsChanged) {
						DatabaseHelper helper = new DatabaseHelper(ChannelViewActivity.this);
						// clear it
						helper.deleteChannels(devUid);
						channelList.clear();
						int monitor_id = 0;
						for (ChannelInfo channel : devChList) {
							if (channel.enabled) {
								helper.addChannel(channel.getUid(),
										channel.getChannelName(),
										channel.getChannelIndex(),
										monitor_id);
								channel.setChannelMonitor(monitor_id);
								channelList.add(channel);
								monitor_id++;
							} else {
								helper.addChannel(channel.getUid(),
										channel.getChannelName(),
										channel.getChannelIndex(),
										-1);
							}
						}
					}
					// Pages are rebuilt from the database whether or not rows were rewritten.
					reloadChannelList();

					/** 开启视频 */
					Log.e("ChannelViewActivity", "[showChannelView 五]");
					showChannelView(true);
				}
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_CHANNELNAME_RESP: // 视频名字
				Log.i("ChannelViewActivity",
						"0x5b======thisChannelName============ChannelView");
				if (!channelNamesLoaded) {
					channelNamesLoaded = true; // 只获取一次
					// The payload as read here is a 4-byte header followed by 28-byte records. In
					// each record, byte 0 is the channel index and bytes 4–27 hold a 24-byte name.
					// A 60-byte payload gives (60-4)/28 = 2 records, at offsets 4 and 32; integer
					// division drops any trailing partial record.
					int nameCount = (bt_data.length - 4) / 28;
					if (nameCount > 0) {
						int j;
						DatabaseHelper helper = new DatabaseHelper(ChannelViewActivity.this);
						SQLiteDatabase db = helper.getDatabase();
						String[] columns = new String[] { BaseColumns._ID,
								"dev_uid",
								"channel_name",
								"channel_index",
								"channel_monitor", };
						String dbUidKey = "dev_uid";
						Cursor cursor = db.query("channel", columns, //
								dbUidKey + " = ?", //
								new String[] { devUid }, null, null, null);

						// Updates the name of each stored row that matches a record, keeping its
						// monitor slot. The index byte is signed, so only indices 0..127 can match
						// a row's int index.
						while (cursor.moveToNext()) {
							long id = cursor.getLong(0);
							String uid = cursor.getString(1);
							String name = cursor.getString(2);
							int channelIndex = cursor.getInt(3);
							int channelMonitor = cursor.getInt(4);

							for (j = 0; j < nameCount; j++) {
								byte[] bid = new byte[1];
								System.arraycopy(bt_data, 4 + j * 28, bid, 0, 1);
								byte thisChannelIndex = bid[0];
								byte[] name_byte = new byte[24];
								System.arraycopy(bt_data, 8 + j * 28, name_byte, 0, 24);
								if (channelIndex == thisChannelIndex) {
									// Bytes are decoded with the platform default charset. trim()
									// also strips NUL padding, because it removes every character
									// up to U+0020 from both ends.
									String thisChannelName = new String(name_byte).trim();

									helper.updateChannel(camera.getUid(),//
											thisChannelIndex,//
											channelMonitor,//
											thisChannelName);
									Log.i("ChannelViewActivity", "thisChannelName = "
											+ thisChannelName + ", channelIndex = " + thisChannelIndex
											+ ", channelMonitor = " + channelMonitor);
									break;
								}
							}
						}
						cursor.close();
						db.close();
						reloadChannelList();
						/** 开启视频 */
						Log.e("ChannelViewActivity", "[showChannelView 六]");
						// Rebuilds the pages only when the payload held at least one record.
						showChannelView(true);
					}
				}
				break;

			// Always cancels the timeout dialog and hides loading, but acts on the result only for
			// a change this activity sent. The first 4 bytes are read as a little-endian int, so
			// bytes 00 00 00 00 give 0, which is treated as success.
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP:
				cancelDelayedDialog();
				loadingLayout.setVisibility(View.GONE);

				if (passwordChangePending) {
					passwordChangePending = false;

					byte[] data = new byte[4];
					System.arraycopy(bt_data, 0, data, 0, 4);
					int result = Packet.byteArrayToInt_Little(data);
					Log.i("ChannelViewActivity", " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + result);

					if (result == 0) {
						// On success the new password goes to the in-memory device and the
						// database. Channel 0 display is then stopped and restarted without
						// reconnecting.
						device.viewPassword = newDevPassword;

						DatabaseHelper helper = new DatabaseHelper(ChannelViewActivity.this);
						helper.updatePassword(device.uid, newDevPassword);

						/** 更新密码 */
						camera.TK_stopShow(0);// 0

						String authTokenKey = device.uid + "_auth_token";
						boolean isAuthTokened = (Boolean) Prefs.get(ChannelViewActivity.this, authTokenKey, false);
						LogUtils.E("ChannelViewActivity", "添加方式-5, isAuthToken = " + isAuthTokened
								+ ", key = " + authTokenKey);
						camera.TK_start(0, isAuthTokened ? 1 : 0);

						MessageDialog msgDlg = new MessageDialog(ChannelViewActivity.this, //
								getText(R.string.txt_Change_Password_Success).toString(),
								getText(R.string.ok).toString());
						msgDlg.setCanceledOnTouchOutside(false);
						msgDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						msgDlg.show();

						Button btnSingle = (Button) msgDlg.findViewById(R.id.btnSingle);
						btnSingle.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								msgDlg.dismiss();
							}
						});

					} else {
						// On failure the pending new password is reset to the current one, and the
						// device and database keep the old password.
						newDevPassword = devPassword;

						AlertDialog msgDlg = new MessageDialog(ChannelViewActivity.this, //
								getText(R.string.tips_edit_camera_fail).toString(),
								getText(R.string.ok).toString());
						msgDlg.setCanceledOnTouchOutside(false);
						msgDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						msgDlg.show();
					}
				}
				break;
			default:
				break;
			}

		}

	};

	/** 修改密码超时提示 */
	private Runnable delayDialogTask = new Runnable() {
		@Override
		public void run() {
			AppLog.debug("ChannelViewActivity", "==== delayRunDlg Run ====");
			// Runs 20 s after OK in the change-password dialog if no set-password response
			// arrived. It hides loading and shows a timeout message.
			timeoutPending = false;

			// 还是在主线程跟新UI
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingLayout.setVisibility(View.GONE);
				}
			});

			AlertDialog msgDlg = new MessageDialog(ChannelViewActivity.this, //
					getText(R.string.txtTimeout).toString(),
					getText(R.string.ok).toString());
			msgDlg.setCanceledOnTouchOutside(false);
			msgDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			msgDlg.show();
		}
	};

	/**
	 * Persists the skip flag before the change dialog opens, so the weak-password prompt does not
	 * come back even if the user then backs out. Back on release and Cancel both leave the
	 * activity through disconnectAndExit.
	 */
	@Override
	public void onModify() {
		passwordSkipped = true;
		Prefs.put(ChannelViewActivity.this, passwordCheckKey, true);
		passwordChangePending = false;

		final AlertDialog mModifyDialog = new AlertDialog.Builder(
				new ContextThemeWrapper(ChannelViewActivity.this, R.style.HoloAlertDialog)).create();
		mModifyDialog.setIcon(android.R.drawable.ic_menu_more);
		mModifyDialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					ChannelViewActivity.this.disconnectAndExit();
				}
				return false;
			}
		});
		final LayoutInflater inflater = mModifyDialog.getLayoutInflater();
		View row = inflater.inflate(R.layout.modify_security_code, null);
		mModifyDialog.setView(row);
		mModifyDialog.setCanceledOnTouchOutside(false);

		final EditText edtOldPassword = (EditText) row.findViewById(R.id.edtOldPassword);
		final EditText edtNewPassword = (EditText) row.findViewById(R.id.edtNewPassword);
		final EditText edtConfirmPassword = (EditText) row.findViewById(R.id.edtConfirmPassword);
		Button btnOK = (Button) row.findViewById(R.id.btnOK);
		Button btnCancel = (Button) row.findViewById(R.id.btnCancel);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loading and the 20-second timeout start before validation. Every failing check
				// cancels the timeout, hides loading and closes the dialog, so only a sent request
				// keeps the timeout armed.
				loadingLayout.setVisibility(View.VISIBLE);

				cancelDelayedDialog();

				handler.postDelayed(delayDialogTask, 20 * 1000);

				String oldPwd = edtOldPassword.getText().toString();
				String newPwd = edtNewPassword.getText().toString();
				String confirmPwd = edtConfirmPassword.getText().toString();

				AppLog.debug("ChannelViewActivity", "==== CheckPw easy password ====");

				if (0 == oldPwd.length() || 0 == newPwd.length()
						|| 0 == confirmPwd.length()) {
					cancelDelayedDialog();
					loadingLayout.setVisibility(View.GONE);
					mModifyDialog.dismiss();

					AlertMessageDialog msgDlg = new AlertMessageDialog(ChannelViewActivity.this, //
							getText(R.string.tips_all_field_can_not_empty).toString(),
							getText(R.string.ok).toString());
					msgDlg.setCanceledOnTouchOutside(false);
					msgDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					msgDlg.show();
				} else if (!oldPwd.equalsIgnoreCase(devPassword)) {
					// The old password is compared with devPassword ignoring case, while new and
					// confirm must match exactly.
					cancelDelayedDialog();
					loadingLayout.setVisibility(View.GONE);
					mModifyDialog.dismiss();

					AlertMessageDialog msgDlg = new AlertMessageDialog(ChannelViewActivity.this, //
							getText(R.string.tips_old_password_is_wrong).toString(),
							getText(R.string.ok).toString());
					msgDlg.setCanceledOnTouchOutside(false);
					msgDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					msgDlg.show();
				} else if (!newPwd.equals(confirmPwd)) {
					cancelDelayedDialog();
					loadingLayout.setVisibility(View.GONE);
					mModifyDialog.dismiss();

					AlertMessageDialog msgDlg = new AlertMessageDialog(ChannelViewActivity.this, //
							getText(R.string.tips_new_passwords_do_not_match).toString(),
							getText(R.string.ok).toString());
					msgDlg.setCanceledOnTouchOutside(false);
					msgDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					msgDlg.show();
				} else if (oldPwd.equalsIgnoreCase(confirmPwd)) {
					// Rejected when the new password equals the old one, ignoring case.
					cancelDelayedDialog();
					loadingLayout.setVisibility(View.GONE);
					mModifyDialog.dismiss();

					AlertMessageDialog msgDlg = new AlertMessageDialog(ChannelViewActivity.this, //
							getText(R.string.tips_old_password_is_sametonewpwd).toString(),
							getText(R.string.ok).toString());
					msgDlg.setCanceledOnTouchOutside(false);
					msgDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					msgDlg.show();
				} else if (newPwd.length() < 8 || newPwd.length() > 20 // 修改限制
						|| !AppUtils.isAlphanumericMixed(newPwd)) {
					// The new password must be 8 to 20 characters long and pass
					// AppUtils.isAlphanumericMixed. For example, a 7-character password is
					// rejected whatever its mix.
					cancelDelayedDialog();
					loadingLayout.setVisibility(View.GONE);
					mModifyDialog.dismiss();

					AlertMessageDialog msgDlg = new AlertMessageDialog(ChannelViewActivity.this, //
							getText(R.string.txt_Change_Password).toString(),
							getText(R.string.ok).toString());
					msgDlg.setCanceledOnTouchOutside(false);
					msgDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					msgDlg.show();
				} else {
					// When camera is null, nothing is sent but the dialog still closes, and
					// loading stays until the 20-second timeout fires.
					if (null != camera) {
						// send oldpwd + newpwd
						camera.changePassword(oldPwd, newPwd);
						// Only from this point is a set-password response treated as belonging to
						// this activity.
						newDevPassword = newPwd;
						passwordChangePending = true; // 消息接收
						AppLog.debug("ChannelViewActivity", "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
					}
					mModifyDialog.dismiss();
				}
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				disconnectAndExit();
				mModifyDialog.dismiss();
			}

		});
		mModifyDialog.show();
	}

	/**
	 * Declining the prompt is remembered per device, exactly as accepting it is in onModify.
	 */
	@Override
	public void cancel() {
		passwordSkipped = true;
		Prefs.put(ChannelViewActivity.this, passwordCheckKey, true);
	}

	/**
	 * setContentView replaces the whole layout and creates a new adapter, so every view field is
	 * bound again here. This must run before showChannelView, updateViewButtonStyles or any
	 * handler message uses the views.
	 */
	public void setupPortraitView() {
		Log.i("ChannelViewActivity", "[setupViewPort]");
		setContentView(R.layout.activity_channelview_port);
		connStatusButton = (Button) findViewById(R.id.btn_ConnectionStatus);

		// connect streamming problem
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		loadingLayout.setVisibility(View.VISIBLE);
		errorLayout = (RelativeLayout) findViewById(R.id.layout_err);
		retryLayout = (RelativeLayout) findViewById(R.id.layout_retry);
		errorLayout.setVisibility(View.GONE);
		retryLayout.setVisibility(View.GONE);
		retryButton = (ImageButton) findViewById(R.id.btn_retry);
		// The retry and error buttons' backgrounds must be AnimationDrawables, or these casts
		// throw ClassCastException; the animations start immediately and keep running.
		AnimationDrawable retryAnimation = (AnimationDrawable) retryButton.getBackground();
		retryAnimation.start();
		errPasswordButton = (ImageButton) findViewById(R.id.btn_errPW);
		AnimationDrawable errPasswordAnimation = (AnimationDrawable) errPasswordButton.getBackground();
		errPasswordAnimation.start();

		// control views
		view4Button = (ImageButton) findViewById(R.id.view4_btn);
		view6Button = (ImageButton) findViewById(R.id.view6_btn);
		view9Button = (ImageButton) findViewById(R.id.view9_btn);
		view2Button = (ImageButton) findViewById(R.id.view2_btn);
		viewButtonLayout = (LinearLayout) findViewById(R.id.btn_view_lyt);
		view4Button.setOnClickListener(this);
		view6Button.setOnClickListener(this);
		view9Button.setOnClickListener(this);
		view2Button.setOnClickListener(this);

		retryButton.setOnClickListener(retryClickListener);
		errPasswordButton.setOnClickListener(errPasswordClickListener);

		// custom viewpager attrs,
		viewPager = (ViewPager) findViewById(R.id.channelviewpager);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

		pagerAdapter = new ChannelPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);

		// 设置 record height
		ViewTreeObserver vto = viewPager.getViewTreeObserver();
		// The listener is never removed, so "vp_height" in Prefs is rewritten with the pager's
		// current height on every layout pass.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int height = viewPager.getHeight();
				Prefs.put(ChannelViewActivity.this, "vp_height", height);
			}
		});
		updateViewButtonStyles();
	}

	/** 展现视频 */
	public void showChannelView(boolean showCurrent) {

		/** 清除所有的Fragment */
		for (Fragment fragment : fragmentList) {
			// showChannelView starts here. It removes every added page fragment from the manager
			// and empties fragmentList, so the pages are always rebuilt from scratch from
			// channelList and viewMode.
			if (fragment.isAdded()) {

				Log.i("ChannelViewActivity", "fragment = " + fragment.getTag());
				FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
				trans.remove(fragment);
				trans.commitAllowingStateLoss();
			}
		}
		System.gc();
		fragmentList.clear();

		// Each mode puts channels on pages by monitor slot: with n tiles per page, page k holds
		// slots k·n to k·n+n-1. Slots at or beyond the last page (34 for VIEW_2, 36 for the
		// others) are dropped.
		Log.i("ChannelViewActivity", "Mode = " + viewMode);

		/** 根据视图进行分页显示 */
		switch (viewMode) {
		case VIEW_2: {
			ArrayList<ChannelInfo> channel01ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel02ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel03ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel04ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel05ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel06ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel07ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel08ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel09ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel10ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel11ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel12ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel13ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel14ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel15ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel16ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel17ArrayList = new ArrayList<ChannelInfo>();
			for (ChannelInfo channel : channelList) {
				if (channel.getChannelMonitor() < 2) {
					channel01ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 4) {
					channel02ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 6) {
					channel03ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 8) {
					channel04ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 10) {
					channel05ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 12) {
					channel06ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 14) {
					channel07ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 16) {
					channel08ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 18) {
					channel09ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 20) {
					channel10ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 22) {
					channel11ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 24) {
					channel12ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 26) {
					channel13ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 28) {
					channel14ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 30) {
					channel15ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 32) {
					channel16ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 34) {
					channel17ArrayList.add(channel);
				}
			}

			// The first page is always created, even when empty. Page k+1 is added if page k is
			// full or any later page has channels. In VIEW_4, slots 0–3 give a full page 0 and an
			// empty page 1, while slots 0–5 give two pages holding 4 and 2.
			currentFragment = ChannelFragment.create(device, channel01ArrayList, 0, 2, 2, 2, 1, true);
			fragmentList.add(currentFragment);
			if (channel01ArrayList.size() == 2
					|| (channel02ArrayList.size() + channel03ArrayList.size()
							+ channel04ArrayList.size() + channel05ArrayList.size()
							+ channel06ArrayList.size() + channel07ArrayList.size()
							+ channel08ArrayList.size() + channel09ArrayList.size()
							+ channel10ArrayList.size() + channel11ArrayList.size()
							+ channel12ArrayList.size() + channel13ArrayList.size()
							+ channel14ArrayList.size() + channel15ArrayList.size()
							+ channel16ArrayList.size() + channel17ArrayList.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel02ArrayList, 1, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			if (channel02ArrayList.size() == 2
					|| (channel03ArrayList.size() + channel04ArrayList.size()
							+ channel05ArrayList.size() + channel06ArrayList.size()
							+ channel07ArrayList.size() + channel08ArrayList.size()
							+ channel09ArrayList.size() + channel10ArrayList.size()
							+ channel11ArrayList.size() + channel12ArrayList.size()
							+ channel13ArrayList.size() + channel14ArrayList.size()
							+ channel15ArrayList.size() + channel16ArrayList.size()
							+ channel17ArrayList.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel03ArrayList, 2, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			if (channel03ArrayList.size() == 2
					|| (channel04ArrayList.size() + channel05ArrayList.size()
							+ channel06ArrayList.size() + channel07ArrayList.size()
							+ channel08ArrayList.size() + channel09ArrayList.size()
							+ channel10ArrayList.size() + channel11ArrayList.size()
							+ channel12ArrayList.size() + channel13ArrayList.size()
							+ channel14ArrayList.size() + channel15ArrayList.size()
							+ channel16ArrayList.size() + channel17ArrayList.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel04ArrayList, 3, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			if(channel04ArrayList.size() == 2
					|| (channel05ArrayList.size() + channel06ArrayList.size()+channel07ArrayList.size()
							+ channel08ArrayList.size() + channel09ArrayList.size()
							+ channel10ArrayList.size() + channel11ArrayList.size()
							+ channel12ArrayList.size() + channel13ArrayList.size()
							+ channel14ArrayList.size() + channel15ArrayList.size()
							+ channel16ArrayList.size() + channel17ArrayList.size()) > 0){
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel05ArrayList, 4, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			if(channel05ArrayList.size() == 2
					|| (channel06ArrayList.size()+channel07ArrayList.size()
							+ channel08ArrayList.size() + channel09ArrayList.size()
							+ channel10ArrayList.size() + channel11ArrayList.size()
							+ channel12ArrayList.size() + channel13ArrayList.size()
							+ channel14ArrayList.size() + channel15ArrayList.size()
							+ channel16ArrayList.size() + channel17ArrayList.size()) > 0){
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel06ArrayList, 5, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			if(channel06ArrayList.size() == 2
					|| (channel07ArrayList.size()+channel08ArrayList.size()
							+ channel09ArrayList.size() + channel10ArrayList.size()
							+ channel11ArrayList.size() + channel12ArrayList.size()
							+ channel13ArrayList.size() + channel14ArrayList.size()
							+ channel15ArrayList.size() + channel16ArrayList.size()
							+ channel17ArrayList.size()) > 0){
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel07ArrayList, 6, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			if(channel07ArrayList.size() == 2
					|| (channel08ArrayList.size()+channel09ArrayList.size()
							+ channel10ArrayList.size() + channel11ArrayList.size()
							+ channel12ArrayList.size() + channel13ArrayList.size()
							+ channel14ArrayList.size() + channel15ArrayList.size()
							+ channel16ArrayList.size() + channel17ArrayList.size()) > 0){
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel08ArrayList, 7, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			if(channel08ArrayList.size() == 2
					||(channel09ArrayList.size() + channel10ArrayList.size()
							+ channel11ArrayList.size() + channel12ArrayList.size()
							+ channel13ArrayList.size() + channel14ArrayList.size()
							+ channel15ArrayList.size() + channel16ArrayList.size()
							+ channel17ArrayList.size()) > 0){
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel09ArrayList, 8, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			if(channel09ArrayList.size() == 2
					||(channel10ArrayList.size() + channel11ArrayList.size()
							+ channel12ArrayList.size() + channel13ArrayList.size()
							+ channel14ArrayList.size() + channel15ArrayList.size()
							+ channel16ArrayList.size() + channel17ArrayList.size()) > 0){
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel10ArrayList, 9, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			if(channel10ArrayList.size() == 2
					||(channel11ArrayList.size() + channel12ArrayList.size()
							+ channel13ArrayList.size() + channel14ArrayList.size()
							+ channel15ArrayList.size() + channel16ArrayList.size()
							+ channel17ArrayList.size()) > 0){
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel11ArrayList, 10, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			if(channel11ArrayList.size() == 2
					||(channel12ArrayList.size() + channel13ArrayList.size()
							+ channel14ArrayList.size() + channel15ArrayList.size()
							+ channel16ArrayList.size() + channel17ArrayList.size()) > 0){
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel12ArrayList, 11, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			if(channel12ArrayList.size() == 2
					||(channel13ArrayList.size() + channel14ArrayList.size()
							+ channel15ArrayList.size() + channel16ArrayList.size()
							+ channel17ArrayList.size()) > 0){
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel13ArrayList, 12, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			if(channel13ArrayList.size() == 2
					||(channel14ArrayList.size()
							+ channel15ArrayList.size() + channel16ArrayList.size()
							+ channel17ArrayList.size()) > 0){
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel14ArrayList, 13, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			if(channel14ArrayList.size() == 2
					||(channel15ArrayList.size() + channel16ArrayList.size()
							+ channel17ArrayList.size()) > 0){
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel15ArrayList, 14, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			if(channel15ArrayList.size() == 2
					||(channel16ArrayList.size() + channel17ArrayList.size()) > 0){
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel16ArrayList, 15, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			if(channel16ArrayList.size() == 2
					||channel17ArrayList.size() > 0){
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel17ArrayList, 16, 2, 2, 2, 1, true);
				fragmentList.add(currentFragment);
			}
			break;
		}
		case VIEW_4: {

			ArrayList<ChannelInfo> channel01ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel02ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel03ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel04ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel05ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel06ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel07ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel08ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel09ArrayList = new ArrayList<ChannelInfo>();
			for (ChannelInfo channel : channelList) {
				if (channel.getChannelMonitor() < 4) {
					channel01ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 8) {
					channel02ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 12) {
					channel03ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 16) {
					channel04ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 20) {
					channel05ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 24) {
					channel06ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 28) {
					channel07ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 32) {
					channel08ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 36) {
					channel09ArrayList.add(channel);
				}
			}

			// Same paging rule with four tiles per page, up to nine pages; the remaining create
			// arguments are passed as given for this mode.
			currentFragment = ChannelFragment.create(device, channel01ArrayList, 0, 4, 4, 4, 2, true);
			fragmentList.add(currentFragment);
			if (channel01ArrayList.size() == 4
					|| (channel02ArrayList.size() + channel03ArrayList.size()
							+ channel04ArrayList.size() + channel05ArrayList.size()
							+ channel06ArrayList.size() + channel07ArrayList.size()
							+ channel08ArrayList.size() + channel09ArrayList.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel02ArrayList, 1, 4, 4, 4, 2, true);
				fragmentList.add(currentFragment);
			}
			if (channel02ArrayList.size() == 4
					|| (channel03ArrayList.size() + channel04ArrayList.size()
							+ channel05ArrayList.size() + channel06ArrayList.size()
							+ channel07ArrayList.size() + channel08ArrayList.size() + channel09ArrayList
								.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel03ArrayList, 2, 4, 4, 4, 2, true);
				fragmentList.add(currentFragment);
			}
			if (channel03ArrayList.size() == 4
					|| (channel04ArrayList.size() + channel05ArrayList.size()
							+ channel06ArrayList.size() + channel07ArrayList.size()
							+ channel08ArrayList.size() + channel09ArrayList.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel04ArrayList, 3, 4, 4, 4, 2, true);
				fragmentList.add(currentFragment);
			}
			if (channel04ArrayList.size() == 4
					|| (channel05ArrayList.size() + channel06ArrayList.size()
							+ channel07ArrayList.size() + channel08ArrayList.size() + channel09ArrayList
								.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel05ArrayList, 4, 4, 4, 4, 2, true);
				fragmentList.add(currentFragment);
			}
			if (channel05ArrayList.size() == 4
					|| (channel06ArrayList.size() + channel07ArrayList.size()
							+ channel08ArrayList.size() + channel09ArrayList.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel06ArrayList, 5, 4, 4, 4, 2, true);
				fragmentList.add(currentFragment);
			}
			if (channel06ArrayList.size() == 4
					|| (channel07ArrayList.size() + channel08ArrayList.size() + channel09ArrayList
							.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel07ArrayList, 6, 4, 4, 4, 2, true);
				fragmentList.add(currentFragment);
			}
			if (channel07ArrayList.size() == 4
					|| (channel08ArrayList.size() + channel09ArrayList.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel08ArrayList, 7, 4, 4, 4, 2, true);
				fragmentList.add(currentFragment);
			}
			if (channel08ArrayList.size() == 4 || channel09ArrayList.size() > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel09ArrayList, 8, 4, 4, 4, 2, true);
				fragmentList.add(currentFragment);
			}
			break;
		}
		case VIEW_6: {

			ArrayList<ChannelInfo> channel01ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel02ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel03ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel04ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel05ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel06ArrayList = new ArrayList<ChannelInfo>();
			for (ChannelInfo channel : channelList) {
				if (channel.getChannelMonitor() < 6) {
					channel01ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 12) {
					channel02ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 18) {
					channel03ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 24) {
					channel04ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 30) {
					channel05ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 36) {
					channel06ArrayList.add(channel);
				}
			}

			currentFragment = null;
			// Same paging rule with six tiles per page, up to six pages. This mode passes false as
			// the last create argument where the other modes pass true.
			currentFragment = ChannelFragment.create(device, channel01ArrayList, 0, 6, 6, 6, 3, false);
			fragmentList.add(currentFragment);
			if (channel01ArrayList.size() == 6
					|| (channel02ArrayList.size() + channel03ArrayList.size()
							+ channel04ArrayList.size() + channel05ArrayList.size() + channel06ArrayList
								.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel02ArrayList, 1, 6, 6, 6, 3, false);
				fragmentList.add(currentFragment);
			}
			if (channel02ArrayList.size() == 6
					|| (channel03ArrayList.size() + channel04ArrayList.size()
							+ channel05ArrayList.size() + channel06ArrayList.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel03ArrayList, 2, 6, 6, 6, 3, false);
				fragmentList.add(currentFragment);
			}
			if (channel03ArrayList.size() == 6
					|| (channel04ArrayList.size() + channel05ArrayList.size() + channel06ArrayList.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel04ArrayList, 3, 6, 6, 6, 3, false);
				fragmentList.add(currentFragment);
			}
			if (channel04ArrayList.size() == 6
					|| (channel05ArrayList.size() + channel06ArrayList.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel05ArrayList, 4, 6, 6, 6, 3, false);
				fragmentList.add(currentFragment);
			}
			if (channel05ArrayList.size() == 6 || channel06ArrayList.size() > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel06ArrayList, 5, 6, 6, 6, 3, false);
				fragmentList.add(currentFragment);
			}
			break;
		}
		case VIEW_9: {

			ArrayList<ChannelInfo> channel01ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel02ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel03ArrayList = new ArrayList<ChannelInfo>();
			ArrayList<ChannelInfo> channel04ArrayList = new ArrayList<ChannelInfo>();
			for (ChannelInfo channel : channelList) {
				if (channel.getChannelMonitor() < 9) {
					channel01ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 18) {
					channel02ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 27) {
					channel03ArrayList.add(channel);
				} else if (channel.getChannelMonitor() < 36) {
					channel04ArrayList.add(channel);
				}
			}

			currentFragment = null;
			// Same paging rule with nine tiles per page, up to four pages.
			currentFragment = ChannelFragment.create(device, channel01ArrayList, 0, 9, 9, 9, 3, true);
			fragmentList.add(currentFragment);
			if (channel01ArrayList.size() == 9
					|| (channel02ArrayList.size() + channel03ArrayList.size() + channel04ArrayList
							.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel02ArrayList, 1, 9, 9, 9, 3, true);
				fragmentList.add(currentFragment);
			}
			if (channel02ArrayList.size() == 9
					|| (channel03ArrayList.size() + channel04ArrayList.size()) > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel03ArrayList, 2, 9, 9, 9, 3, true);
				fragmentList.add(currentFragment);
			}
			if (channel03ArrayList.size() == 9 || channel04ArrayList.size() > 0) {
				currentFragment = null;
				currentFragment = ChannelFragment.create(device, channel04ArrayList, 3, 9, 9, 9, 3, true);
				fragmentList.add(currentFragment);
			}
			break;
		}
		default:
			break;
		}

		// Starts the page at the stored pageIndex before the adapter is told about the new list.
		// That index can point to a different page from item 0, which is selected below.
		if (pageIndex < fragmentList.size()) {
			if (showCurrent) {
				Log.e("ChannelViewActivity", "[startshowCurrentView 2]-indexPage = "
						+ pageIndex);
				fragmentList.get(pageIndex).show(true);
			}
		}
		pagerAdapter.notifyDataSetChanged();

		viewPager.setCurrentItem(0);
		// The indicator is wired only when there are at least two pages. The adapter's
		// onPageSelected is reached only through this indicator, so with one page pageIndex is
		// never updated.
		if (fragmentList.size() > 1) {
			pageIndicator.setViewPager(viewPager);
			pageIndicator.setOnPageChangeListener(pagerAdapter);
			pageIndicator.setVisibility(View.VISIBLE);
		} else {
			pageIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Stops and destroys only the page at pageIndex; the other pages are left as they are. Safe to
	 * call when the list is empty or shorter than pageIndex.
	 */
	public void stopShowingChannels() {
		Log.i("AAA", "stopshowAll: stopshowAllCh");
		if (fragmentList != null && fragmentList.size() > pageIndex
				&& fragmentList.get(pageIndex) != null) {
			Log.i("ChannelViewActivity", "stopshowAll: channelFragment != null, indexPage = "
					+ pageIndex);
			fragmentList.get(pageIndex).stopShow();
			fragmentList.get(pageIndex).destroyView();
		}
	}

	/**
	 * RESULT_OK (for example, back from the live view) re-registers the listener removed before
	 * launch. Request 2, the device editor, finishing with result code 1 closes this activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			camera.TK_registerIOTCListener(iotcListener);
		} else {
			if (requestCode == 2 && resultCode == 1) {
				finish();
			}
		}
	}

	/**
	 * Each mode button saves its mode id, which is the ViewMode ordinal, even when that mode is
	 * already active; it then returns without rebuilding. A real change falls through to stop the
	 * current page, reload, rebuild and restyle.
	 */
	@Override
	public void onClick(View v) {
		boolean isReload = true;
		switch (v.getId()) {
		case R.id.view2_btn:
			disableViewButtonsBriefly(); // 防止连续点击
			saveViewMode(0);
			if (viewMode == ViewMode.VIEW_2) {
				return;
			}
			viewMode = ViewMode.VIEW_2;
			break;
		case R.id.view4_btn:
			disableViewButtonsBriefly();
			saveViewMode(1);
			if (viewMode == ViewMode.VIEW_4) {
				return;
			}
			viewMode = ViewMode.VIEW_4;
			break;
		case R.id.view6_btn:
			disableViewButtonsBriefly();
			saveViewMode(2);
			if (viewMode == ViewMode.VIEW_6) {
				return;
			}
			viewMode = ViewMode.VIEW_6;
			break;
		case R.id.view9_btn:
			disableViewButtonsBriefly();
			saveViewMode(3);
			if (viewMode == ViewMode.VIEW_9) {
				return;
			}
			viewMode = ViewMode.VIEW_9;
			break;
		case R.id.bar_right_imgBtn:
			// The settings button opens EditDeviceActivity with request 2. It still stops and
			// rebuilds the pages, but skips reloading the channel table.
			isReload = false;
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", device.uid);
			bundle.putString("dev_uuid", device.uuid);
			bundle.putString("dev_nickname", device.nickname);
			bundle.putString("conn_status", device.connStatus);
			bundle.putString("view_acc", device.viewAccount);
			bundle.putString("view_pwd", device.viewPassword);
			bundle.putInt("camera_channel", device.channelIndex);

			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(ChannelViewActivity.this, EditDeviceActivity.class);
			startActivityForResult(intent, 2);
			break;
		default:
			break;
		}

		stopShowingChannels();

		if (isReload) {
			reloadChannelList();
		}

		/** 开启视频 */
		Log.e("ChannelViewActivity", "[showChannelView 一]");
		showChannelView(true);

		updateViewButtonStyles();
	}

	/**
	 * All setup is in initFromBundle. savedInstanceState is only passed to the superclass.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("ChannelViewActivity", "[onCreate]");
		initFromBundle(getIntent().getExtras());
	}

	/**
	 * Unregisters the receiver and listener and cancels the password timeout. delayConnectTask is
	 * not removed here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();

		unregisterReceiver(channelReceiver);
		cancelDelayedDialog();
		if (camera != null) {
			Log.i("TAG", "onDestroy run");
			camera.TK_unregisterIOTCListener(iotcListener);
		}
	}

	/**
	 * Back disconnects and finishes through disconnectAndExit, and then the key is still passed to
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			disconnectAndExit();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A new intent runs the full init again with its extras, including device lookup, receiver
	 * registration and connection.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		Log.e("ChannelViewActivity", "onNewIntent Run ");
		initFromBundle(bundle);
	}

	/**
	 * Stops the visible page so no stream keeps running while the activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("TAG", "onPause run");

		stopShowingChannels();
	}

	/**
	 * Finishes if init failed to find both the device and the camera. After the live view was
	 * launched, it reconnects with the stored credentials. The current page restarts after a 1000
	 * ms delay.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Log.e("ChannelViewActivity", "[onResume]-mCamera = " + camera + ", mDevice = " + device
				+ ", mIsPushing = " + isPushing);

		if ((camera != null) && (device != null)) {
			if (isPushing) {
				camera.TK_disconnect();

				/** 填写取到的Device密码 */
				if (hasAuthKey) {
					camera.TK_connect(devUid, device.viewAccount, device.viewPassword, authKeyValue);
				} else {
					camera.TK_connect(devUid, device.viewAccount, device.viewPassword);
				}
				String authTokenKey = devUid + "_auth_token";

				boolean isAuthTokened = (Boolean) Prefs.get(ChannelViewActivity.this, authTokenKey, false);
				LogUtils.E("ChannelViewActivity", "添加方式-6, isAuthToken = " + isAuthTokened + ", key = "
						+ authTokenKey);
				camera.TK_start(0, isAuthTokened ? 1 : 0);
			}
		} else {
			finish();
		}

		/** 开启视频 */
		if (pageIndex < fragmentList.size()) {
			Log.e("ChannelViewActivity", "[startshowCurrentView 1]-indexPage = "
					+ pageIndex);
			fragmentList.get(pageIndex).startShowDelayed(1000);
		}
	}
}
