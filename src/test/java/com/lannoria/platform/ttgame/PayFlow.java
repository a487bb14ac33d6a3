package com.lannoria.platform.ttgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.telephony.SmsManager;
import android.webkit.WebView;

import com.lannoria.GameHost;
import com.lannoria.basic.GameActivity;
import com.lannoria.sdk.PayWebDialog;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import mm.sms.purchasesdk.SMSPurchase;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Shared steps of the pay tests: the game started on a clean server, buy infos, dialogs, SMS, web pay. */
public final class PayFlow {

	private PayFlow() {
	}

	/** A clean stand-in server (so GameHost waits for this start's init), then GameActivity. */
	public static GameActivity start() throws IOException {
		// The reset comes before GameHost.start so that start waits for its own init.
		server().reset();
		// Without this, the last SMS of an earlier test would satisfy awaitSms or break
		// assertNull(lastSms()).
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		GameActivity activity = GameHost.start().get();
		// Requests made during init are dropped, so request(path, 1) is the first one the test
		// itself caused.
		server().clearRequests();
		return activity;
	}

	/** Leaves the server on its file config and the MM stand-in unpaid. */
	public static void end() throws IOException {
		// The paid flag is static and outlives the test, so it has to go back to false here.
		SMSPurchase.setPaidForTest(false);
		server().reset();
	}

	public static StandInServer server() throws IOException {
		return GameHost.server();
	}

	/** The buy info the game passes: one product of type 1 (goodsdesc) with its price, count and note. */
	public static String buy(int productId, double price, int count, String note) {
		try {
			// Name and description are both "礼包" plus the id. The tips show price times count,
			// e.g. buy(3, 2, 2, "首充") gives "礼包3 x 2" for 4.00元.
			return new JSONObject().put("goodsid", productId).put("goodsname", "礼包" + productId)
					.put("goodsdesc", "礼包" + productId).put("price", price).put("goodscount", count)
					.put("goodtype", 1).put("note", note).toString();
		} catch (JSONException e) {
			// Any JSONException is rethrown unchecked, so a test never has to catch it.
			throw new IllegalStateException(e);
		}
	}

	public static boolean await(BooleanSupplier condition) {
		// Every wait gives up after 10 seconds and returns false, and the caller decides whether
		// that fails the test.
		return GameHost.await(condition, 10000);
	}

	/** Waits for the n-th request (1 = first) to a path since the last clear and gives it. */
	public static StandInServer.Request request(String path, int n) throws IOException {
		final StandInServer s = server();
		// n counts from 1. The failure message lists all requests to show what did arrive.
		if (!await(() -> s.requests(path).size() >= n)) {
			throw new AssertionError("no request " + n + " to " + path + " in " + s.requests());
		}
		return s.requests(path).get(n - 1);
	}

	/** The showing dialog whose texts hold the text, waiting for it; fails when none comes. */
	public static Dialog dialog(String text) {
		Dialog[] found = new Dialog[1];
		// The dialog is stored inside the condition, so the one found on the successful poll is
		// the one returned.
		if (!await(() -> (found[0] = showing(text)) != null)) {
			throw new AssertionError("no dialog with " + text);
		}
		return found[0];
	}

	/** The showing dialog whose texts hold the text, or null. */
	public static Dialog showing(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The texts are joined with "|", so the text must lie within one view's text to match.
			if (d.isShowing() && String.join("|", texts(d)).contains(text)) {
				return d;
			}
		}
		return null;
	}

	public static List<String> texts(Dialog dialog) {
		return GameHost.texts(dialog.getWindow().getDecorView());
	}

	/** Clicks a view of a dialog and lets the main looper run. */
	public static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// Gives work posted by the click 100 ms of main looper time before the test goes on.
		GameHost.idle(100);
	}

	/** "number: text" of the last SMS sent, or null. */
	public static String lastSms() {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		return sms == null ? null : sms.getDestinationAddress() + ": " + sms.getText();
	}

	public static boolean awaitSms(String sms) {
		return await(() -> sms.equals(lastSms()));
	}

	public static boolean awaitToast(String text) {
		return await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The web pay dialog shown, waiting for it. */
	public static PayWebDialog webPay() {
		PayWebDialog[] found = new PayWebDialog[1];
		await(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// If more than one web pay is showing, the last in shown order wins.
				if (d instanceof PayWebDialog && d.isShowing()) {
					found[0] = (PayWebDialog) d;
				}
			}
			return found[0] != null;
		});
		// The result of await is ignored and a null here is what fails.
		if (found[0] == null) {
			throw new AssertionError("no web pay dialog");
		}
		return found[0];
	}

	/** The URL the web pay dialog loaded. */
	public static String url(PayWebDialog dialog) {
		// Only the last load counts, so a later load in the same WebView replaces this URL.
		return shadowOf(GameHost.find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
	}
}
