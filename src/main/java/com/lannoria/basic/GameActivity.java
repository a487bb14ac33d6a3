/*
 * Starts the Cocos2d-x game screen from data the launching activity put in its intent. It restores
 * login JSON, sets the current game id and version, and loads the native library either from a
 * downloaded file or from the bundled "game" library. It then inserts the lobby's side button into
 * the engine view and initializes the platform. When the platform reports code 1011, it runs the
 * bonus ad entry and, if both configs allow and no group data arrived, downloads the lobby XML.
 */
package com.lannoria.basic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.ZenDefine;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.platform.ttgame.ad.AdHelper;
import com.lannoria.platform.ttgame.update.DeltaPathUtil;
import com.lannoria.platform.ttgame.update.UpdateVersionControl;
import com.lannoria.platform.ttgame.util.PathUtil;
import com.lannoria.slidingmenu.SlidingItem;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * 引擎的Activity
 */
public class GameActivity extends Cocos2dxActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		//设置新的pid
		mPid = PROCESS_BASIC;
		Intent intent = getIntent();
		SlidingItem item = null;
		String loginInfo = null;
				
		/* 获取上个activity的intent,并解包出来 */
		if (intent != null) {
			item = intent.getParcelableExtra(GAME_INFO);
			loginInfo = intent.getStringExtra(LOGIN_INFO);
		}
		
		if (TextUtils.isEmpty(loginInfo) == false) {
			ZenUserInfo.getInstance().setJsonUserInfo(BaseHelper.string2JSON(loginInfo));
		}
		
		// Without a game item the current AppConfig game id is kept and only its version is
		// refreshed.
		if (item != null)
			AppConfig.setGameInfo(item.gameId, UpdateVersionControl.getNowVersion(item.gameId));
		else
			AppConfig.setGameInfo(AppConfig.gameId, UpdateVersionControl
					.getNowVersion(AppConfig.gameId));
		
		// launcherType records which library was loaded: 1 for the downloaded file, 0 for the
		// bundled library.
		if (DeltaPathUtil.checkResFile(AppConfig.gameId, UpdateVersionControl
				.getNowVersion(AppConfig.gameId))) {
			ZenDefine.launcherType = 1;
			System.load(PathUtil.getDestLibFileName(AppConfig.gameId));
		} else {
			ZenDefine.launcherType = 0;
			System.loadLibrary("game");
		}
		
		/* 调用init()获得View对象，插入侧边栏按钮 */
		lobby.insertSideBarButton(init(), getSlidingMenu());
		/* 配置检查，设置引擎主页面关闭后，是否可以打开左侧边栏 */
		checkEnableLobby();
		Cocos2dxHelper.init(context, this);
		platform.init(context, new ZenCallback() {
			
			@Override
			public void onFinished(int code, String message) {
				
				switch (code) {
				case 1011:
					AdHelper.bonusAdEntry();
					
					//由build_game 设置打开游戏轮播框
					boolean enable = getLobbyEnableConfig();
					if (enable && AppConfig.lobbyEnable && groupData == null) {
						// The random number and timestamp appended as a query make every request
						// URL differ, so no cached response is reused.
						new DownloadXmlTask().execute(AppConfig.lobbyXmlUrl + "?" + Math.random()*10000 + System.currentTimeMillis());
					}
					
					break;
				}
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ending the process here also unloads the native library loaded in onCreate.
		Cocos2dxHelper.terminateProcess();
	}
}
