/*
 * Drives both billing paths of DPLibrary through the GameActivity host and checks the answers it
 * records in heard. For Google Play, the test captures the store screen the library starts and
 * feeds back a result whose purchase data is signed with a test RSA key, so the choice of key
 * decides whether signature checks pass or fail. The telecom path goes through IapPlugin. Each
 * test first resets and sets up IapPlugin's static catalogue, held items and payment switch, and
 * the telecom tests idle the main looper after their calls before reading answers.
 */
package com.cyritix.dpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.util.IabHelper;
import com.milevo.SKLEGIONZ.GameActivity;
import com.milevo.SKLEGIONZ.TestHost;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Map;

/** Google Play billing (iab*) and T store billing (telecomIab*) through the example host. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Generated on the first setUp and then reused by every test in the run. The library verifies
     * against publicKey(), so only data signed with this pair's private half passes.
     */
    private static KeyPair keys;

    /**
     * Both are reassigned in each setUp; a test that relaunches the host must reassign them
     * itself.
     */
    private GameActivity game;
    private DPLibrary dpl;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        // The stores live in the process, which Robolectric keeps from one test to the next.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(IabHelper.class, "sOwned")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(IapPlugin.class, "sHeld")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(IapPlugin.class, "sProducts")).clear();
        // Payments start refused, so a telecom purchase fails until a test calls
        // setPaymentAllowed(true).
        IapPlugin.setPaymentAllowed(false);
        // The Play catalogue has two items; an id not listed here, such as unknown_sku, is left
        // out of product answers.
        IabHelper.addToCatalogue("gem_100", "$0.99", "100 gems");
        IabHelper.addToCatalogue("gem_500", "$3.99", "500 gems");
        IapPlugin.addProduct("0900001", "Gold pack", 1000);

        game = TestHost.launch().get();
        // Clearing drops whatever the launch produced, so index 0 is the test's own first answer.
        game.heard.clear();
        dpl = DPLibrary.getInstance();
    }

    private static String publicKey() {
        // The X.509-encoded public key as one unbroken Base64 line, the form these tests pass to
        // iabBegin.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Builds the intent a store screen returns: the purchase JSON, and its SHA1withRSA signature
     * over the UTF-8 bytes in Base64 without line breaks. Signing with a key other than
     * keys.getPrivate() gives a well-formed intent that fails verification.
     */
    private static Intent purchaseData(String orderId, String sku, PrivateKey signer) throws Exception {
        String data = new JSONObject().put("orderId", orderId).put("productId", sku).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return new Intent()
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, data)
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    /** Buys sku; the store's purchase screen comes back with that result and data. */
    private void purchase(String sku, int resultCode, Intent data) {
        dpl.iabPurchase(sku);
        IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(DPLibrary.IN_APP_BILLING_REQUEST, screen.requestCode);
        assertEquals(sku, screen.intent.getStringExtra("ITEM_ID"));
        // receiveResult routes through GameActivity.onActivityResult into DPLibrary, as a real
        // screen's answer would.
        shadowOf(game).receiveResult(screen.intent, resultCode, data);
    }

    private void idle() {
        // Runs the tasks queued on the main thread; the telecom answers are read only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void iabProductsBeforeAndAfterBegin() throws Exception {
        dpl.iabProducts(new String[] {"gem_100"});
        // Before iabBegin the call fails at once, so the answer is already the first entry without
        // any waiting.
        assertEquals("onProductsFail: IAB Didn't Initialized!", game.heard.get(0));

        dpl.iabBegin(publicKey());
        // Three ids are asked and two are in the catalogue. The answer is a JSON object keyed by
        // id, so its length is 2.
        dpl.iabProducts(new String[] {"gem_100", "gem_500", "unknown_sku"});

        // heard() idles and polls, because the products answer may arrive after the call returns.
        JSONObject products = new JSONObject(DPLibraryTest.heard(game, "onProductsComplete"));
        assertEquals(2, products.length());
        assertEquals("$0.99", products.getJSONObject("gem_100").getString("price"));
        assertEquals("500 gems", products.getJSONObject("gem_500").getString("desc"));
    }

    @Test
    public void iabPurchaseCompletesWithReceipt() throws Exception {
        dpl.iabBegin(publicKey());
        dpl.iabProducts(new String[] {"gem_100"});
        game.heard.clear();

        // Signed with the matching private key, so verification passes and the purchase completes.
        purchase("gem_100", Activity.RESULT_OK, purchaseData("GPA.1", "gem_100", keys.getPrivate()));

        // The receipt holds the purchase JSON and the product details as strings, and each is
        // parsed again.
        JSONObject receipt = new JSONObject(DPLibraryTest.heard(game, "onPurchaseComplete"));
        assertEquals("GPA.1", new JSONObject(receipt.getString("data")).getString("orderId"));
        assertFalse(receipt.getString("signature").isEmpty());
        assertEquals("gem_100", new JSONObject(receipt.getString("product")).getString("productId"));
    }

    @Test
    public void iabPurchaseCancelFailAndUnknownProduct() throws Exception {
        dpl.iabBegin(publicKey());
        // Buying before any products call fails without starting a store screen.
        dpl.iabPurchase("gem_100");
        assertEquals("onPurchaseFail: Call Products first!", game.heard.get(0));
        dpl.iabProducts(new String[] {"gem_100"});
        game.heard.clear();

        // A canceled screen with no data gives the cancel answer at index 0.
        purchase("gem_100", Activity.RESULT_CANCELED, null);
        assertEquals("onPurchaseCancel: User canceled.", game.heard.get(0));

        // A fresh pair from the default generator; its signature cannot verify against
        // publicKey().
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        purchase("gem_100", Activity.RESULT_OK, purchaseData("GPA.2", "gem_100", other.getPrivate()));
        // Index 1 follows the cancel; the size check shows that each purchase gave exactly one
        // answer.
        assertEquals("onPurchaseFail: Signature verification failed.", game.heard.get(1));
        assertEquals(2, game.heard.size());
    }

    @Test
    public void iabBeginReportsOwnedPurchasesUntilConsumed() throws Exception {
        dpl.iabBegin(publicKey());
        dpl.iabProducts(new String[] {"gem_100"});
        // GPA.3 completes but is not consumed, so the store keeps it as owned across iabEnd.
        purchase("gem_100", Activity.RESULT_OK, purchaseData("GPA.3", "gem_100", keys.getPrivate()));
        dpl.iabEnd();
        game.heard.clear();

        // Signed for another key, the owned purchase fails the inventory query, which then reports nothing.
        dpl.iabBegin(Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
        assertTrue(game.heard.isEmpty());
        dpl.iabEnd();

        // With the right key, begin reports the purchase that is still owned as
        // onPurchaseComplete.
        dpl.iabBegin(publicKey());
        JSONObject receipt = new JSONObject(DPLibraryTest.heard(game, "onPurchaseComplete"));
        assertEquals("GPA.3", new JSONObject(receipt.getString("data")).getString("orderId"));

        // Consuming by order id removes the purchase, so the next begin reports nothing.
        dpl.iabConsume("GPA.3");
        dpl.iabEnd();
        game.heard.clear();
        dpl.iabBegin(publicKey());
        assertTrue(game.heard.isEmpty());
    }

    @Test
    public void iabEndAndDisposeStopBilling() throws Exception {
        dpl.iabBegin(publicKey());
        dpl.iabProducts(new String[] {"gem_100"});
        dpl.iabPurchase("gem_100");
        // The screen is taken but not answered yet, so its result can arrive after dispose.
        IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        game.heard.clear();

        dpl.dispose();
        // After dispose, the late result produces no answer at all.
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_OK, purchaseData("GPA.4", "gem_100", keys.getPrivate()));
        assertTrue(game.heard.isEmpty());

        dpl.iabEnd();
        dpl.iabProducts(new String[] {"gem_100"});
        // Once billing has ended, products fails as if iabBegin had never been called.
        assertEquals("onProductsFail: IAB Didn't Initialized!", game.heard.get(0));
    }

    @Test
    public void telecomProductsArePricedInWon() throws Exception {
        dpl.telecomIabBegin("OA00000001", true);
        dpl.telecomIabProducts(new String[] {"0900001"});
        idle();

        JSONObject products = new JSONObject(DPLibraryTest.heard(game, "onProductsComplete"));
        // The catalogue price of 1000 is formatted with the won sign and a thousands separator.
        assertEquals("\u20a91,000", products.getJSONObject("0900001").getString("price"));
        assertEquals("Gold pack", products.getJSONObject("0900001").getString("desc"));
    }

    @Test
    public void telecomPurchaseNeedsHistoryAndPayment() throws Exception {
        dpl.telecomIabBegin("OA00000001", true);
        dpl.telecomIabPurchase("0900001", "tid-1");
        // No history has been fetched yet, so the purchase fails at once, before any idle.
        assertEquals("onPurchaseFail: History request didn't finished.", game.heard.get(0));

        dpl.telecomIabHistories();
        idle();
        game.heard.clear();
        dpl.telecomIabPurchase("0900001", "tid-2");
        idle();
        // Payment is still refused from setUp, so the first answer is a failure, whatever its
        // message.
        assertTrue(game.heard.get(0), game.heard.get(0).startsWith("onPurchaseFail: "));

        IapPlugin.setPaymentAllowed(true);
        dpl.telecomIabPurchase("0900001", "tid-3");
        idle();
        // Index 0 is still the tid-2 failure, so the completed purchase is index 1; the prefix is
        // cut off to parse its JSON.
        JSONObject paid = new JSONObject(game.heard.get(1).substring("onPurchaseComplete: ".length()));
        assertEquals("0900001", paid.getJSONObject("result").getJSONArray("product").getJSONObject(0).getString("id"));
    }

    @Test
    public void telecomHistoryReportsHeldItemsWhichCannotBeBoughtAgainUntilConsumed() throws Exception {
        IapPlugin.setPaymentAllowed(true);
        dpl.telecomIabBegin("OA00000001", true);
        dpl.telecomIabHistories();
        idle();
        dpl.telecomIabPurchase("0900001", "tid-1");
        idle();
        // The game's next run: the store still holds the item.
        game = TestHost.launch().get();
        dpl = DPLibrary.getInstance();

        dpl.telecomIabBegin("OA00000001", true);
        dpl.telecomIabHistories();
        idle();
        // The history answer arrives as onPurchaseComplete and lists the held product.
        JSONObject history = new JSONObject(DPLibraryTest.heard(game, "onPurchaseComplete"));
        assertEquals("0900001", history.getJSONObject("result").getJSONArray("product").getJSONObject(0).getString("id"));
        game.heard.clear();
        dpl.telecomIabPurchase("0900001", "tid-2");
        // The held item blocks a second purchase at once, without idling.
        assertEquals("onPurchaseFail: Already have item.", game.heard.get(0));

        // After consuming, histories is called again before buying, and the purchase is then
        // expected to go through.
        dpl.telecomIabConsume("0900001");
        idle();
        dpl.telecomIabHistories();
        idle();
        game.heard.clear();
        dpl.telecomIabPurchase("0900001", "tid-3");
        idle();
        // Exactly one answer: the completed purchase, with no failure before it.
        assertEquals(1, game.heard.size());
        assertTrue(game.heard.get(0), game.heard.get(0).startsWith("onPurchaseComplete: "));
    }
}
