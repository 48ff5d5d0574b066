/*
 * Exercises InAppPurchase's static entry points as the game calls them, running Robolectric's main
 * looper to deliver the billing client's posted answers. Results are read from the JSON that
 * GetPurchaseResults returns, whose "_logs" entries are checked by m_State, m_ProductId and
 * m_TransactionId. Before each test, the shared BillingStore is emptied and stocked with one
 * in-app product and one subscription. UnityPlayer.currentActivity is set, and three plug-in
 * statics are nulled by reflection. Order matters in the tests: details are fetched and the looper
 * idled before a purchase starts, and PayNextFlow is called before the purchase it pays for.
 */
package jp.co.norvaren.inapppurchase;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The game's calls, with the main looper run between them as Unity's frames pass. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest
{
    @Before
    public void Start() throws Exception
    {
        // BillingStore's state is static too, so without Clear an earlier test's owned purchases,
        // paid flow or failing setup could carry into this one.
        BillingStore.Clear();
        BillingStore.AddProduct("gem", BillingClient.SkuType.INAPP, 1990000, "$1.99", "USD");
        BillingStore.AddProduct("vip", BillingClient.SkuType.SUBS, 4990000, "$4.99", "USD");
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Restart();
    }

    /** As a new start of the game: Robolectric keeps the plug-in's statics between tests. */
    private static void Restart() throws Exception
    {
        // The fields are found by name, so if one is renamed getDeclaredField throws
        // NoSuchFieldException and every test fails in setup.
        for (String name : new String[] { "m_InitializeResult", "m_ProductsRequester", "m_PurchaseRequester" })
        {
            Field field = InAppPurchase.class.getDeclaredField(name);
            // setAccessible lets set() write the field even when it is not public.
            field.setAccessible(true);
            // A null target works only because the fields are static; for an instance field set()
            // would throw NullPointerException.
            field.set(null, null);
        }
    }

    private static void Idle()
    {
        shadowOf(getMainLooper()).idle();
    }

    /** One frame, then a poll: the log entries, or null when nothing came back. */
    private static JSONArray Poll() throws JSONException
    {
        Idle();
        String results = InAppPurchase.GetPurchaseResults();
        // A null result stays null so that tests can assert that a frame produced nothing;
        // otherwise only the "_logs" array is returned.
        return (results == null) ? null : new JSONObject(results).getJSONArray("_logs");
    }

    private static void AssertEntry(JSONArray logs, int index, int state, String productId) throws JSONException
    {
        assertEquals(state, logs.getJSONObject(index).getInt("m_State"));
        assertEquals(productId, logs.getJSONObject(index).getString("m_ProductId"));
    }

    private static String Decoded(JSONObject entry, String name) throws JSONException
    {
        // NO_WRAP matches values encoded without line breaks, and the bytes are read with the
        // platform's default charset.
        return new String(Base64.decode(entry.getString(name), Base64.NO_WRAP));
    }

    /** Buys with a flow the test pays for; gives the first poll's entries, then lets the owned check finish. */
    private static JSONArray BuyPaid(String productId, boolean isSubs) throws JSONException
    {
        // The details must have arrived before the purchase, which is why one looper pass follows;
        // without them the purchase fails, as Purchase_WithoutDetailsOrUnpaid_LogsFailed shows.
        InAppPurchase.UpdateProductDetail(new String[] { productId });
        Idle();
        // The store pays only the next flow and then resets, so a second purchase in the same test
        // is unpaid unless this is called again.
        BillingStore.PayNextFlow(Purchase.PurchaseState.PURCHASED);
        assertEquals(0, isSubs ? InAppPurchase.StartPurchaseSUBS(productId) : InAppPurchase.StartPurchaseIAP(productId));
        JSONArray logs = Poll();
        // Drains later polls until one returns null, and only then returns; the loop ends only
        // when the plug-in stops returning results.
        while (Poll() != null) { }
        return logs;
    }

    private static String Token(JSONArray logs, int index) throws JSONException
    {
        return logs.getJSONObject(index).getString("m_TransactionId");
    }

    // ---- one test a job

    @Test
    public void Initialize_SucceedsAndAgain() throws Exception
    {
        assertEquals(0, InAppPurchase.Initialize());
        // A second Initialize is expected to return 0 again rather than an error.
        assertEquals(0, InAppPurchase.Initialize());
        assertEquals(0, InAppPurchase.GetInitializeResult());
    }

    @Test
    public void Connection_GivesClientOnceSetUp_AndANewOneAfterEnd() throws Exception
    {
        InAppPurchase.Initialize();
        InAppPurchase.RequestConnectBillingClient();
        // Null before any looper pass, because the billing client posts its setup answer instead
        // of calling back at once.
        assertNull(InAppPurchase.CheckConnected_GetBillingClient());
        Idle();
        BillingClient first = InAppPurchase.CheckConnected_GetBillingClient();
        assertNotNull(first);

        InAppPurchase.EndServiceConnection();
        // Ending the connection is expected to drop the client at once, with no looper pass
        // needed.
        assertNull(InAppPurchase.CheckConnected_GetBillingClient());
        InAppPurchase.RequestConnectBillingClient();
        Idle();
        assertNotNull(InAppPurchase.CheckConnected_GetBillingClient());
        // Reconnecting must build a new client, not reuse the ended one, whose posted answers the
        // billing client now drops.
        assertNotSame(first, InAppPurchase.CheckConnected_GetBillingClient());
    }

    @Test
    public void ProductDetails_FindsEachTypeUnderItsOwn_AndIsBusyMeanwhile() throws Exception
    {
        InAppPurchase.Initialize();
        assertEquals(0, InAppPurchase.UpdateProductDetail(new String[] { "gem", "vip", "missing" }));
        // Busy holds from the call until the answers are delivered.
        assertTrue(InAppPurchase.IsUpdateProductsBusy());
        // While busy, a second request is expected to return 10000 rather than 0.
        assertEquals(10000, InAppPurchase.UpdateProductDetail(new String[] { "gem" }));
        assertNull(InAppPurchase.GetProducts());

        Idle();
        assertFalse(InAppPurchase.IsUpdateProductsBusy());
        // gem is found only by the INAPP query and vip only by the SUBS one, so each appears once.
        // "missing" is expected in neither list, so m_InvalidProducts is empty. The 1990000 micros
        // added in setup come out as m_PriceValue 1.99.
        assertEquals("{ \"m_ValidProducts\": ["
            + "{ \"m_ProductId\":\"gem\", \"m_PriceValue\":1.99, \"m_PriceLocale\":\"$1.99\", \"m_CurrencyCode\":\"USD\" },"
            + "{ \"m_ProductId\":\"vip\", \"m_PriceValue\":4.99, \"m_PriceLocale\":\"$4.99\", \"m_CurrencyCode\":\"USD\" }"
            + "], \"m_InvalidProducts\" : [] }", InAppPurchase.GetProducts());
    }

    @Test
    public void PurchaseIAP_LogsPurchasingThenPurchasedWithReceipt() throws Exception
    {
        InAppPurchase.Initialize();
        JSONArray logs = BuyPaid("gem", false);

        assertEquals(2, logs.length());
        AssertEntry(logs, 0, 11, "gem");
        AssertEntry(logs, 1, 12, "gem");
        // m_Receipt is itself a JSON string, and its "json" field holds the Base64 of the
        // purchase's original JSON.
        JSONObject receipt = new JSONObject(logs.getJSONObject(1).getString("m_Receipt"));
        JSONObject purchase = new JSONObject(Decoded(receipt, "json"));
        assertEquals("gem", purchase.getString("productId"));
        // The purchase token inside the receipt must equal the entry's m_TransactionId.
        assertEquals(Token(logs, 1), purchase.getString("purchaseToken"));
        assertFalse(Token(logs, 1).isEmpty());
    }

    @Test
    public void PurchaseSUBS_LogsPurchasingThenPurchased() throws Exception
    {
        InAppPurchase.Initialize();
        JSONArray logs = BuyPaid("vip", true);

        assertEquals(2, logs.length());
        AssertEntry(logs, 0, 11, "vip");
        AssertEntry(logs, 1, 12, "vip");
    }

    @Test
    public void PurchaseResults_NullWhenNothing_ThenFirstPollsReportOwnedPurchases() throws Exception
    {
        InAppPurchase.Initialize();
        String token = Token(BuyPaid("vip", true), 1);
        // Restart clears only the plug-in's statics, so the store still owns vip, much as a
        // relaunched game would find it.
        Restart();
        InAppPurchase.Initialize();

        // The first two polls are expected to return null, and the owned purchase is expected only
        // on the third, with its original token.
        assertNull(Poll());
        assertNull(Poll());
        JSONArray logs = Poll();
        assertEquals(1, logs.length());
        AssertEntry(logs, 0, 12, "vip");
        assertEquals(token, Token(logs, 0));
        assertNull(Poll());
    }

    @Test
    public void FinishPurchase_LogsRemoved_AndTheItemCanBeBoughtAgain() throws Exception
    {
        InAppPurchase.Initialize();
        String token = Token(BuyPaid("gem", false), 1);

        // Finishing consumes the purchase in the store, so the store no longer owns gem.
        assertEquals(0, InAppPurchase.FinishPurchase("gem", token));
        JSONArray logs = Poll();
        AssertEntry(logs, 0, 21, "gem");
        assertEquals(token, Token(logs, 0));

        // Because gem is no longer owned, this unpaid flow is launched instead of being refused as
        // already owned, and its first entry has state 11.
        InAppPurchase.StartPurchaseIAP("gem");
        AssertEntry(Poll(), 0, 11, "gem");
    }

    @Test
    public void AcknowledgePurchase_LogsAcknowledge() throws Exception
    {
        InAppPurchase.Initialize();
        String token = Token(BuyPaid("vip", true), 1);

        assertEquals(0, InAppPurchase.AcknowledgePurchase("vip", token));
        JSONArray logs = Poll();
        assertEquals(1, logs.length());
        AssertEntry(logs, 0, 41, "vip");
        assertEquals(token, Token(logs, 0));
    }

    // ---- the paths the jobs rest on

    @Test
    public void FailedSetup_FailsEveryQueuedAction() throws Exception
    {
        // Only the next setup fails, because TakeSetupResponseCode resets the stored code to OK
        // once it has been read.
        BillingStore.FailNextSetup(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        InAppPurchase.Initialize();
        InAppPurchase.UpdateProductDetail(new String[] { "gem" });
        InAppPurchase.StartPurchaseIAP("gem");
        InAppPurchase.FinishPurchase("gem", "token-1");
        InAppPurchase.AcknowledgePurchase("vip", "token-2");

        // One looper pass is enough to fail everything queued behind the failed connection.
        JSONArray logs = Poll();
        assertFalse(InAppPurchase.IsUpdateProductsBusy());
        // The product request leaves no entry, and it also clears the busy flag and leaves no
        // products.
        assertNull(InAppPurchase.GetProducts());
        assertEquals(3, logs.length());
        AssertEntry(logs, 0, 13, "gem");
        // The message carries the setup's response code, 3 here.
        assertEquals("PurchaseRequest connection failed[3]", Decoded(logs.getJSONObject(0), "m_Additional"));
        // The entries come in call order: purchase, finish, acknowledge.
        AssertEntry(logs, 1, 22, "gem");
        assertEquals("token-1", Token(logs, 1));
        AssertEntry(logs, 2, 42, "vip");
        assertEquals("token-2", Token(logs, 2));
    }

    @Test
    public void Purchase_WithoutDetailsOrUnpaid_LogsFailed() throws Exception
    {
        InAppPurchase.Initialize();
        // No details were fetched yet, so the flow parameters cannot be built, and the purchase
        // fails before anything reaches the store.
        InAppPurchase.StartPurchaseIAP("gem");
        JSONArray logs = Poll();
        assertEquals(1, logs.length());
        AssertEntry(logs, 0, 13, "gem");
        assertEquals("BillingFlowParams build failed", Decoded(logs.getJSONObject(0), "m_Additional"));

        InAppPurchase.UpdateProductDetail(new String[] { "gem" });
        Idle();
        // With details present, the flow launches but is unpaid, so one poll is expected to give
        // entry 11 and then entry 13.
        InAppPurchase.StartPurchaseIAP("gem");
        logs = Poll();
        assertEquals(2, logs.length());
        AssertEntry(logs, 0, 11, "gem");
        AssertEntry(logs, 1, 13, "gem");
        // m_Additional is compared here in its encoded form rather than through Decoded.
        assertEquals("ZXJyb3I6MQ==", logs.getJSONObject(1).getString("m_Additional"));
    }

    @Test
    public void PendingPurchase_LogsPending_AndIsLeftOutOfTheOwnedCheck() throws Exception
    {
        InAppPurchase.Initialize();
        InAppPurchase.UpdateProductDetail(new String[] { "gem" });
        Idle();
        BillingStore.PayNextFlow(Purchase.PurchaseState.PENDING);
        InAppPurchase.StartPurchaseIAP("gem");

        JSONArray logs = Poll();
        // The pending purchase is expected as the second entry, and it already carries a token.
        AssertEntry(logs, 1, 40, "gem");
        assertFalse(Token(logs, 1).isEmpty());
        // The next poll is expected to give an empty array rather than null, so the pending
        // purchase is not reported as owned.
        assertEquals(0, Poll().length());
    }

    @Test
    public void AlreadyOwned_WritesNoEntry_AndNextPollsReportTheOwnedItem() throws Exception
    {
        InAppPurchase.Initialize();
        String token = Token(BuyPaid("gem", false), 1);

        // The store refuses the flow at once because gem is already owned, yet StartPurchaseIAP is
        // still expected to return 0 and write no entry.
        assertEquals(0, InAppPurchase.StartPurchaseIAP("gem"));
        assertNull(Poll());
        // The owned item is expected on the second poll, not the first, with the token from the
        // earlier purchase.
        JSONArray logs = Poll();
        assertEquals(1, logs.length());
        AssertEntry(logs, 0, 12, "gem");
        assertEquals(token, Token(logs, 0));
    }

    @Test
    public void UnknownOrEmptyToken_LogsRemoved() throws Exception
    {
        InAppPurchase.Initialize();
        InAppPurchase.FinishPurchase("gem", "unknown");
        InAppPurchase.FinishPurchase("gem", "");
        InAppPurchase.AcknowledgePurchase("vip", "");

        // Read before any looper pass: the two empty-token calls are expected to have written
        // their entries at once, one for each product.
        JSONArray logs = new JSONObject(InAppPurchase.GetPurchaseResults()).getJSONArray("_logs");
        assertEquals(2, logs.length());
        AssertEntry(logs, 0, 21, "gem");
        AssertEntry(logs, 1, 21, "vip");
        // The unknown token is expected to be reported only after a looper pass, once the store
        // has answered that it does not own the token.
        logs = Poll();
        assertEquals(1, logs.length());
        AssertEntry(logs, 0, 21, "gem");
        assertEquals("unknown", Token(logs, 0));
    }
}
