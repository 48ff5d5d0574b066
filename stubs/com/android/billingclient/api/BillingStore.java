// Stand-in for the Play store behind the billing library, which is a billing service and is not rebuilt:
// one store shared by every BillingClient the plug-in builds. It holds the catalogue, the owned purchases,
// the answer to the next setup and to the next purchase flow. It answers unpaid: only a test's own call
// to PayNextFlow makes the next flow buy something.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingStore
{
    private static final Map<String, SkuDetails> s_Catalogue = new LinkedHashMap<>();
    private static final List<Purchase> s_Owned = new ArrayList<>();
    private static int s_NextSetupResponseCode = BillingClient.BillingResponseCode.OK;
    /** 0 leaves the next flow unpaid; else the Purchase.PurchaseState its purchase gets. */
    private static int s_NextPaidState = 0;

    private BillingStore() {}

    /** type is BillingClient.SkuType.INAPP or SUBS. */
    public static void AddProduct(String productId, String type, long priceAmountMicros, String price, String priceCurrencyCode)
    {
        s_Catalogue.put(productId, new SkuDetails(productId, type, priceAmountMicros, price, priceCurrencyCode));
    }

    /** The next startConnection finishes with this response code instead of OK. */
    public static void FailNextSetup(int responseCode)
    {
        s_NextSetupResponseCode = responseCode;
    }

    /** For tests alone: the next purchase flow is paid, and its purchase gets this state. */
    public static void PayNextFlow(int purchaseState)
    {
        s_NextPaidState = purchaseState;
    }

    /** Empties the store, for a test that starts afresh. */
    public static void Clear()
    {
        s_Catalogue.clear();
        s_Owned.clear();
        s_NextSetupResponseCode = BillingClient.BillingResponseCode.OK;
        s_NextPaidState = 0;
    }

    static int TakeSetupResponseCode()
    {
        int responseCode = s_NextSetupResponseCode;
        s_NextSetupResponseCode = BillingClient.BillingResponseCode.OK;
        return responseCode;
    }

    static SkuDetails FindProduct(String productId)
    {
        return s_Catalogue.get(productId);
    }

    /** Null when the flow is unpaid; else the new purchase, which the store then owns. */
    static Purchase TakePayment(SkuDetails details)
    {
        if (s_NextPaidState == 0) return null;
        Purchase purchase = new Purchase(details, s_NextPaidState);
        s_NextPaidState = 0;
        s_Owned.add(purchase);
        return purchase;
    }

    static Purchase FindOwnedProduct(String productId)
    {
        for (Purchase purchase : s_Owned) if (purchase.m_Sku.equals(productId)) return purchase;
        return null;
    }

    static Purchase FindOwnedToken(String purchaseToken)
    {
        for (Purchase purchase : s_Owned) if (purchase.m_PurchaseToken.equals(purchaseToken)) return purchase;
        return null;
    }

    static List<Purchase> OwnedPurchases(String type)
    {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : s_Owned) if (purchase.m_Type.equals(type)) purchases.add(purchase);
        return purchases;
    }

    /** Consumes: true when the store owned the token, which it then no longer owns. */
    static boolean RemoveOwned(String purchaseToken)
    {
        return s_Owned.remove(FindOwnedToken(purchaseToken));
    }
}
