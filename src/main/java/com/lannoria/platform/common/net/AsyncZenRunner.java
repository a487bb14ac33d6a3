/*
 * Runs HTTP requests off the caller's thread. Every overload funnels into the seven-argument one,
 * filling in progress and cancel defaults. That method starts a thread that can show a loading
 * dialog, calls NetworkManager.openUrl, hides the dialog and hands the raw response or the
 * ZenException to the listener.
 */
package com.lannoria.platform.common.net;

import android.text.TextUtils;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.common.exception.ZenException;

public class AsyncZenRunner {
    
    /**
     * With no progress flag, no loading dialog is shown.
     */
    public static void request(final String url, final NetworkParameters params, final String httpMethod, final RequestListener listener) {
        request(url, params, httpMethod, listener, false);
    }
    
    public static void request(final String url, final NetworkParameters params, final String httpMethod, final RequestListener listener,
            final boolean showProgress) {
        request(url, params, httpMethod, listener, showProgress, null, true);
    }

    /**
     * Looks up the message from a string resource id, always shows the dialog and makes it
     * cancelable.
     */
    public static void request(final String url, final NetworkParameters params, final String httpMethod, final RequestListener listener,
            int progressMessageId) {
        request(url, params, httpMethod, listener, progressMessageId, true);
    }

    public static void request(final String url, final NetworkParameters params, final String httpMethod, final RequestListener listener,
            int progressMessageId, boolean cancelable) {
        final String progressMessage = BaseHelper.getString(progressMessageId);
        request(url, params, httpMethod, listener, true, progressMessage, cancelable);
    }

    public static void request(final String url, final NetworkParameters params, final String httpMethod,
            final RequestListener listener, final boolean showProgress,
            final String progressMessage, final boolean cancelable) {
        // A null or empty url throws on the caller's thread before any thread is started, so the
        // listener never hears of it.
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("url is null");
        }

        // Each call starts its own unpooled thread. The listener's onComplete or onError runs on
        // that worker thread, not on the caller's thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (showProgress) {
                        BaseHelper.showSystemLoading(progressMessage, cancelable);
                    }
                    String resp = NetworkManager.openUrl(url, httpMethod, params);
                    // The dialog is hidden before the listener runs, so a listener can open its
                    // own UI without the loader still on screen.
                    if (showProgress) {
                        BaseHelper.hideLoading();
                    }
                    if (listener != null) {
                        listener.onComplete(resp);
                    }
                } catch (ZenException e) {
                    if (showProgress) {
                        BaseHelper.hideLoading();
                    }
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
            }
        }.start();
    }

}
