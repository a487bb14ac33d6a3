/*
 * Decides and drives game updates, both whole APKs and resource deltas. Server JSON goes through
 * checkUpdateApk or checkUpdateDelta, which store the download URL in UpdateVersionControl and
 * either start the download service or post UpdateMsgWhat messages to the handler. Those checks
 * also set type, which excuteUpdate uses to install the APK or unzip a full or incremental delta,
 * so a check must run before any download or install call. Download progress arrives as broadcasts
 * on the package-name action through DownloadReceiver, and delta results arrive through the
 * InstallDeltaListener callbacks, which advance stored versions or clear files.
 */
package com.lannoria.platform.ttgame.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lannoria.dialog.DialogHelper;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.platform.ttgame.update.UpdateHandler.UpdateMsgWhat;
import com.lannoria.platform.ttgame.util.PathUtil;
import com.lannoria.plugin.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class UpdateHelper implements DeltaInstallUtil.InstallDeltaListener {

	/**
	 * Intent extra keys copied from the current activity to the next one in reStartGame.
	 */
	protected static final String LOGIN_INFO = "login_info";

	protected static final String GAME_INFO = "game_info";

	protected static final String GROUP_DATA = "group_data";	

	public static final String TAG = "UpdateHelper";

	/**
	 * reStartGame casts this to Activity, so restarting needs an Activity context.
	 */
	private final Context c;
	private DownloadReceiver receiver;
	private Handler handler;
	/**
	 * Newest version from the last delta check; stored as the ready version when a download
	 * completes.
	 */
	private String readyVersion;

	public enum UpdateType{
		ApkUpdate,
		FstDelta,
		NextDelta
	}

	/**
	 * Null until a check method runs; excuteUpdate switches on it, which throws
	 * NullPointerException while it is null.
	 */
	private UpdateType type;

	public Context getContext() {
		return c;
	}

	public UpdateHelper(Context c){
		this.c  = c;
		setHandler(new UpdateHandler(Looper.getMainLooper() ,this));
	}

	public void setHandler(Handler handler){
		this.handler = handler;
	}

	//this is for checking

	public void checkUpdateApk(boolean showTip){
		UpdateRequest request = new UpdateRequest();
		request.requestApkUpdateServer(this,showTip);
	}
	public void checkUpdateDelta(boolean showTip){
		UpdateRequest request = new UpdateRequest();
		request.requestDeltaUpdateServer(this);
	}

	//this is for getJSON*******************************************/
	protected boolean checkUpdateApk(JSONObject updateJson){
		// ret: 1 optional update, 2 forced update; auto == 1 starts the download without asking
		boolean isSomethingDownloading =false;
		// A missing ret reads as 0, so nothing is offered and false is returned.
		int ret = updateJson.optInt("ret");
		type=UpdateType.ApkUpdate;

		if(ret == 1 || ret ==2){

			// Without an SD card a forced update shows a tip, and both ret values return true
			// although nothing downloads.
			if(!BaseHelper.isSdCardMounted()){
				if(ret==2){
					DialogHelper.showDialog(c,BaseHelper.getString( R.string.update_without_sdcard_tip));
				}
				return true;
			}
			String newVer = updateJson.optString("newestVer");
			String updateUrl = updateJson.optString("newUrl");
			if(!TextUtils.isEmpty(updateUrl)){
				String apkName = ApkInstallUtil.buildApkName(newVer);
				// The URL is the server base plus a name built from the version;
				// checkDownloadFileComplete later takes that last segment as the local file name.
				String downloadUrl = updateUrl +apkName;
				UpdateVersionControl.setDownloadUrl(AppConfig.gameId, downloadUrl);
				String message = updateJson.optString("announce");
				// Only optional updates with auto == 1 and no file on disk download silently;
				// forced updates always show a dialog, with isReady set when the file already
				// exists.
				if(ret == 1 && !checkDownloadFileComplete()&&updateJson.optInt("auto") == 1){
					startDownloadService();
					isSomethingDownloading = true;
				}else{
					if(ret==2){
						sendHandlerMessage(UpdateMsgWhat.ShowMustUpdate,message,checkDownloadFileComplete());
					}else{
						sendHandlerMessage(UpdateMsgWhat.ShowRecommendUpdate,message,checkDownloadFileComplete());
					}
					isSomethingDownloading = true;
				}
			}
		}
		return isSomethingDownloading;
	}

	protected void checkUpdateDelta(JSONObject updateJson){
		int ret = updateJson.optInt("ret");
		// With no delta offered, downloaded zips are cleared, and unused resources are removed
		// only when the previous and current versions differ.
		if(ret != 1 && ret != 2){
			DeltaPathUtil.clearDownloadZipFile(PathUtil.getDownloadRootPath());
			if(!UpdateVersionControl.getPreVersion(AppConfig.gameId).equalsIgnoreCase(
					UpdateVersionControl.getNowVersion(AppConfig.gameId))){
				DeltaInstallUtil.removeUnUseDeltaRes(c,AppConfig.gameId,this);
			}
			return;
		}
		// optInt then valueOf, so a missing newestVer becomes "0".
		readyVersion =String.valueOf(updateJson.optInt("newestVer"));
		String url; 
		// A patch is used only if the server marks one and resources for the current version exist
		// on disk; otherwise the full package is fetched.
		if(updateJson.optInt("isPatch")==1&&
				DeltaPathUtil.checkResFile(AppConfig.gameId, UpdateVersionControl.getNowVersion(AppConfig.gameId))){
			url = updateJson.optString("patchUrl");
			type = UpdateType.NextDelta;
		}else{
			url = updateJson.optString("allUrl");
			type = UpdateType.FstDelta;
		}

		if(!TextUtils.isEmpty(url)){
			UpdateVersionControl.setDownloadUrl(AppConfig.gameId, url);
			// Already downloaded but not yet installed: keep any recorded ready version, show the
			// installer and install at once.
			if(!UpdateVersionControl.getNowVersion(AppConfig.gameId).equalsIgnoreCase(readyVersion) &&
					checkDownloadFileComplete()){
				if(TextUtils.isEmpty(UpdateVersionControl.getReadyVersion(AppConfig.gameId)))
					UpdateVersionControl.setReadyVersion(AppConfig.gameId, readyVersion);
				sendHandlerMessage(UpdateMsgWhat.ShowInstallDelta, 0);
				excuteUpdate();
			}else{
				String message = updateJson.optString("announce");
				// Auto download needs Wi-Fi; otherwise the dialogs always pass isReady false.
				if(updateJson.optInt("auto") == 1&&BaseHelper.isWifiConnect()){
					startDownloadService();
				}else{
					if(ret==2){
						sendHandlerMessage(UpdateMsgWhat.ShowMustUpdate,message,false);
					}else{
						sendHandlerMessage(UpdateMsgWhat.ShowRecommendUpdate,message,false);
					}

				}

			}
		}
	}
	//end getJSON*******************************************/

	public boolean checkDownloadFileComplete(){
		// Only the URL's last segment is used, e.g. a URL ending in game_12.zip checks the
		// download root plus "game_12.zip", joined without an added separator.
		String fileName = new File(UpdateVersionControl.getDownloadUrl(AppConfig.gameId)).getName();
		String filePath = PathUtil.getDownloadRootPath()+fileName;
		return new File(filePath).exists();
	}

	public void startDownloadService(){
		// A file already on disk skips downloading; for deltas the installer dialog is shown
		// before installing.
		if(checkDownloadFileComplete()){
			if(UpdateType.ApkUpdate!=type) //check the patch file need install
				sendHandlerMessage(UpdateMsgWhat.ShowInstallDelta, 0);
			excuteUpdate();
			return ;
		}else{
			Intent intent = new Intent("com.lannoria.download.IDownloadService");
			intent.setPackage(c.getPackageName());
			intent.putExtra("type", 6);
			intent.putExtra("url", UpdateVersionControl.getDownloadUrl(AppConfig.gameId));
			intent.putExtra("pathkey", PathUtil.getDownloadRootPath());
			// The package name is also the action DownloadReceiver filters on.
			intent.putExtra("actionkey", c.getPackageName());
			c.startService(intent);
			// Unregistering first keeps repeated starts from stacking receivers.
			unRegisterDownloadReceiver();
			registerDownloadReceiver();
		}
	}
	/**
	 * for dialog start excute excuteUpdate
	 */
	public void excuteUpdate(){
		switch (type) {
		case ApkUpdate:
			updateApkFile();
			break;
		case NextDelta:
		case FstDelta:
			updateDelta();
			break;
		default:
			break;
		}
	}
	@Deprecated
	public void excuteUpdate(UpdateType type){
		this.type = type;
		excuteUpdate();
	}

	private void updateApkFile(){
		final String apkName = new File(UpdateVersionControl.getDownloadUrl(AppConfig.gameId)).getName();
		ApkInstallUtil.installApk(apkName, PathUtil.getDownloadRootPath());
	}

	private void updateDelta(){
		if(type == UpdateType.FstDelta){
			DeltaInstallUtil.unZipFstDelta(this,this,c, AppConfig.gameId, UpdateVersionControl.getDownloadUrl(AppConfig.gameId),
					UpdateVersionControl.getReadyVersion(AppConfig.gameId));
		}else{
			DeltaInstallUtil.unZipNextDelta(this,this,c, AppConfig.gameId, UpdateVersionControl.getDownloadUrl(AppConfig.gameId),
					UpdateVersionControl.getReadyVersion(AppConfig.gameId));
		}

	}

	private void registerDownloadReceiver(){
		receiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(c.getPackageName());
		// Broadcasts are accepted only from senders holding the package's DOWNLOAD permission.
		c.registerReceiver(receiver, filter, c.getPackageName() + ".permission.DOWNLOAD", null);
	}

	private void unRegisterDownloadReceiver(){
		if(receiver!=null){
			c.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	public class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			handleIntent(intent);
		}

		private void handleIntent(Intent intent) {
			// This c is the outer helper's context; the onReceive parameter does not reach this
			// method.
			if (intent == null ||c==null)
				return;
			if (intent.getAction().equals(c.getPackageName())) {
				// Types: 0 progress, 1 download finished, 9 delete the download root.
				int type = intent.getIntExtra("type", -1);
				final String url = intent.getStringExtra("url");
				// On completion the ready version is saved and the receiver dropped before the URL
				// check, so this happens even without a url extra.
				if(1==type){
					UpdateVersionControl.setReadyVersion(AppConfig.gameId, readyVersion);
					unRegisterDownloadReceiver();
				}
				if(TextUtils.isEmpty(url))return;

				switch (type) {
				case 0:
					sendHandlerMessage(UpdateMsgWhat.Progress,intent.getStringExtra("process_detail")
							,intent.getLongExtra("process_progress", 0));
					break;
				case 1:					
					// Already unregistered above, so this call finds receiver null and does
					// nothing.
					unRegisterDownloadReceiver();
					sendHandlerMessage(UpdateMsgWhat.CompleteDownload);
					break;

				case 9:
					//deleteFile
					BaseHelper.deleteFile(new File(PathUtil.getDownloadRootPath()));
					break;
				}
			}
		}

	}

	/**
	 * Each argument lands under its type's key and other types are ignored; a repeated type keeps
	 * the last one. Example: (Progress, "12%", 12L) sets KEY_String and KEY_Long. With no handler
	 * nothing is sent.
	 */
	public void sendHandlerMessage(UpdateMsgWhat w,Object ...objs){
		if(handler!=null){
			Message msg = new Message();
			Bundle b =new Bundle();
			msg.what = w.ordinal();

			for(Object o : objs){
				if(o instanceof String){
					b.putString(UpdateHandler.KEY_String, (String)o);
				}else if(o instanceof Long){
					b.putLong(UpdateHandler.KEY_Long, (Long)o);
				}else if(o instanceof Integer){
					b.putInt(UpdateHandler.KEY_Int, (Integer)o);
				}else if(o instanceof Boolean){
					b.putBoolean(UpdateHandler.KEY_Bool,(Boolean)o);
				}
			}
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	public void reStartGame(){
		Activity a = (Activity)c;
		Intent intent = a.getIntent();
		Intent nextIntent = null;
		try {

			// Relaunches into the other of the two game activity classes, so the current one can
			// finish while the next starts.
			if(intent.getComponent().getClassName().contains("GameActivity1")){
				nextIntent = new Intent(c, Class.forName("com.lannoria.basic.GameActivity"));
			}else{
				nextIntent = new Intent(c, Class.forName("com.lannoria.basic.GameActivity1"));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Group data, game info and login JSON are copied so the new activity starts with the same
		// session.
		ArrayList<Parcelable> listGroup = intent.getParcelableArrayListExtra(GROUP_DATA);
		nextIntent.putParcelableArrayListExtra(GROUP_DATA, listGroup);
		Parcelable gameInfo = intent.getParcelableExtra(GAME_INFO);
		nextIntent.putExtra(GAME_INFO, gameInfo);
		JSONObject jsonLogin =  ZenUserInfo.getInstance().getJsonUserInfo();
		if (jsonLogin != null) {
			nextIntent.putExtra(LOGIN_INFO, jsonLogin.toString());
		}

		a.startActivity(nextIntent);
		a.finish();
	}

	public UpdateType getType(){
		return type;
	}

	@Override
	public void onDeltaInstalled(String errorStr ,String url) {
		// Success promotes the ready version to current; failure removes unused resources and
		// clears the ready version's files and the downloaded package.
		if(TextUtils.isEmpty(errorStr)){
			UpdateVersionControl.replaceVersion(AppConfig.gameId,
					UpdateVersionControl.getNowVersion(AppConfig.gameId),
					UpdateVersionControl.getReadyVersion(AppConfig.gameId));
		}else{
			DeltaInstallUtil.removeUnUseDeltaRes(c,AppConfig.gameId,null);
			DeltaPathUtil.clearFile(AppConfig.gameId,UpdateVersionControl.getReadyVersion(AppConfig.gameId));
			DeltaPathUtil.clearDownloadFile(AppConfig.gameId,new File(UpdateVersionControl.getDownloadUrl(AppConfig.gameId)).getName());
		}

	}

	@Override
	public void onUnuseDeltaResDeled() {
		// Passes the current version as both the old and new version.
		UpdateVersionControl.replaceVersion(AppConfig.gameId,
				UpdateVersionControl.getNowVersion(AppConfig.gameId),
				UpdateVersionControl.getNowVersion(AppConfig.gameId));
	}


}
