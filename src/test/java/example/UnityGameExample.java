/*
 * Runs the plug-ins in the order a game would under Robolectric and prints what each one hands
 * out. That is the extras of two WeChat shares, the URL the web view loaded, and the payment given
 * to PayPal's screen. Each step takes the next Intent the game's activity started, so the calls
 * must stay in this order. After the user backs out of the payment, it prints every line the
 * UnityPlayer stub logged under "Unity".
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.alnorex.AlnorexPlugin;
import com.alnorex.WebViewActivity;
import com.lantarix.android.paypal.InAppPurchaseActivity;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does a Unity game's part under Robolectric and prints what comes back. See the README for the
 * command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample
{
	@Test
	public void play()
	{
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// The plug-in reaches the game through this static field, so it must be set before the
		// first plug-in call.
		UnityPlayer.currentActivity = game;

		AlnorexPlugin plugin = AlnorexPlugin.instance();
		plugin.RegisterWeixinApi("wx-example-app");
		plugin.ShareToWechat(0, "Score", "I scored 1200 points", null, null, 0);
		System.out.println("to WeChat: " + shadowOf(game).getNextStartedActivity().getExtras());
		plugin.ShareToWechat2("Play with me", "Join my game", "https://example.com/invite", 1);
		System.out.println("to WeChat: " + shadowOf(game).getNextStartedActivity().getExtras());

		plugin.StartWebView(1, "https://example.com/account");
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		System.out.println("web view loaded: " + shadowOf((WebView) shadowOf(page).getContentView()).getLastLoadedUrl());
		plugin.Logout(1);

		// Two gems at 2,99 make the 5.98 passed as the amount, with zero shipping and tax and no
		// shipping address.
		InAppPurchaseActivity.purchase(game, PayPalConfiguration.ENVIRONMENT_NO_NETWORK, "example-client-id",
				5.98, 0, 0, "USD", "Gems", null, "player-42", new String[] { "Gems", "2", "2,99", "gem-pack" });
		InAppPurchaseActivity purchase = Robolectric.buildActivity(InAppPurchaseActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		Intent paymentScreen = shadowOf(purchase).getNextStartedActivityForResult().intent;
		PayPalPayment payment = paymentScreen.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
		System.out.println("to PayPal: " + payment.toJSONObject());
		// The user backs out of PayPal's payment screen.
		shadowOf(purchase).receiveResult(paymentScreen, Activity.RESULT_CANCELED, null);

		// Lists every message sent to the game during the run, including the one for the canceled
		// payment.
		for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("Unity"))
			System.out.println("to Unity: " + message.msg);
	}
}
