/*
 * Exercises in-app purchase through the payment screen against a billing service the test binds.
 * PaidBillingService hands out a fresh token per buy intent and consumes only tokens it issued.
 * buy feeds the purchase screen's result back into the activity with a JSON receipt and a
 * signature derived from it. The tests check several outcomes: paying before login opens Entry; a
 * paid purchase is consumed, sent to the test server with state and target, and announced by a
 * toast and one close broadcast; failed taps show why and credit nothing; an unreachable server
 * leaves the receipt in log_receipt. They also cover the update-info and close buttons.
 */
package com.selrifen.v5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.GridView;

import com.android.vending.billing.UnpaidBillingService;
import com.lanrivex.kiemthanfinalfantasy.AppTest;
import com.lanrivex.kiemthanfinalfantasy.GameActivity;
import com.obvifen.platform.PlatformSdk;
import com.selrifen.v5.R;
import com.selrifen.v5.database.LogReceiptHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PaymentTest extends AppTest {

    /** Play billing that pays: its buy intent stands for Play's purchase screen, whose result the test gives. */
    static class PaidBillingService extends UnpaidBillingService {
        /** Purchase tokens of purchases made and not yet consumed. */
        final Set<String> owned = Collections.synchronizedSet(new HashSet<String>());

        /**
         * Records each new token as owned so consumePurchase can tell issued tokens from others.
         * The PendingIntent carries sku and token to buy, which reads them from the started
         * intent. Every call uses request code 0 and the same action, so FLAG_UPDATE_CURRENT is
         * what lets each call's extras replace the previous call's.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            String token = UUID.randomUUID().toString();
            owned.add(token);
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("token", token),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return bundle;
        }

        /**
         * A token can be consumed once; a repeat or unknown token gives RESULT_ITEM_NOT_OWNED.
         */
        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        }

        /**
         * Also true when no buy intent was ever requested.
         */
        boolean allConsumed() {
            return owned.isEmpty();
        }
    }

    /**
     * Reaches the private platformSdk field by reflection and opens payment for the given package
     * with an amount of 109000 and order "order-7". The first test later expects that order as the
     * logged state.
     */
    private static void pay(GameActivity game, String packageId) throws Exception {
        Field sdk = GameActivity.class.getDeclaredField("platformSdk");
        sdk.setAccessible(true);
        ((PlatformSdk) sdk.get(game))._QdopenPay(1, 1, 1, 0, 1, 109000, "", "1", "", "", 109000f, "", "order-7", "", packageId, "");
    }

    private static GridView packages(Activity screen) throws Exception {
        GridView grid = screen.findViewById(R.id.packagesItem);
        // The adapter is set after the screen opens, so this waits for it before callers read or
        // click the grid.
        await(() -> grid.getAdapter() != null);
        return grid;
    }

    /** Taps the package at the position and gives the purchase's result with the response code; returns the receipt. */
    private String buy(Activity screen, int position, int responseCode) throws Exception {
        packages(screen).performItemClick(null, position, position);
        IntentForResult purchase = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1001, purchase.requestCode);
        // The receipt takes productId and purchaseToken from the intent that getBuyIntent built,
        // so the later consume finds the token; nanoTime keeps orderId distinct per call.
        String receipt = new JSONObject().put("orderId", "GPA." + System.nanoTime()).put("packageName", app.getPackageName())
                .put("productId", purchase.intent.getStringExtra("sku")).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("purchaseToken", purchase.intent.getStringExtra("token")).toString();
        // The signature is "sig" plus the receipt's hash, so the log test can check that it was
        // stored unchanged. Code 0 is the billing OK result and 1 the user-cancel result.
        shadowOf(screen).receiveResult(purchase.intent, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", responseCode)
                .putExtra("INAPP_PURCHASE_DATA", receipt).putExtra("INAPP_DATA_SIGNATURE", "sig" + receipt.hashCode()));
        return receipt;
    }

    @Test
    public void gamePaysForItsPackageAfterLoginAndThePaymentCloses() throws Exception {
        GameActivity game = startGame();
        // Clears activities started while the game launched, so the next one read is the one pay
        // starts.
        shadowOf(app).clearNextStartedActivities();
        pay(game, "kt.knb300");
        // Without a login, pay is expected to open the Entry screen and nothing else.
        assertEquals("Entry", shadowOf(app).getNextStartedActivity().getStringExtra("fragment"));
        assertNull(shadowOf(app).getNextStartedActivity());

        String userId = loggedIn("napthe01", "matkhau1").getString("user_id");
        PaidBillingService paid = new PaidBillingService();
        bindBilling(paid);
        int[] closes = {0};
        // Counts local broadcasts on "cl_pmv_ac"; exactly one is expected after the purchase.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closes[0]++;
            }
        }, new IntentFilter("cl_pmv_ac"));
        pay(game, "kt.knb300");
        Activity payment = openNext();
        // With package "kt.knb300" requested, only that package is expected in the grid; an empty
        // packageID lists all three, as the next test shows.
        assertEquals("300 KNB\n109.000 đ\n", texts(packages(payment)));
        String receipt = buy(payment, 0, 0);
        // All three outcomes must hold together: the screen is finishing, the token is consumed,
        // and the server has a receipt.
        await(() -> payment.isFinishing() && paid.allConsumed() && !server.receipts.isEmpty());
        assertEquals(1, closes[0]);
        assertEquals("Nạp thành công 300 KNB", ShadowToast.getTextOfLatestToast());
        Map<String, String> logged = server.receipts.get(0);
        assertEquals(receipt, logged.get("receipt"));
        assertEquals("order-7", logged.get("state"));
        // target joins the username and the user ID returned by login.
        assertEquals("username:napthe01|userid:" + userId, logged.get("target"));
    }

    @Test
    public void tapsThatCannotBePaidShowWhyAndCreditNothing() throws Exception {
        loggedIn("napthe02", "matkhau2");
        List<Object> calls = recordCallbacks();
        BaseActivity payment = screen("UserPayment", "packageID", "");
        GridView grid = packages(payment);
        assertEquals("60 KNB\n22.000 đ\n300 KNB\n109.000 đ\n980 KNB\n349.000 đ\n", texts(grid));
        // Before this test binds a service, a tap on the second package is expected to toast
        // "BuyIntent is nil", start nothing and keep the screen open.
        grid.performItemClick(null, 1, 1);
        idle();
        assertEquals("BuyIntent is nil", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(payment).getNextStartedActivityForResult());
        assertFalse(payment.isFinishing());

        // This service reports billing as unavailable, and a tap on a new screen is expected to
        // toast that in-app payment is unsupported.
        bindBilling(new UnpaidBillingService() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return RESULT_BILLING_UNAVAILABLE;
            }
        });
        packages(screen("UserPayment", "packageID", "")).performItemClick(null, 0, 0);
        assertEquals("Thiết bị không hỗ trợ thanh toán trong ứng dụng", ShadowToast.getTextOfLatestToast());

        bindBilling(new PaidBillingService());
        BaseActivity canceled = screen("UserPayment", "packageID", "");
        packages(canceled);
        // Response code 1 is expected to toast the cancel, finish the screen, send no
        // onPaymentSuccess and send no receipt to the server.
        buy(canceled, 0, 1);
        idle();
        assertEquals("User canceled (1)", ShadowToast.getTextOfLatestToast());
        assertTrue(canceled.isFinishing());
        assertFalse(calls.contains("onPaymentSuccess"));
        assertTrue(server.receipts.isEmpty());
    }

    @Test
    public void confirmationThatCannotReachTheServerKeepsTheReceipt() throws Exception {
        String userId = loggedIn("napthe03", "matkhau3").getString("user_id");
        bindBilling(new PaidBillingService());
        BaseActivity payment = screen("UserPayment", "packageID", "");
        packages(payment);
        // The server stops after the packages load but before the purchase, so the confirmation
        // cannot reach it.
        server.stop();
        String receipt = buy(payment, 2, 0);
        SQLiteDatabase db = new LogReceiptHelper(app).getReadableDatabase();
        // The row appears only after the failed request, so the test waits for it; receipt, target
        // and signature are then expected to match what buy sent, and the screen stays open.
        await(() -> DatabaseUtils.queryNumEntries(db, "log_receipt") > 0);
        Cursor row = db.rawQuery("SELECT receipt, target, signature FROM log_receipt", null);
        row.moveToFirst();
        assertEquals(receipt, row.getString(0));
        assertEquals("username:napthe03|userid:" + userId, row.getString(1));
        assertEquals("sig" + receipt.hashCode(), row.getString(2));
        assertFalse(payment.isFinishing());
    }

    @Test
    public void updateInfoOpensTheInfoTabAndCloseTellsTheGame() {
        List<Object> calls = recordCallbacks();
        BaseActivity payment = screen("UserPayment", "packageID", "");
        // Update info is expected to open UserAbout on tab 0; close is then expected to report
        // onClosePaymentView and finish the screen.
        click(payment, R.id.com_gamota_button_update_info_user);
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals("UserAbout", info.getStringExtra("fragment"));
        assertEquals(0, info.getIntExtra("tabHostCurentItem", -1));
        click(payment, R.id.com_gamota_button_close);
        assertTrue(calls.contains("onClosePaymentView"));
        assertTrue(payment.isFinishing());
    }
}
