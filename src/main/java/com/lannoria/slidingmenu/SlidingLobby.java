/*
 * Shows a side-menu lobby of games and moves each one through numeric states: 1 not downloaded, 2
 * downloading, 3 paused, 4 installing and 5 installed. SlidingAdapter holds the parsed groups and
 * each item's status. Taps either launch an installed game, offer a download, or start, pause or
 * resume one by sending an intent to a download service. Each service request re-registers a
 * DownloadReceiver, whose broadcasts update progress and status and unzip the finished package.
 * The unzip callback adds the game to group 0, records its id in preferences and offers to launch
 * it. A side button toggles a SlidingMenu and shakes on a timer while the menu is closed.
 */
package com.lannoria.slidingmenu;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lannoria.banner.BannerDialog;
import com.lannoria.basic.BaseActivity;
import com.lannoria.dialog.DialogHelper;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.ttgame.ad.AdHelper;
import com.lannoria.platform.ttgame.update.DeltaInstallUtil;
import com.lannoria.platform.ttgame.update.DeltaPathUtil;
import com.lannoria.platform.ttgame.update.UpdateVersionControl;
import com.lannoria.platform.ttgame.util.PathUtil;
import com.lannoria.platform.ttgame.util.PreferencesGameUtils;
import com.lannoria.slidingfragment.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SlidingLobby extends LinearLayout implements SlidingAdapter.OnControlListener,
		DeltaInstallUtil.InstallDeltaListener {
	/**
	 * Preference file name and keys; GAME_LIST holds comma-terminated game ids such as "3,17,",
	 * and GAME_SELECT holds the id of the last launched game.
	 */
	public static final String PREFERENCE_NAME = "365youSDKLobby";
	public static final String GAME_LIST = "game_list";
	public static final String GAME_SELECT = "game_select";

	
	/**
	 * insertSideBarButton multiplies this by 999 to get the repost delay in milliseconds, so the
	 * default 10 gives 9990 ms.
	 */
	protected static int shakeTim = 10;//摇动间隔(秒)
	/**
	 * Static, so it is shared by every lobby instance; showRecommend shows nothing while it is
	 * false.
	 */
	protected static boolean lobbyEnable = false;


	protected static void setShakeTim(int tim){
		shakeTim = tim;
	}

	public static boolean isLobbyEnable() {
		return lobbyEnable;
	}

	public static void setLobbyEnable(boolean lobbyEnable) {
		SlidingLobby.lobbyEnable = lobbyEnable;
	}

	SlidingAdapter mAdapter;
	public SlidingAdapter getmAdapter() {
		return mAdapter;
	}

	ImageButton sideBtn;
	public ImageButton getSideBtn() {
		return sideBtn;
	}

	LayoutInflater mInflater;
	/**
	 * The inflater is kept in mInflater because showPopupWindow reuses it; an InflateException is
	 * only printed, and construction still completes.
	 */
	public SlidingLobby(Context context) {
		super(context);
		try {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mInflater.inflate(R.layout.sliding_menu_content, this, true);
		} catch (InflateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null list leaves the view with no adapter; otherwise a new SlidingAdapter is built with
	 * this view as its control listener.
	 */
	public void setSlidingMenu(List<SlidingXmlParser.Entry> groupData) {
		if (groupData != null) {
			mAdapter = new SlidingAdapter(getContext(), groupData, this);
		} else {
			mAdapter = null;
		}

		ExpandableListView listView = (ExpandableListView) findViewById(R.id.lv_sliding_menu);
		listView.setAdapter(mAdapter);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setGroupIndicator(null);
		listView.setChildIndicator(null);

		// Child taps launch installed items (5) and offer a download for uninstalled ones (1);
		// other states are ignored, and returning false leaves the default click handling in
		// place.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				SlidingAdapter adapter = (SlidingAdapter) parent.getExpandableListAdapter();
				SlidingItem item = (SlidingItem) adapter.getChild(groupPosition,
						childPosition);

				// 5: 已安装, 1: 未安装
				if (item.getStatus() == 5) {
					startGameActivity(item);
				} else if (item.getStatus() == 1) {
					showTipsDialog(item);
				}

				return false;
			}
		});

		// 默认展开前两个Group组
		if (groupData != null && groupData.size() > 1) {
			listView.expandGroup(0);
			listView.expandGroup(1);
		}
	}

	/**
	 * The first child of group 0 counts as complete without any file check; every other item
	 * passes only if DeltaPathUtil finds its resource files for the version UpdateVersionControl
	 * reports.
	 */
	protected boolean checkGameIntegrity(SlidingItem item) {
		if (item.equals(mAdapter.getChild(0, 0))) {
			return true;
		}

		return DeltaPathUtil.checkResFile(item.gameId, UpdateVersionControl.getNowVersion(item.gameId,item.version));
	}

	/**
	 * Nothing happens for the game already running (AppConfig.gameId). A failed integrity check
	 * clears the item's files and, on confirmation, removes it from group 0 and restarts its
	 * download as a fresh start (type 6).
	 */
	public void startGameActivity(final SlidingItem item) {
		if (AppConfig.gameId != item.gameId) {
			if (!checkGameIntegrity(item)) {
				//此时为了去掉已经下载过的更新包
				DeltaPathUtil.clearFile(item.gameId, item.version);
				DialogHelper.showDialog(getContext(), getResources().getString(R.string.retry_download),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((SlidingXmlParser.Entry) mAdapter.getGroup(0)).items.remove(item);
							mAdapter.setStatus(item.url, 2);
							startDownloadService(getContext(), 6,
									item.gameId, item.url);
							mAdapter.notifyDataSetChanged();
						}
					});
			} else if (isExistRejectStatus()) {
				DialogHelper.showDialog(getContext(), R.string.reject_install_status);
			} else {
				// The chosen id is saved before launch, and the launch itself only happens when
				// the context is a BaseActivity.
				PreferencesGameUtils.getInstance(PREFERENCE_NAME).saveInt(
						GAME_SELECT, item.gameId);
				mAdapter.notifyDataSetChanged();
				if (getContext() instanceof BaseActivity) {
					try {
						((BaseActivity) getContext()).startGameActivity(mAdapter.getGroupData(), item);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	// 是否有正在下载(2)或正在安装(4)的游戏
	protected boolean isExistRejectStatus(){
		// Walks every child of every group and stops at the first status 2 or 4.
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			for (int j = 0; j < mAdapter.getChildrenCount(i); j++) {
				SlidingItem item = (SlidingItem) mAdapter.getChild(i, j);
				if (item.getStatus() == 2
						|| item.getStatus() == 4) {
					return true;
				}
			}
		} 
		return false;
	}

	// 继承OnControlListener
	public void onClick(int groupPosition, int childPosition,
			ImageView imageview, View convertView, ViewGroup parent) {
		// Called by the adapter for a tap on an item's control; installed items get the popup
		// menu, and the others change state before the service is told.
		SlidingItem item = (SlidingItem) mAdapter.getChild(groupPosition,
				childPosition);

		if (item.getStatus() == 5) {
			showPopupWindow(imageview, item);
		} else {
			// 状态: 1 未下载, 2 下载中, 3 暂停; 服务类型: 6 开始, 3 暂停, 5 继续
			switch (item.getStatus()) {
			case 1:
				mAdapter.setStatus(item.url, 2);
				startDownloadService(getContext(), 6, item.gameId,
						item.url);
				break;
			case 2:
				mAdapter.setStatus(item.url, 3);
				startDownloadService(getContext(), 3, item.gameId,
						item.url);
				break;
			case 3:
				mAdapter.setStatus(item.url, 2);
				startDownloadService(getContext(), 5, item.gameId,
						item.url);
				break;
			}
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Confirming marks the item as downloading and starts a fresh download; cancelling changes
	 * nothing.
	 */
	protected void showTipsDialog(final SlidingItem item) {
		DialogHelper.showDialog(getContext(), item.label, item.tips, R.string.update_install, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAdapter.setStatus(item.url, 2);
				startDownloadService(getContext(), 6, item.gameId,
						item.url);
			}
		}, false);
	}

	protected void showPopupWindow(View v, final SlidingItem item) {
		View popupView = mInflater.inflate(
				R.layout.sliding_popup_window, null);
		// The background drawable, outside touch and focus together let a touch outside the popup
		// close it.
		final PopupWindow popupWindow = new PopupWindow(popupView,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		// The offsets put the popup's left edge 5 px right of the anchor and its top level with
		// the anchor's top, because showAsDropDown measures from the anchor's bottom-left.
		popupWindow.showAsDropDown(v, v.getWidth() + 5, -v.getHeight());

		ListView listView = (ListView) popupView.findViewById(R.id.lv_popup);
		listView.setAdapter(new ArrayAdapter<String>(getContext(),
				R.layout.simple_text, R.id.tv_item, getResources()
						.getStringArray(R.array.popup_title_stringarray)));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 launches the game, row 1 shows a toast, and any other row does nothing;
				// the popup is closed after every row tap.
				switch (position) {
				case 0:
					startGameActivity(item);
					break;
				case 1:
					Toast.makeText(getContext(), "该功能暂不开放", Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
				}

				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
	}

	/**
	 * Adds a full-height transparent strip to root with sideBtn at its left centre, then ties the
	 * shake timer and the button's rotation to the menu's open and close events.
	 */
	public void insertSideBarButton(final FrameLayout root,
			final SlidingMenu sm) {
		final RelativeLayout sideLayout = new RelativeLayout(getContext());
		sideBtn = new ImageButton(getContext());
		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		sideBtn.setImageResource(R.drawable.sidebar_jump_btn);
		sideBtn.setLayoutParams(lp);
		sideBtn.setBackgroundResource(android.R.color.transparent);
		
		final Handler shakeHandler = new Handler(Looper.getMainLooper());
		// Starts the shake loop at once and keeps the Runnable so the open listener can cancel it
		// and the close listener can post the same instance again.
		final Runnable runnable = addPostShakeAnim(sideLayout, sideBtn, shakeHandler, null, (shakeTim * 999));
		sideLayout.setBackgroundResource(android.R.color.transparent);
		sideLayout.addView(sideBtn);
		root.addView(sideLayout, FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.FILL_PARENT);

		// 180 degrees marks the closed state; onOpen turns the button back to 0.
		rotationImageButton(sideBtn, 180);

		sm.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
				addPostShakeAnim(sideLayout, sideBtn, shakeHandler, runnable, (shakeTim * 999));
				rotationImageButton(sideBtn, 180);
			}
		});

		sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				shakeHandler.removeCallbacks(runnable);
				rotationImageButton(sideBtn, 0);
			}
		});

		// The same button both opens the menu and returns to the content.
		sideBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!sm.isMenuShowing()) {
					sm.showMenu();
				} else {
					sm.showContent();
				}
			}
		});
	}
	
	/**
	 * Finds this app's process by package name and reports true only for IMPORTANCE_BACKGROUND; if
	 * the process is not listed, the result is false.
	 */
	public boolean isBackground(Context context) {
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	        if (appProcess.processName.equals(context.getPackageName())) {
	            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
	                return true;
	            }else{
	                return false;
	            }
	        }
	    }
	    return false;
	}
	

	/**
	 * Reuses the given Runnable or builds one that posts itself again every delayTim, so the loop
	 * continues until removeCallbacks is called. The animation is skipped while in the background,
	 * but the timer keeps running.
	 */
	private Runnable addPostShakeAnim(final View parent,final View v,final Handler handler, Runnable runnable, final long delayTim){

		if(runnable == null){
			runnable = new Runnable(){
				@Override
				public void run() {
					if(isBackground(getContext())){
						//进入后台后放弃动画播放
					}else{
						//未进入后台正常播放动画
						Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.sidebar_button_shake);
						v.startAnimation(anim);	
					}
					handler.postDelayed(this, delayTim);
				}
			};
		}

		handler.postDelayed(runnable, delayTim);
		return runnable;
	}

	/**
	 * API 11 and later rotate the view itself; older versions replace the image with a rotated
	 * copy of banner_sidebar_btn and do nothing if that bitmap fails to decode.
	 */
	@SuppressLint("NewApi")
	private void rotationImageButton(ImageButton ib, float degree) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ib.setRotation(degree);
		} else {
			Resources res = getContext().getResources();
			Bitmap bitmap = BitmapFactory.decodeResource(res,
					R.drawable.banner_sidebar_btn);
			if (bitmap == null) {
				return;
			}

			Matrix matrix = new Matrix();
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			matrix.setRotate(degree);
			Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
					height, matrix, true);
			ib.setImageBitmap(rotateBitmap);
		}
	}

	/**
	 * Runs only on Wi-Fi with the lobby enabled, and returns true only when a banner was shown.
	 */
	public boolean showRecommend(){
		boolean hasRecommend = false;
		if(BaseHelper.isWifiConnect() && isLobbyEnable()){
			final List<SlidingItem> itemList = checkSupportRecommend();
			if(itemList.size() > 0){
				hasRecommend = true;
				String[] logoUrls = new String[itemList.size()];
				for (int i = 0; i < logoUrls.length; i++) {
					logoUrls[i] = itemList.get(i).logoUrl;
				}

				BannerDialog banner = new BannerDialog(BaseHelper.getContext(), logoUrls, new BannerDialog.OnItemClickListener() {

					// A tap starts a fresh download for the tapped index and opens the menu when
					// it is closed; this requires the context to be a BaseActivity.
					@Override
					public boolean onItemClick(int index ,View root) {
						mAdapter.setStatus(itemList.get(index).url, 2);
						startDownloadService(getContext(), 6,
								itemList.get(index).gameId, itemList.get(index).url);
						BaseActivity ba = (BaseActivity) getContext();
						if (!ba.getSlidingMenu().isMenuShowing()) {
							ba.showSlidingMenu();
						}
						return true;
					}

				}
				);
				banner.show();
			}
		}

		return hasRecommend;
	}

	/**
	 * Group 0 is skipped. The LinkedHashSet keeps the first-seen order and keeps one copy of items
	 * that are equal by SlidingItem.equals and hashCode across groups; only items that are not
	 * installed and are marked isRecommend are returned.
	 */
	private List<SlidingItem> checkSupportRecommend(){
		List<SlidingItem> itemList = new ArrayList<SlidingItem>();

		Set<SlidingItem> items = new LinkedHashSet<SlidingItem>();
		for (int g = 1; g < mAdapter.getGroupCount(); g++) {
			items.addAll(((SlidingXmlParser.Entry) mAdapter.getGroup(g)).items);
		}

		Iterator<SlidingItem> it = items.iterator();
		SlidingItem item;		
		while(it.hasNext()){
			item = it.next();
			if(item.status != 5){
				if(item.isRecommend)
					itemList.add(item);
			}
		}

		return itemList;
	}


	// 开始服务下载
	private void startDownloadService(Context context, int downloadType,
			int gameId, String url) {
		// 重新下载前清除旧文件
		if(downloadType == 6)
		{
			DeltaPathUtil.clearDownloadFile(gameId, new File(url).getName());
			DeltaPathUtil.clearFile(gameId, UpdateVersionControl.getNowVersion(gameId));
		}
		
		
		AdHelper.requestAdEntry(20, String.valueOf(gameId));
		Intent downloadIntent = new Intent(
				"com.lannoria.download.IDownloadService");
		// The explicit package makes the service intent resolve only inside this app.
		downloadIntent.setPackage(context.getPackageName());
		downloadIntent.putExtra("type", downloadType);
		downloadIntent.putExtra("url", url);
		downloadIntent.putExtra("pathkey", PathUtil.getDownloadRootPath());
		downloadIntent.putExtra("actionkey", BaseHelper.getContext()
				.getPackageName());
		context.startService(downloadIntent);

		// The receiver is replaced after every request, so the current instance is the one the
		// field points to.
		unregisterDownloadReceiver(context);
		registerDownloadReceiver(context);
	}

	/**
	 * Turns download-service broadcasts into adapter updates for the item that matches the URL.
	 */
	public class DownloadReceiver extends BroadcastReceiver {

		Context context;

		@Override
		public void onReceive(Context context, Intent intent) {
			handleIntent(intent);
		}

		/**
		 * Broadcasts with no intent or an empty URL are dropped before any refresh; unknown types
		 * still refresh the list.
		 */
		private void handleIntent(Intent intent) {
			if (intent == null)
				return;

			final int downloadType = intent.getIntExtra("type", -1);
			String url = intent.getStringExtra("url");

			if (TextUtils.isEmpty(url))
				return;

			switch (downloadType) {
			case 0:// 下载进度
				long progress = intent.getLongExtra("process_progress", 0);
				// The long progress value is cast to int before it is stored.
				mAdapter.setProgress(url, (int) progress);
				break;
			case 9:// 暂停
				mAdapter.setStatus(url, 3);
				break;
			case 6:// 下载中
				mAdapter.setStatus(url, 2);
				break;
			case 1:// 下载完成,开始安装
				mAdapter.setStatus(url, 4);
				// The item is marked installing before the unzip starts, so isExistRejectStatus
				// blocks launches until onDeltaInstalled changes the state.
				installRes(url);
				break;
			}

			mAdapter.notifyDataSetChanged();
		}
	}

	public void unregisterDownloadReceiver(Context context) {
		if (downloadReceiver != null) {
			context.unregisterReceiver(downloadReceiver);
		}
	}

	DownloadReceiver downloadReceiver;

	/**
	 * Listens for the app's package name as the action and accepts only senders holding
	 * "<package>.permission.DOWNLOAD".
	 */
	private void registerDownloadReceiver(Context context) {
		downloadReceiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BaseHelper.getContext().getPackageName());
		context.registerReceiver(downloadReceiver, filter, BaseHelper.getContext().getPackageName() + ".permission.DOWNLOAD", null);
	}

	/**
	 * Passes this view as the InstallDeltaListener, so the result arrives in onDeltaInstalled.
	 */
	private void installRes(String url) {
		SlidingItem item = mAdapter.getItem(url);
		DeltaInstallUtil.unZipFstDelta(null, this, getContext(), item.gameId,
				url, String.valueOf(item.version));
	}


	/**
	 * The prompt is skipped while another item is still downloading or installing; confirming
	 * launches the game.
	 */
	protected void showUnzipFinishDialog(final SlidingItem item) {
		if (!isExistRejectStatus()) {
			String tips = item.label + getResources().getString(R.string.game_install_complete);
			DialogHelper.showDialog(getContext(), null, tips, R.string.update_button, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startGameActivity(item); 
				}
			}, false);
		}
	}

	@Override
	public void onUnuseDeltaResDeled() {
	}

	/**
	 * On error, the unused delta resources and the ready version's files are removed before the
	 * main-thread update. On success, the item joins group 0, its version is recorded and its
	 * status becomes 5.
	 */
	@Override
	public void onDeltaInstalled(final String errorStr, final String url) {
		final SlidingItem item = mAdapter.getItem(url);

		if (!TextUtils.isEmpty(errorStr)) {
			DeltaInstallUtil.removeUnUseDeltaRes(getContext(), item.gameId,
					null);
			DeltaPathUtil.clearFile(item.gameId,
					UpdateVersionControl.getReadyVersion(item.gameId));
		}

		BaseHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(errorStr)) {
					((SlidingXmlParser.Entry) mAdapter.getGroup(0)).items.add(item);
					String gameList = PreferencesGameUtils.getInstance(
							PREFERENCE_NAME).getString(GAME_LIST, "");
					// The leading comma stops partial matches: with "3,17," the search for ",7,"
					// in ",3,17," fails, so 7 is appended, while ",17," is found and nothing is
					// added.
					if (("," + gameList).indexOf("," + item.gameId + ",") < 0) {
						gameList += item.gameId + ",";
						PreferencesGameUtils.getInstance(PREFERENCE_NAME)
								.saveString(GAME_LIST, gameList);
					}

					UpdateVersionControl.replaceVersion(item.gameId, "",
							String.valueOf(item.version));
					mAdapter.setStatus(url, 5);
					showUnzipFinishDialog(mAdapter.getItem(url));
				} else {
					// A failed install returns the item to not downloaded, so a later tap offers
					// the download again.
					mAdapter.setStatus(url, 1);
					DialogHelper.showDialog(getContext(), R.string.install_error);
				}
				
				// The list is refreshed only while the app is not in the background.
				if(!SlidingLobby.this.isBackground(getContext())){
					mAdapter.notifyDataSetChanged();
				}
				
			}
		});

	}

}
