// Stand-in for Play's billing library (com.android.billingclient.api), which no registry reached here serves:
// only what the plug-in calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A client of the shared store stand-in, BillingStore. Every answer through a listener comes later,
 * posted to the main looper, and none comes once endConnection has been called.
 */
public class BillingClient
{
    /** Play's documented numbers, only those in use. */
    public interface BillingResponseCode
    {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType
    {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener m_PurchasesUpdatedListener;
    private final Handler m_MainHandler = new Handler(Looper.getMainLooper());
    private boolean m_Ended = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener)
    {
        m_PurchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored in this stub; Play's builder uses it to bind to the billing service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder
    {
        private PurchasesUpdatedListener m_Listener;

        public Builder setListener(PurchasesUpdatedListener listener) { m_Listener = listener; return this; }
        /**
         * Does nothing here, while Play's builder refuses to build unless pending purchases are
         * enabled.
         */
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(m_Listener); }
    }

    private void Later(Runnable answer)
    {
        m_MainHandler.post(() -> { if (!m_Ended) answer.run(); });
    }

    public void startConnection(final BillingClientStateListener listener)
    {
        // Setup answers only through onBillingSetupFinished, with the code that BillingStore hands
        // out. onBillingServiceDisconnected is never called here, unlike Play, which calls it when
        // the service connection drops.
        Later(() -> listener.onBillingSetupFinished(new BillingResult(BillingStore.TakeSetupResponseCode())));
    }

    public void endConnection()
    {
        m_Ended = true;
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener)
    {
        Later(() -> {
            List<SkuDetails> found = new ArrayList<>();
            for (String sku : params.m_SkusList)
            {
                SkuDetails details = BillingStore.FindProduct(sku);
                if (details != null && details.m_Type.equals(params.m_Type)) found.add(details);
            }
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
        });
    }

    /**
     * ITEM_ALREADY_OWNED at once when the store owns the product; else OK, and the outcome reaches the
     * PurchasesUpdatedListener later: unpaid (USER_CANCELED, no purchases) unless a test paid for it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        SkuDetails details = params.m_SkuDetails;
        // The activity is ignored and no purchase screen opens, unlike Play; a flow buys something
        // only when BillingStore.PayNextFlow was called first.
        if (BillingStore.FindOwnedProduct(details.m_Sku) != null)
        {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        final Purchase purchase = BillingStore.TakePayment(details);
        Later(() -> {
            if (purchase == null) m_PurchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            else m_PurchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener listener)
    {
        Later(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), BillingStore.OwnedPurchases(params.m_ProductType)));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener)
    {
        Later(() -> {
            boolean consumed = BillingStore.RemoveOwned(params.m_PurchaseToken);
            listener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.m_PurchaseToken);
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
    {
        Later(() -> {
            boolean owned = BillingStore.FindOwnedToken(params.m_PurchaseToken) != null;
            listener.onAcknowledgePurchaseResponse(new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
        });
    }
}
