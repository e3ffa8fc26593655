/*
 * Runs a PayPal payment in its own Activity and reports the outcome to Unity. A static purchase
 * overload packs credentials, amount, currency, items and options into Intent extras and starts
 * this Activity. onCreate then starts PayPalService and opens PaymentActivity from those extras,
 * and onActivityResult turns the result into a UnitySendMessage call on the "PayPal" object before
 * finishing. Items travel as Parcelables under the keys "parcel-0", "parcel-1" and so on, with
 * their number under "itemsCount", so the producers and makePurchase must use the same keys.
 * onDestroy stops the service that onCreate started.
 */
package com.lantarix.android.paypal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalPaymentDetails;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ShippingAddress;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;

import org.json.JSONException;

/**
*  Provides In-App payments facilities. Handles the whole purchase process and returns the result back to Unity.
*/
public class InAppPurchaseActivity extends Activity
{

    /**
     * Unity GameObject that receives OnPaymentConfirmed, OnPaymentError and OnPaymentCanceled.
     */
    public static final String UNITY_RECEIVER_OBJECT = "PayPal";


    // 1. Create an item
    public static PayPalItem createItem(String name, int count, double price, String currency, String sku)
    {
        // setScale(2) without a rounding mode pads to two decimals, so 5.0 becomes 5.00. A price
        // that needs more places, such as 1.005, throws ArithmeticException.
        return new PayPalItem(name, count, BigDecimal.valueOf(price).setScale(2), currency, sku);
    }


    /**
     * Each item is stored under its own index key. An empty array stores an itemsCount of 0, and
     * makePurchase then adds no items or payment details.
     */
    public static void purchase (final Activity activity,
                                 String environment, String clientId,
                                 double price, double shipment, double tax, String currency,
                                 String name,                                                       // name of the product
                                 ShippingAddress shipTo,
                                 String CustomField,
                                 final PayPalItem[] purchasedItems)                                 // a list of items to purchase
    {
        final Intent activityIntent = new Intent(activity, InAppPurchaseActivity.class);
        final Bundle extras = new Bundle();

        extras.putString("environment", environment);
        extras.putString("clientId", clientId);

        extras.putDouble("price", price);
        extras.putDouble("shipmentCost", shipment);
        extras.putDouble("tax", tax);
        extras.putString("currency", currency);
        extras.putString("description", name );
        extras.putString("customField", CustomField);
        extras.putParcelable("shippingAddress", shipTo);              // Shipment address

        for (int i = 0; i < purchasedItems.length; i++)
        {
            extras.putParcelable("parcel-" + i, purchasedItems[i]);
        }
        extras.putInt("itemsCount", purchasedItems.length);


        activityIntent.putExtras(extras);
        activity.startActivity(activityIntent);
    }

    public static void purchase (final Activity activity,
                                 String environment, String clientId,
                                 double price, double shipment, double tax, String currency,
                                 String name,                                                       // name of the product
                                 ShippingAddress shipTo,
                                 String CustomField,
                                 final String[] purchasedItems)                                 // a list of items to purchase
    {
        final Intent activityIntent = new Intent(activity, InAppPurchaseActivity.class);
        final Bundle extras = new Bundle();

        extras.putString("environment", environment);
        extras.putString("clientId", clientId);

        extras.putDouble("price", price);
        extras.putDouble("shipmentCost", shipment);
        extras.putDouble("tax", tax);
        extras.putString("currency", currency);
        extras.putString("description", name );
        extras.putString("customField", CustomField);
        extras.putParcelable("shippingAddress", shipTo);              // Shipment address

        // count counts items, not strings, so the "parcel-" keys stay consecutive from 0 while i
        // advances by four.
        int count = 0;
        if(purchasedItems.length > 0)
        {
            // Unpack items from array by 4 strings at a time: name, count, price, sku
            for (int i = 0; i < purchasedItems.length; i += 4)
            {
                final String itemName = purchasedItems[i];
                // The array length must be a multiple of four, or reading i+1 to i+3 runs past the
                // end, and the count and price strings must parse as numbers. For example,
                // {"Sword", "2", "4,50", "A1"} gives one item with count 2, price 4.50 and sku A1;
                // the comma is turned into a dot before parsing.
                final int itemCount = Integer.valueOf( purchasedItems[i+1] );
                final double priceDouble = Double.valueOf( purchasedItems[i+2].replace(',', '.') );
                final BigDecimal itemPrice = BigDecimal.valueOf(priceDouble).setScale(2);
                final String sku = purchasedItems[i+3];

                final PayPalItem item = new PayPalItem(itemName, itemCount, itemPrice, currency, sku);

                extras.putParcelable("parcel-" + count, item);
                count++;
            }
        }
        extras.putInt("itemsCount", count );


        activityIntent.putExtras(extras);
        activity.startActivity(activityIntent);
    }


