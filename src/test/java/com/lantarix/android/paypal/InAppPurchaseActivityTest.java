/*
 * Robolectric tests for InAppPurchaseActivity. The static purchase methods are called with the
 * test's own activity, and the Intent they start is used to build InAppPurchaseActivity. That
 * activity is expected to start PayPalService and then PaymentActivity for a result, both carrying
 * the configuration with the client id. Payments are compared by their parcel bytes against ones
 * built by hand, so every field must match. Results are fed back through receiveResult, and the
 * message logged by the UnityPlayer stub is checked; the remaining tests cover a start without
 * extras and the service stop on destroy.
 */
package com.lantarix.android.paypal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalPaymentDetails;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.paypal.android.sdk.payments.ShippingAddress;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseActivityTest
{
    private Activity game;

    @Before
    public void setUp()
    {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // UnityPlayer.currentActivity is static, so each test points it at a fresh activity.
        UnityPlayer.currentActivity = game;
    }

    private static ShippingAddress address()
    {
        // The same address goes into both the purchase call and the expected payment, so both
        // parcel identical shipping fields.
        return new ShippingAddress().recipientName("Ann").line1("1 Road").city("Town")
                .state("CA").postalCode("90001").countryCode("US");
    }

    /** Starts the InAppPurchaseActivity from the Intent that the game's activity launched. */
    private ActivityController<InAppPurchaseActivity> startPurchase()
    {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(InAppPurchaseActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, which is where the activity is expected to start
        // the service and the payment screen.
        return Robolectric.buildActivity(InAppPurchaseActivity.class, intent).setup();
    }

    /** Checks the PayPalService start and returns the payment handed to PaymentActivity. */
    private static PayPalPayment paymentSent(InAppPurchaseActivity purchase)
    {
        Intent service = shadowOf(purchase).getNextStartedService();
        assertEquals(PayPalService.class.getName(), service.getComponent().getClassName());
        // The configuration is compared by its toString text, which is expected to include the
        // client id given to purchase.
        PayPalConfiguration config = service.getParcelableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION);
        assertTrue(config.toString().contains("client_id:client-1"));

        Intent payment = shadowOf(purchase).getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // PaymentActivity must receive the same configuration as the service, again compared by
        // text.
        assertEquals(config.toString(),
                payment.getParcelableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION).toString());
        return payment.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
    }

    /** The payment as PayPal reads it: every field, the custom one included, in parcel form. */
    private static byte[] parcelled(PayPalPayment payment)
    {
        Parcel parcel = Parcel.obtain();
        payment.writeToParcel(parcel, 0);
        // marshall copies out the written bytes before recycle returns the Parcel to the pool, so
        // the array stays valid.
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    private static void assertItemsPayment(PayPalPayment payment)
    {
        // Two swords at 4.99 give a subtotal of 9.98; adding shipping 1.0 and tax 0.5 gives the
        // total of 11.48 that the tests pass to purchase.
        PayPalItem sword = new PayPalItem("Sword", 2, new BigDecimal("4.99"), "USD", "sku-1");
        PayPalPayment expected = new PayPalPayment(new BigDecimal("11.48"), "USD", "Sword", PayPalPayment.PAYMENT_INTENT_SALE)
                .items(new PayPalItem[] { sword })
                .paymentDetails(new PayPalPaymentDetails(new BigDecimal("1.0"), new BigDecimal("9.98"), new BigDecimal("0.5")))
                .providedShippingAddress(address())
                .custom("order-7");
        assertArrayEquals(parcelled(expected), parcelled(payment));
    }

    @Test
    public void buysItemsGivenAsStrings()
    {
        // Items come as strings in groups of name, quantity, price and sku. The price uses a comma
        // as its decimal mark, "4,99", yet it must parcel exactly like 4.99.
        InAppPurchaseActivity.purchase(game, PayPalConfiguration.ENVIRONMENT_NO_NETWORK, "client-1",
                11.48, 1.0, 0.5, "USD", "Sword", address(), "order-7",
                new String[] { "Sword", "2", "4,99", "sku-1" });

        assertItemsPayment(paymentSent(startPurchase().get()));
    }

    @Test
    public void buysItemsMadeByCreateItem()
    {
        // The same purchase with an item from createItem, whose double price 4.99 must parcel like
        // BigDecimal "4.99".
        InAppPurchaseActivity.purchase(game, PayPalConfiguration.ENVIRONMENT_NO_NETWORK, "client-1",
                11.48, 1.0, 0.5, "USD", "Sword", address(), "order-7",
                new PayPalItem[] { InAppPurchaseActivity.createItem("Sword", 2, 4.99, "USD", "sku-1") });

        assertItemsPayment(paymentSent(startPurchase().get()));
    }

    @Test
    public void buysOneAmount()
    {
        // The short form with only amount, currency and description is expected to give a plain
        // sale, with no items, details or custom field.
        InAppPurchaseActivity.purchase(game, PayPalConfiguration.ENVIRONMENT_NO_NETWORK, "client-1",
                2.5, "EUR", "Coins");

        PayPalPayment expected = new PayPalPayment(new BigDecimal("2.5"), "EUR", "Coins", PayPalPayment.PAYMENT_INTENT_SALE);
        assertArrayEquals(parcelled(expected), parcelled(paymentSent(startPurchase().get())));
    }

    private static PaymentConfirmation confirmation() throws Exception
    {
        // Both objects are built through their declared constructors made accessible. This lets
        // the test hand a confirmation extra to the activity without running PayPal's screen.
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(
                String.class, String.class, String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(
                String.class, PayPalPayment.class, ProofOfPayment.class);
        confirmation.setAccessible(true);
        return confirmation.newInstance(PayPalConfiguration.ENVIRONMENT_NO_NETWORK,
                new PayPalPayment(new BigDecimal("2.50"), "EUR", "Coins", PayPalPayment.PAYMENT_INTENT_SALE),
                proof.newInstance("approved", "PAY-1", "2026-12-12T08:00:00Z", "sale", "TX-1"));
    }

    @Test
    public void sendsResultToUnityAndFinishes() throws Exception
    {
        PaymentConfirmation confirmation = confirmation();
        Intent confirmed = new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation);
        // Each index pairs a result code with the Unity message it should produce. OK sends the
        // confirmation JSON to OnPaymentConfirmed, CANCELED sends OnPaymentCanceled with an empty
        // argument, and RESULT_EXTRAS_INVALID sends nothing, given as null.
        int[] codes = { Activity.RESULT_OK, Activity.RESULT_CANCELED, PaymentActivity.RESULT_EXTRAS_INVALID };
        String[] messages = { "PayPal.OnPaymentConfirmed(" + confirmation.toJSONObject() + ")",
                "PayPal.OnPaymentCanceled()", null };

        for (int i = 0; i < codes.length; i++)
        {
            // Clearing the log keeps each round's check to that round's own messages.
            ShadowLog.clear();
            InAppPurchaseActivity.purchase(game, PayPalConfiguration.ENVIRONMENT_NO_NETWORK, "client-1",
                    2.5, "EUR", "Coins");
            InAppPurchaseActivity purchase = startPurchase().get();
            Intent payment = shadowOf(purchase).getNextStartedActivityForResult().intent;

            // The same confirmation extra goes with every code, so only the code decides the
            // message.
            shadowOf(purchase).receiveResult(payment, codes[i], confirmed);

            List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
            assertEquals(messages[i], sent.isEmpty() ? null : sent.get(0).msg);
            // At most one message may be sent per result, and the activity must be finishing in
            // every case.
            assertTrue(sent.size() <= 1);
            assertTrue(purchase.isFinishing());
        }
    }

    @Test
    public void closesAtOnceWithoutExtras()
    {
        // Built without an Intent from purchase, the activity is expected to finish at once and
        // start nothing.
        InAppPurchaseActivity purchase = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();

        assertTrue(purchase.isFinishing());
        assertNull(shadowOf(purchase).getNextStartedActivity());
    }

    @Test
    public void endStopsPayPalService()
    {
        InAppPurchaseActivity.purchase(game, PayPalConfiguration.ENVIRONMENT_NO_NETWORK, "client-1",
                2.5, "EUR", "Coins");
        ActivityController<InAppPurchaseActivity> purchase = startPurchase();

        // destroy runs onDestroy, which is expected to stop the PayPalService started earlier.
        purchase.destroy();

        Intent stopped = shadowOf(purchase.get()).getNextStoppedService();
        assertEquals(PayPalService.class.getName(), stopped.getComponent().getClassName());
    }
}
