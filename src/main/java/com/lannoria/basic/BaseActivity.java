/*
 * Hosts a sliding left-hand lobby menu around the app's screens and forwards lifecycle events to
 * the platform singleton. onCreate builds a handler for messages sent through the JNI bridge, sets
 * up the platform, bridge and lobby, fills the lobby from intent group data when present, then
 * configures the menu. DownloadXmlTask can later refill the lobby from an XML feed and re-check
 * whether the menu is enabled. A full wake lock is held from onResume to onPause, and
 * startGameActivity passes lobby data and login info on to a game activity.
 */
package com.lannoria.basic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.ZenDefine;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.platform.ttgame.update.UpdateVersionControl;
import com.lannoria.slidingfragment.R;
import com.lannoria.slidingmenu.SlidingItem;
import com.lannoria.slidingmenu.SlidingLobby;
import com.lannoria.slidingmenu.SlidingXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 基础Activity
 *
 */
public class BaseActivity extends SlidingFragmentActivity{
	protected LannoRiaPlatform platform;
	protected Context context;
	protected SlidingLobby lobby;
	protected Handler handler;
	PowerManager.WakeLock wakeLock;
	/**
	 * Picks the class startGameActivity launches: PROCESS_BASIC gives GameActivity1,
	 * PROCESS_ANOTHER gives GameActivity.
	 */
	protected int mPid;
	protected static final int REQUEST_CODE = 100;
	protected static final int RESULT_CODE = 101;
	protected static final int PROCESS_BASIC = 0;
	protected static final int PROCESS_ANOTHER = 1;
	/**
	 * Intent extra keys shared between the launching activity and the game activity that reads
	 * them.
	 */
	protected static final String GROUP_DATA = "group_data";
	protected static final String GAME_INFO = "game_info";
	protected static final String LOGIN_INFO = "login_info";
	/**
	 * 下载xml文件
	 */
	public class DownloadXmlTask extends AsyncTask<String, Void, ArrayList<SlidingXmlParser.Entry>> {
		private static final String TAG = "DownloadXmlTask";
				
		@Override
		protected ArrayList<SlidingXmlParser.Entry> doInBackground(String... urls) {
			try {
				SlidingXmlParser parser = new SlidingXmlParser();
				// Only the first URL is parsed. On a network or parse error the message is logged
				// and null is returned, which onPostExecute ignores, leaving the lobby unchanged.
				return parser.parse(urls[0]);
			} catch (IOException e) {
				Log.e(TAG, context.getResources().getString(R.string.connection_error));
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				Log.e(TAG, context.getResources().getString(R.string.xml_error));
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<SlidingXmlParser.Entry> result) {
			if (result!=null) {
				// onPostExecute runs on the UI thread, so the lobby and menu can be changed
				// directly.
				setSlidingLobby(result);
				checkEnableLobby();
			}
		}
	}
	/**
	 * Stays null when the intent carries no group data, which lets GameActivity download the lobby
	 * XML instead.
	 */
	public ArrayList<SlidingXmlParser.Entry> groupData = null;
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		// Returning false passes the message on to the Handler's own handleMessage, which does
		// nothing here.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what) {
				case ZenDefine.SHOW_SLIDING_MENU:
					showSlidingMenu();
					break;
				case ZenDefine.REJECT_FADE_SLIDING_MENU:
					getSlidingMenu().setSlidingEnabled(false);
					break;
				case ZenDefine.RESUME_FADE_SLIDING_MENU:
					// Skipped while the lobby is disabled, so this message cannot undo the lock
					// set by checkEnableLobby.
					if (SlidingLobby.isLobbyEnable()) 
						getSlidingMenu().setSlidingEnabled(true);
					break;
				case ZenDefine.EXIT_WITH_SHOW_SLIDING_MENU:
					exitGame();
					break;
				}				
					
