// Stand-in for Play's billing library (com.android.billingclient.api), which no registry reached here serves:
// only what the plug-in calls.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/** A purchase that the store stand-in holds: one product, a fresh token, and its state. */
public final class Purchase
{
    public interface PurchaseState
    {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    final String m_Sku;
    final String m_Type;
    final String m_PurchaseToken = UUID.randomUUID().toString();
    private final int m_PurchaseState;

    Purchase(SkuDetails skuDetails, int purchaseState)
    {
        m_Sku = skuDetails.m_Sku;
        m_Type = skuDetails.m_Type;
        m_PurchaseState = purchaseState;
    }

    public ArrayList<String> getSkus() { return new ArrayList<>(Collections.singletonList(m_Sku)); }
    public String getPurchaseToken() { return m_PurchaseToken; }
    public int getPurchaseState() { return m_PurchaseState; }

    public String getOriginalJson()
    {
        return "{\"productId\":" + JSONObject.quote(m_Sku) + ",\"purchaseToken\":" + JSONObject.quote(m_PurchaseToken)
             + ",\"purchaseState\":" + m_PurchaseState + "}";
    }

    /** The stand-in does not sign. */
    public String getSignature() { return ""; }
}
