/*
 * Checks the billing bridge end to end. doSdkPay opens the store's purchase screen on Jinhua, and
 * the test answers it through Robolectric's activity result. The bridge then reports to the script
 * callback: 1 for an unpaid purchase, or a JSON receipt holding the signature and the purchase
 * data. initRestore sends a receipt for each listed product the store still holds. Both calls show
 * a prompt instead when billing is not ready.
 */
package com.solnotec.jinhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GoogleWalletBridgeTest {
    /**
     * Only the start of the prompt text is compared.
     */
    private static final String PROMPT_START = "Google Play-Initialisierung";
    private Jinhua jinhua;

    @Before
    public void setUp() {
        AppHost.reset();
        jinhua = AppHost.launch(AppHost.intent()).get();
    }

    /** The result the store's purchase screen gives for a paid purchase. */
    private static Intent paid(String productId, String orderid) throws Exception {
        // developerPayload carries the order id given to the purchase flow. The signature is
        // "sig-" plus the product, for example "sig-gold", so a receipt can be matched to its
        // product.
        String data = new JSONObject().put("productId", productId).put("developerPayload", orderid).toString();
        return new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig-" + productId);
    }

    /** Answers the purchase screen that doSdkPay started, through Jinhua.onActivityResult. */
    private void answerPurchaseScreen(int resultCode, Intent data) {
        ShadowActivity activity = shadowOf(jinhua);
        // This fails unless doSdkPay started an activity for result with the bridge's request
        // code. receiveResult then hands that code and the answer to Jinhua.onActivityResult.
        ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
        assertEquals(GoogleWalletBridge.RC_REQUEST, screen.requestCode);
        activity.receiveResult(screen.intent, resultCode, data);
    }

    /** A paid purchase that the store still holds unconsumed, as a test's own call makes it. */
    private void own(String productId, String orderid) throws Exception {
        // Goes straight to mHelper with request code 1 and an empty listener, so nothing reaches
        // the scripts. It only leaves an owned purchase for restore to find.
        GoogleWalletBridge.mHelper.launchPurchaseFlow(jinhua, productId, 1, (result, purchase) -> { }, orderid);
        GoogleWalletBridge.mHelper.handleActivityResult(1, Activity.RESULT_OK, paid(productId, orderid));
    }

    @Test
    public void unpaidPurchaseSendsOne() {
        GoogleWalletBridge.doSdkPay(3, "order-1", "gold");
        answerPurchaseScreen(Activity.RESULT_CANCELED, null);

        // A cancelled screen sends the value 1 to callback 3 and nothing more; no release follows.
        assertEquals(Arrays.asList("call 3 1"), AppHost.scriptCalls());
    }

    @Test
    public void paidPurchaseIsConsumedAndItsReceiptSent() throws Exception {
        Intent result = paid("gold", "order-1");
        GoogleWalletBridge.doSdkPay(3, "order-1", "gold");
        answerPurchaseScreen(Activity.RESULT_OK, result);

        String call = AppHost.scriptCalls().get(0);
        assertTrue(call, call.startsWith("call 3 "));
        JSONObject receipt = new JSONObject(call.substring("call 3 ".length()));
        // The receipt key is read as "signture", spelled as the bridge writes it.
        assertEquals("sig-gold", receipt.getString("signture"));
        assertEquals(result.getStringExtra("INAPP_PURCHASE_DATA"), receipt.getString("data"));

        // consumed: a restore finds nothing left to send
        GoogleWalletBridge.initRestore("[\"gold\"]", 4);
        // Still one call in total. Had gold stayed unconsumed, the restore would have sent a
        // second receipt, to callback 4.
        assertEquals(1, AppHost.scriptCalls().size());
    }

    @Test
    public void restoreSendsEachOwnedListedProductAndGoesOnAfterBadJson() throws Exception {
        own("gold", "o1");

        // silver is listed but not owned, so only gold's receipt goes to callback 7.
        GoogleWalletBridge.initRestore("[\"gold\",\"silver\"]", 7);
        assertEquals(1, AppHost.scriptCalls().size());
        assertEquals("sig-gold", new JSONObject(AppHost.scriptCalls().get(0).substring("call 7 ".length()))
                .getString("signture"));

        // bought again: a restore with bad JSON still checks the products listed before
        own("gold", "o2");
        GoogleWalletBridge.initRestore("not json", 8);
        // Exactly one more call, and it is a JSON receipt for callback 8.
        assertEquals(2, AppHost.scriptCalls().size());
        assertTrue(AppHost.scriptCalls().get(1).startsWith("call 8 {"));
    }

    @Test
    public void billingNotReadyShowsThePromptAndSendsNothing() {
        // Set here because the launch in setUp readies billing.
        GoogleWalletBridge.iap_is_ok = false;

        GoogleWalletBridge.doSdkPay(3, "order-1", "gold");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Prompt", shadowOf(prompt).getTitle().toString());
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith(PROMPT_START));
        // No purchase screen is started while billing is off.
        assertNull(shadowOf(jinhua).getNextStartedActivityForResult());
        prompt.dismiss();

        GoogleWalletBridge.initRestore("[\"gold\"]", 7);
        // The restore shows the prompt again, and neither call reached the scripts.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(Collections.emptyList(), AppHost.scriptCalls());
    }

    @Test
    public void showMessageShowsTitleAndMessage() {
        GoogleWalletBridge.showMessage("Note", "Table closed");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Note", shadowOf(dialog).getTitle().toString());
        assertEquals("Table closed", shadowOf(dialog).getMessage().toString());
    }
}
