/*
 * Builds game-styled dialogs. Builder stores texts, button labels, listeners and flags, and
 * create() inflates the chosen layout and fills only the views that layout contains. Every lookup
 * by id except contentPanel is null-checked, so a layout may omit the title, image, message, hint
 * or any button. Texts and buttons follow one rule: null hides the view, otherwise it is shown.
 * show() runs create() and then Dialog.show().
 */
package com.lannoria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoria.plugin.R;

/**
 * 游戏风格的对话框，由 {@link Builder} 创建。
 * 布局默认为 dialog_game，可换成含相同 id 的其他布局（dialog_purchase、dialog_update、dialog_sdk）：
 * button1 确定、button2 取消、button3 中间按钮，btn_finish 为右上角关闭按钮。
 */
public class LannoRiaDialog extends Dialog {

	/**
	 * Builder always passes SMSDialogStyle as the theme.
	 */
	public LannoRiaDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {

		private Context context;
		/**
		 * Used by create(), so setLayoutResID only takes effect when it is called before create().
		 */
		private int layoutResID = R.layout.dialog_game;
		private CharSequence title;
		/**
		 * 0 means no title image, and create() then hides iv_title.
		 */
		private int titleImage;
		private CharSequence message;
		private CharSequence messageHint;
		private View view;

		/** 按钮文字为 null 表示不显示该按钮，空串表示保留布局中的样式 */
		private CharSequence positiveText;
		private CharSequence negativeText;
		private CharSequence neutralText;
		/**
		 * A null listener makes its button cancel the dialog instead of calling back.
		 */
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnClickListener neutralListener;

		/**
		 * Passed to Dialog.setCancelable in create(), which decides whether the back key cancels
		 * the dialog.
		 */
		private boolean cancelable = true;
		/** 点击按钮后是否自动关闭 */
		private boolean dismissable = true;
		private DialogInterface.OnCancelListener onCancelListener;
		/**
		 * Only sets btn_finish visibility; the click handler is installed even when the button is
		 * hidden.
		 */
		private boolean cancelButtonVisibility = true;
		private View.OnClickListener cancelButtonListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setLayoutResID(int layoutResID) {
			this.layoutResID = layoutResID;
			return this;
		}

		public Builder setTitle(int titleId) {
			// getText keeps any styling in the string resource, unlike getString.
			return setTitle(context.getText(titleId));
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setTitleImage(int resId) {
			this.titleImage = resId;
			return this;
		}

		public Builder setMessage(int messageId) {
			this.message = context.getText(messageId);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setMessageHint(CharSequence messageHint) {
			this.messageHint = messageHint;
			return this;
		}

		/**
		 * 自定义内容，加在 contentPanel 中
		 */
		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getText(textId), listener);
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			// The negative button has only a resource-id setter and the neutral button only a
			// CharSequence setter.
			this.negativeText = context.getText(textId);
			this.negativeListener = listener;
			return this;
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			this.neutralText = text;
			this.neutralListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setDismissable(boolean dismissable) {
			this.dismissable = dismissable;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			this.onCancelListener = onCancelListener;
			return this;
		}

		/**
		 * 关闭按钮（btn_finish）是否显示，默认显示
		 */
		public Builder setCancelButtonVisibility(boolean visible) {
			this.cancelButtonVisibility = visible;
			return this;
		}

		/**
		 * 关闭按钮的点击事件，不设置时点击取消对话框
		 */
		public Builder setCancelButtonListener(View.OnClickListener listener) {
			this.cancelButtonListener = listener;
			return this;
		}

		public LannoRiaDialog create() {
			// Each call makes a new dialog, so calling create() twice gives two dialogs that share
			// the same listeners and custom view.
			final LannoRiaDialog dialog = new LannoRiaDialog(context, R.style.SMSDialogStyle);
			// Must run before setContentView at the end of this method; Android throws if a window
			// feature is requested after content is set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Inflated with the dialog's themed context and no parent, so layout_* attributes on
			// the XML root are not applied.
			View layout = LayoutInflater.from(dialog.getContext()).inflate(layoutResID, null);

			TextView tvTitle = (TextView) layout.findViewById(R.id.tv_title);
			if (tvTitle != null) {
				setText(tvTitle, title);
			}
			ImageView ivTitle = (ImageView) layout.findViewById(R.id.iv_title);
			if (ivTitle != null) {
				if (titleImage != 0) {
					ivTitle.setImageResource(titleImage);
					ivTitle.setVisibility(View.VISIBLE);
				} else {
					ivTitle.setVisibility(View.GONE);
				}
			}
			TextView tvMessage = (TextView) layout.findViewById(R.id.message);
			if (tvMessage != null) {
				setText(tvMessage, message);
			}
			TextView tvMessageHint = (TextView) layout.findViewById(R.id.message_hint);
			if (tvMessageHint != null) {
				setText(tvMessageHint, messageHint);
			}
			// contentPanel is looked up only when a custom view was set.
			if (view != null) {
				((ViewGroup) layout.findViewById(R.id.contentPanel)).addView(view);
			}

			// Each id is paired with its DialogInterface constant, which reaches the listener as
			// 'which': button1 positive, button2 negative, button3 neutral.
			setupButton(dialog, layout, R.id.button1, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			setupButton(dialog, layout, R.id.button2, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			setupButton(dialog, layout, R.id.button3, neutralText, neutralListener, DialogInterface.BUTTON_NEUTRAL);

			View btnFinish = layout.findViewById(R.id.btn_finish);
			if (btnFinish != null) {
				btnFinish.setVisibility(cancelButtonVisibility ? View.VISIBLE : View.GONE);
				// A custom listener replaces the default cancel, so the dialog stays open unless
				// that listener closes it.
				if (cancelButtonListener != null) {
					btnFinish.setOnClickListener(cancelButtonListener);
				} else {
					btnFinish.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// cancel() rather than dismiss(), so the OnCancelListener set below is
							// notified.
							dialog.cancel();
						}
					});
				}
			}

			dialog.setContentView(layout);
			dialog.setCancelable(cancelable);
			// A null listener here simply leaves no cancel callback.
			dialog.setOnCancelListener(onCancelListener);
			return dialog;
		}

		public LannoRiaDialog show() {
			LannoRiaDialog dialog = create();
			dialog.show();
			return dialog;
		}

		/**
		 * Visibility is set in both branches, overriding whatever the layout XML declared.
		 */
		private void setText(TextView textView, CharSequence text) {
			if (text != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			} else {
				textView.setVisibility(View.GONE);
			}
		}

		/**
		 * 按钮点击：有监听时回调，可关闭时关闭对话框；无监听时取消对话框
		 */
		private void setupButton(final LannoRiaDialog dialog, View layout, int id, CharSequence text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) layout.findViewById(id);
			if (button == null) {
				return;
			}
			// Null hides the button completely; an empty string shows it with the layout's own
			// label.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			if (text.length() > 0) {
				button.setText(text);
			}
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no listener, the click cancels the dialog, which also fires
					// onCancelListener, and dismissable is ignored.
					if (listener == null) {
						dialog.cancel();
						return;
					}
					listener.onClick(dialog, which);
					// For example, after setDismissable(false) with a positive listener, a click
					// calls listener.onClick(dialog, BUTTON_POSITIVE) and the dialog stays shown.
					if (dismissable) {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
