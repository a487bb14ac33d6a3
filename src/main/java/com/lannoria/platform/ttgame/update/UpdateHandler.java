/*
 * Turns update messages posted to this handler into dialogs and progress views. Each message's
 * what is an UpdateMsgWhat ordinal, and its Bundle holds at most one value under each KEY_
 * constant. handleMessage records the kind in nowWhat before dispatching, and showDownloadUI and
 * its cancel listener read that field. The widget fields are filled only when a dialog is built,
 * so Progress and CompleteDownload act on the views of the last dialog shown. Button presses call
 * back into the helper to start the download service, install, or re-check deltas.
 */
package com.lannoria.platform.ttgame.update;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannoria.dialog.LannoRiaDialog;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.plugin.R;

public class UpdateHandler extends Handler {
	/**
	 * Bundle keys, one per value type, so a message carries at most one String, Long, Int and
	 * Bool.
	 */
	public static final String KEY_String="KEY_String";
	public static final String KEY_Long="KEY_Long";
	public static final String KEY_Int="KEY_Int";
	public static final String KEY_Bool="KEY_Bool";
	UpdateHelper helper;

	/**
	 * Messages carry only the ordinal and handleMessage indexes values() with it, so reordering or
	 * inserting constants changes what a sent message means.
	 */
	public enum UpdateMsgWhat{
		Progress,
		ShowMustUpdate,
		ShowRecommendUpdate,
		CompleteDownload,
		ShowInstallDelta,
		EndInstallDelta
	}

	/**
	 * These constructors leave helper unset, while every dialog method calls helper.getContext().
	 */
	@Deprecated
	public UpdateHandler(){
		super();
	}
	@Deprecated
	public UpdateHandler(Looper l){
		super(l);
	}

	public UpdateHandler(Looper l ,UpdateHelper helper){
		super(l);
		this.helper = helper;
	}

	/**
	 * Views of the current dialog; null until the first dialog is built and replaced by each later
	 * one.
	 */
	TextView mTextView;
	Button updateButton;
	ProgressBar progressBar;
	CircleProgressBar cProgressBar;
	Dialog dialog;
	/**
	 * Read again later by the cancel listener, so at that moment it holds whichever message was
	 * handled last, for example Progress once downloads report.
	 */
	private UpdateMsgWhat nowWhat;

	/**
	 * isReady means the package is already on disk, so the positive button installs instead of
	 * downloading; mustUpdate wires the cancel button to the quit prompt.
	 */
	public void showDownloadUI(final boolean isReady ,boolean mustUpdate ,String updateMsg) {
		
		// Only one dialog is tracked, so an open one is closed before the field is overwritten.
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}

		LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(helper.getContext());
		builder.setLayoutResID(R.layout.dialog_update);

		if(isReady) {
			builder.setCancelButtonVisibility(true);
			builder.setMessage(helper.getContext().getText(R.string.update_apk_exist));
		}else{
			builder.setMessage(updateMsg);
		}