				return false;
			}
		});
		/* 初始化平台 */
		platform = LannoRiaPlatform.getInstance();
		platform.setContext(context);
		
		/* 获取检查游戏版本信息 */
		UpdateVersionControl.isHighDefaultVer(AppConfig.gameId);
		
		/* 初始化C++与Java通信 */
		LannoRiaPlatformJNI.setContext(context);
		LannoRiaPlatformJNI.setHandler(handler);
		/* 初始化侧边栏 */
		lobby = new SlidingLobby(context);
		
		/* 通过intent获取整个轮播框信息groupData */
		if (getIntent() != null)
			groupData = getIntent().getParcelableArrayListExtra(GROUP_DATA);
		
		/* 创建侧边栏  */
		if (groupData != null) {
			// Intent data turns on the lobby flag and fills the lobby before setSlidingMenu
			// attaches the lobby view.
			SlidingLobby.setLobbyEnable(true);
			setSlidingLobby(groupData);
		}
		
		setSlidingMenu();
		/* WakeLock设置是保持屏幕常亮 */
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created once here. onResume acquires it and onPause releases it, so the screen stays on
		// only while the activity is in front.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
	}
	/**
	 * A missing asset or missing lobby_enable key gives false, because parseBoolean returns false
	 * for null and for anything but "true" in any letter case.
	 */
	public boolean getLobbyEnableConfig() {
		Properties properties = new Properties();
		try {
			InputStream is = getAssets().open("build_game.properties");
			properties.load(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String lobbyEnableCfg = properties.getProperty("lobby_enable");
		boolean lobbyEnable = Boolean.parseBoolean(lobbyEnableCfg);
		
		return lobbyEnable;
	}
	/**
	 * 检测轮播框是否开启
	 */
	protected void checkEnableLobby() {
		// Both swiping and the side button follow the static lobby flag.
		if (SlidingLobby.isLobbyEnable()) {
			getSlidingMenu().setSlidingEnabled(true);
			lobby.getSideBtn().setVisibility(View.VISIBLE);
		} else {
			getSlidingMenu().setSlidingEnabled(false);
			lobby.getSideBtn().setVisibility(View.GONE);
		}
	}
	/**
	 * 设置侧边栏
	 */
	private void setSlidingMenu() {
		// 设置模式
		SlidingMenu menu = this.getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		// 设置阴影
		menu.setShadowDrawable(R.drawable.shadow_right);
		// 设置渐入渐出效果的值
		menu.setFadeDegree(0.85f);
		// 设置渐入渐出效果
		menu.setFadeEnabled(true);
		// 设置侧边栏的宽度
		menu.setBehindWidthRes(R.dimen.side_width);
		// 设置手势模式
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// The lobby view becomes the content behind the main view.
		this.setBehindContentView(lobby);
	}

	/**
	 * 重新设置侧边栏
	 */
	private void setSlidingLobby(ArrayList<SlidingXmlParser.Entry> result) {
		lobby.setSlidingMenu(result);
	}

	/**
	 * 启动游戏
	 */
	public void startGameActivity(List<SlidingXmlParser.Entry> result,
			SlidingItem item) throws ClassNotFoundException {

		// Both game classes are looked up by name. Login JSON is sent as text only when present,
		// and this activity finishes after the launch.
		Intent intent = null;
		if (mPid == PROCESS_BASIC)
			intent = new Intent(context, Class.forName("com.lannoria.basic.GameActivity1"));
		else if (mPid == PROCESS_ANOTHER)
			intent = new Intent(context, Class.forName("com.lannoria.basic.GameActivity"));
		
		intent.putParcelableArrayListExtra(GROUP_DATA, (ArrayList<? extends Parcelable>) result);
		intent.putExtra(GAME_INFO, item);
		JSONObject loginJson = ZenUserInfo.getInstance().getJsonUserInfo();
		
		if (loginJson != null) {
			intent.putExtra(LOGIN_INFO, loginJson.toString());
		}
		/* 启动游戏Activity */
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The menu is redrawn 388 ms after resuming.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getSlidingMenu().invalidate();
			}
		}, 388);
		
		
		wakeLock.acquire();
		platform.onResume();
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
		platform.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		platform.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		lobby.unregisterDownloadReceiver(this);
		platform.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		platform.onWindowFocusChanged(hasFocus);
	}

	@Override    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {    
		super.onActivityResult(requestCode, resultCode, data);
        platform.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Time of the last back press that opened the menu. Starting at 0 makes the first press always
	 * count as the first of a pair.
	 */
	private long exitTime = 0;
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
	         // Every key-up event is consumed.
	         return true;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A true result from showRecommend ends handling. Otherwise a press more than 2000 ms
			// after the last recorded one opens the menu and shows a toast, and a press within
			// 2000 ms finishes. For example, presses at 10000 and 11500 ms finish, but presses at
			// 10000 and 12500 ms only repeat the toast.
			if (lobby.showRecommend() == false) {
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					exitTime = System.currentTimeMillis();
					showSlidingMenu();
					BaseHelper.showToast(R.string.exit_key);
				} else {
					finish();
				}
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	/**
	 * Applies the same two-press rule as the back key, for the exit message from the native side.
	 */
	public void exitGame() {
		if (lobby.showRecommend() == false) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				exitTime = System.currentTimeMillis();
				showSlidingMenu();
				BaseHelper.showToast(R.string.exit_key);
			} else {
				finish();
			}
		}
	}
	public void showSlidingMenu() {
		SlidingMenu menu = this.getSlidingMenu();
		// Does nothing when the menu is already open or the lobby is disabled.
		if (menu.isMenuShowing() || !SlidingLobby.isLobbyEnable() )
			return;
		menu.showMenu();		
	}
}
