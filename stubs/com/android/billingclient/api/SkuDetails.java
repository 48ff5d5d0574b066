// Stand-in for Play's billing library (com.android.billingclient.api), which no registry reached here serves:
// only what the plug-in calls.
package com.android.billingclient.api;

/** One catalogue item of the store stand-in, as a details query hands it back. */
public final class SkuDetails
{
    final String m_Sku;
    final String m_Type;
    private final long m_PriceAmountMicros;
    private final String m_Price;
    private final String m_PriceCurrencyCode;

    SkuDetails(String sku, String type, long priceAmountMicros, String price, String priceCurrencyCode)
    {
        m_Sku = sku;
        m_Type = type;
        m_PriceAmountMicros = priceAmountMicros;
        m_Price = price;
        m_PriceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() { return m_Sku; }
    public long getPriceAmountMicros() { return m_PriceAmountMicros; }
    public String getPrice() { return m_Price; }
    public String getPriceCurrencyCode() { return m_PriceCurrencyCode; }
}