		// The download branch swaps the button for the progress bar using the fields assigned
		// below, which belong to this dialog.
		builder.setPositiveButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(isReady){
					helper.excuteUpdate();
				}else{
					helper.startDownloadService();
					updateButton.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
		builder.setNeutralButton("", null);
		builder.setDismissable(false);
		builder.setCancelable(false);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				// Cancelling during a download only tells the user it continues in the background;
				// cancelling an APK offer otherwise moves on to a delta check without tips.
				if(nowWhat==UpdateMsgWhat.Progress) {
					BaseHelper.showToast(R.string.update_background);
				}else{
					BaseHelper.showToast(R.string.update_cancel);
					if(helper.getType() == UpdateHelper.UpdateType.ApkUpdate){
						helper.checkUpdateDelta(false);
					}

				}
			}
		});
		if(mustUpdate){
			builder.setCancelButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCancelTips(helper.getContext());
				}
			});
		}
		dialog = builder.create();
		dialog.show();
		Window window = dialog.getWindow();

		mTextView = (TextView) window.findViewById(R.id.progress_text);
		progressBar = (ProgressBar) window.findViewById(R.id.progress_update);
		updateButton = (Button) window.findViewById(R.id.button1);
		if(isReady){
			updateButton.setBackgroundResource(R.drawable.btn_go_install);
		}

		// Outside a running download the bar stays hidden until Progress messages make it visible.
		if(nowWhat == UpdateMsgWhat.Progress){
			updateButton.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}else{
			progressBar.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Replaces any open dialog with a non-cancellable installer whose circular bar also receives
	 * refreshProgress updates, plus a looping frame animation.
	 */
	private void showInstallDeltaUI() {
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
		dialog = new Dialog(helper.getContext(), R.style.SMSDialogStyle);
		dialog.setContentView(R.layout.dialog_installer);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		cProgressBar = (CircleProgressBar) dialog.findViewById(R.id.progress_update);
		AnimationDrawable frameAnim = 
				(AnimationDrawable)helper.getContext().getResources().getDrawable(R.drawable.dialog_install_animlist);
		ImageView iv_loading = (ImageView)dialog.findViewById(R.id.iv_loading);
		iv_loading.setImageDrawable(frameAnim);
		frameAnim.start();
	}


	private void showCancelTips(final Context c){
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				LannoRiaPlatformJNI.exitGame("1");			
			}

		};
		LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(c);
		builder.setMessage(c.getString(R.string.update_cancel_tips));

		// The ok text sits on the negative button, which carries the exit listener; the
		// cancel-labelled positive button only closes the prompt.
		builder.setPositiveButton(R.string.cancel, null);
		builder.setNegativeButton(R.string.ok, positiveListener);
		LannoRiaDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Reached from the button set up on CompleteDownload; the bar is reset to 0 before the helper
	 * installs.
	 */
	private void switchToInstall() {
		updateButton.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		mTextView.setVisibility(View.VISIBLE);
		mTextView.setText("");
		progressBar.setProgress(0);
		helper.excuteUpdate();
	}



	/**
	 * Each view is touched only if some dialog has created it; fields from a dismissed dialog are
	 * still updated.
	 */
	private void refreshProgress(int progress ,String text ,int visible){
		if(progressBar!=null){
			progressBar.setVisibility(visible);
			progressBar.setProgress(progress);
		}
		if(cProgressBar!=null){
			cProgressBar.setVisibility(visible);
			cProgressBar.setProgress(progress);
		}
		if(mTextView!=null){
			mTextView.setVisibility(visible);
			mTextView.setText(text);
		}

	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		// A what outside the enum range throws ArrayIndexOutOfBoundsException here.
		nowWhat = UpdateMsgWhat.values()[msg.what];
		switch (nowWhat) {
		case Progress:
			// The Long extra is narrowed to int; with no Long in the bundle it reads 0.
			refreshProgress((int)(msg.getData().getLong(KEY_Long, 0)),msg.getData().getString(KEY_String), View.VISIBLE);
			break;
		case ShowMustUpdate:
			showDownloadUI(msg.getData().getBoolean(KEY_Bool),true,msg.getData().getString(KEY_String));
			break;
		case ShowRecommendUpdate:
			showDownloadUI(msg.getData().getBoolean(KEY_Bool),false,msg.getData().getString(KEY_String));
			break;
		case CompleteDownload:
			// Fills the bar to 100 and hides bar and text, then turns the button into the install
			// trigger.
			refreshProgress(100,"", View.GONE);
			if(updateButton!=null){
				updateButton.setBackgroundResource(R.drawable.btn_go_install);
				updateButton.setVisibility(View.VISIBLE);
				updateButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						switchToInstall();
					}
				});
			}
			break;
		case ShowInstallDelta:
			showInstallDeltaUI();
			break;
		case EndInstallDelta:
			// An empty or missing error means the delta installed and the game restarts; any text
			// only closes the installer dialog.
			String error = msg.getData().getString(KEY_String);
			if(TextUtils.isEmpty(error))
				helper.reStartGame();
			else
				if(dialog!=null)
					dialog.dismiss();
			break;

		default:
			break;
		}
	}
}
