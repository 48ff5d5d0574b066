// Stand-in for Play's billing library (com.android.billingclient.api), which no registry reached here serves:
// only what the plug-in calls.
package com.android.billingclient.api;

public final class ConsumeParams
{
    String m_PurchaseToken;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder
    {
        private final ConsumeParams m_Params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) { m_Params.m_PurchaseToken = purchaseToken; return this; }
        public ConsumeParams build() { return m_Params; }
    }
}
