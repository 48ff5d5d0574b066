// Stand-in for Play's billing library (com.android.billingclient.api), which no registry reached here serves:
// only what the plug-in calls.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams
{
    String m_Type;
    List<String> m_SkusList;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder
    {
        private final SkuDetailsParams m_Params = new SkuDetailsParams();

        public Builder setType(String type) { m_Params.m_Type = type; return this; }
        public Builder setSkusList(List<String> skusList) { m_Params.m_SkusList = skusList; return this; }
        public SkuDetailsParams build() { return m_Params; }
    }
}
