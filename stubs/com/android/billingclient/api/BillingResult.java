// Stand-in for Play's billing library (com.android.billingclient.api), which no registry reached here serves:
// only what the plug-in calls.
package com.android.billingclient.api;

public final class BillingResult
{
    private final int m_ResponseCode;

    BillingResult(int responseCode)
    {
        m_ResponseCode = responseCode;
    }

    public int getResponseCode() { return m_ResponseCode; }
}