    /**
     * Pays a single amount with no items, shipping, tax, address or custom field. With itemsCount
     * 0, makePurchase skips the item details, and the missing shippingAddress reads back as null,
     * so no address is set.
     */
    public static void purchase (final Activity activity,
                                 String environment, String clientId,
                                 double price,  String currency,
                                 String description)  // name of the product (can be null)
    {
        final Intent activityIntent = new Intent(activity, InAppPurchaseActivity.class);
        final Bundle extras = new Bundle();

        extras.putString("environment", environment);
        extras.putString("clientId", clientId);

        extras.putDouble("price", price);
        extras.putString("currency", currency);
        extras.putString("description", description );

        extras.putInt("itemsCount", 0 );


        activityIntent.putExtras(extras);
        activity.startActivity(activityIntent);
    }


    // 2. Start PayPalService

    private static void startPayPal(final Activity activity, String environment, String clientId )
    {
        // The configuration given to the service carries only the environment and the client id;
        // makePurchase builds an equal one for PaymentActivity from the same extras.
        final PayPalConfiguration config = new PayPalConfiguration();
        config.environment(environment);
        config.clientId(clientId);

        // Start the PayPalService
        final Intent payPalServiceIntent = new Intent(activity, PayPalService.class );
        payPalServiceIntent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        activity.startService(payPalServiceIntent);
    }



    // 3. Get Payment

    protected void makePurchase(final Activity activity, final Bundle extras)
    {
        // The total is the "price" extra as given, and the payment intent is a sale.
        final PayPalPayment payment = new PayPalPayment(BigDecimal.valueOf(extras.getDouble("price")),
                                                        extras.getString("currency"),
                                                        extras.getString("description"),
                                                        PayPalPayment.PAYMENT_INTENT_SALE);

        // List the purchased items, if any
        final int itemsCount = extras.getInt("itemsCount");
        // With items, the payment details combine the shipping and tax extras with a subtotal
        // computed from the items and scaled to two decimals. The price extra is used as given,
        // not computed from these parts.
        if(itemsCount > 0)
        {
            PayPalItem[] purchasedItems = new PayPalItem[itemsCount];
            for (int i = 0; i < itemsCount; i++)
            {
                purchasedItems[i] = extras.getParcelable("parcel-" + i);
            }

            payment.items(purchasedItems);
            payment.paymentDetails(new PayPalPaymentDetails(BigDecimal.valueOf(extras.getDouble("shipmentCost")),
                                                            PayPalItem.getItemTotal(purchasedItems).setScale(2),
                                                            BigDecimal.valueOf(extras.getDouble("tax"))    ));
        }


        // Set a shipping address or not
        final ShippingAddress shipTo = extras.getParcelable("shippingAddress");
        if(shipTo != null)
        {
            payment.providedShippingAddress(shipTo);
        }

        // Custom field to be able to identify the transaction from .onActivityResult
        payment.custom(extras.getString("customField"));



        final PayPalConfiguration config = new PayPalConfiguration();
        config.environment(extras.getString("environment"));
        config.clientId(extras.getString("clientId"));


        // Create the payment activity intent
        Intent intent = new Intent(activity, PaymentActivity.class);

        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);

        // The result returns to this Activity's onActivityResult under request code 0, which that
        // method does not check.
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);


        // Start the payment process activity
        activity.startActivityForResult(intent, 0);
    }



    // 4. Retreive the result

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        String receiverFuncName = "";
        String serializedData = "";

        // Only RESULT_OK with a confirmation sends OnPaymentConfirmed, with the confirmation as
        // compact JSON. A JSON failure sends OnPaymentError with empty data, and RESULT_CANCELED
        // sends OnPaymentCanceled. Any other outcome, including OK without a confirmation, sends
        // nothing.
        if(resultCode == Activity.RESULT_OK)
        {
            PaymentConfirmation confirmation = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            if(confirmation != null)
            {
                try
                {
                    // Logs the confirmation indented by four spaces, then builds the compact form
                    // sent to Unity.
                    Log.i("paymentExample", confirmation.toJSONObject().toString(4));
                    receiverFuncName = "OnPaymentConfirmed";
                    serializedData = confirmation.toJSONObject().toString();
                }
                catch(JSONException e)
                {
                    receiverFuncName = "OnPaymentError";
                }
            }
        }
        else if(resultCode == Activity.RESULT_CANCELED)
        {
            receiverFuncName = "OnPaymentCanceled";
        }

        if (!receiverFuncName.isEmpty())                        // if we actually have a message to send back to Unity ..
            UnityPlayer.UnitySendMessage(UNITY_RECEIVER_OBJECT, receiverFuncName, serializedData);

        // The Activity finishes whatever the result, which leads to onDestroy stopping
        // PayPalService.
        finish();                                               // Close this activity to get back to Unity
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Grab some params and create the payment
        final Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to pay for, so the Activity closes at once and starts no
        // service.
        if(extras != null)
        {
            // The service starts before PaymentActivity is launched, using the same environment
            // and client id.
            startPayPal(this, extras.getString("environment"), extras.getString("clientId") );
            makePurchase(this, extras);
        }
        else
            finish();

    }

    // 5. Shut the PayPalService off

    @Override
    protected void onDestroy()
    {
        // Stops the PayPalService started in onCreate when this Activity goes away.
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }
}
