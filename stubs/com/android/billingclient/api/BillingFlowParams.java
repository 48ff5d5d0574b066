// Stand-in for Play's billing library (com.android.billingclient.api), which no registry reached here serves:
// only what the plug-in calls.
package com.android.billingclient.api;

public final class BillingFlowParams
{
    final SkuDetails m_SkuDetails;

    private BillingFlowParams(SkuDetails skuDetails)
    {
        m_SkuDetails = skuDetails;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder
    {
        private SkuDetails m_SkuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) { m_SkuDetails = skuDetails; return this; }

        /** Gives null without details: there is nothing to buy. */
        public BillingFlowParams build() { return (m_SkuDetails == null) ? null : new BillingFlowParams(m_SkuDetails); }
    }
}
