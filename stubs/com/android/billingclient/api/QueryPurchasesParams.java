// Stand-in for Play's billing library (com.android.billingclient.api), which no registry reached here serves:
// only what the plug-in calls.
package com.android.billingclient.api;

public final class QueryPurchasesParams
{
    String m_ProductType;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder
    {
        private final QueryPurchasesParams m_Params = new QueryPurchasesParams();

        public Builder setProductType(String productType) { m_Params.m_ProductType = productType; return this; }
        public QueryPurchasesParams build() { return m_Params; }
    }
}
