/*
 * Fetches product details for one list of IDs twice, once as in-app products and once as
 * subscriptions, each tracked in its own ProductsRequestWork record. UpdateProductDetail marks
 * both records busy, then hands InAppPurchase.ConnectAsyncAndRun an action that issues both
 * queries; each response clears its own record's busy flag. Callers poll IsBusy, then
 * GetProductsJson merges both results into one JSON string, and the per-type getters give the raw
 * SkuDetails lists to purchase requests.
 */
package jp.co.norvaren.inapppurchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public class ProductsRequester
{
    /**
     * State of one query type: a busy flag, the last details list and the last response code.
     */
    private class ProductsRequestWork
    {
        public boolean m_Busy;
        public List<SkuDetails> m_LastResult;
        public int m_LastError;

        public ProductsRequestWork()
        {
            m_Busy = false;
            m_LastResult = null;
            m_LastError = BillingClient.BillingResponseCode.OK;
        }

        public void OnStartRequest()
        {
            // The old list is dropped when a query starts, so stale details cannot be read while
            // the new one is pending.
            m_Busy = true;
            m_LastResult = null;
            m_LastError = BillingClient.BillingResponseCode.OK;
        }

        public void OnFinish(List<SkuDetails> skuDetailsList, int responseCode)
        {
            m_Busy = false;
            m_LastResult = skuDetailsList;
            // The response code is stored as received; IsFinishSuccessfully and the list getters
            // check it before using the list.
            m_LastError = responseCode;
        }

        public void OnFailed()
        {
            m_Busy = false;
            m_LastResult = null;
            // ERROR makes the list getters return null and IsFinishSuccessfully false after a
            // connection failure.
            m_LastError = BillingClient.BillingResponseCode.ERROR;
        }

        public boolean IsFinishSuccessfully()
        {
            // All three must hold: not pending, a list received, and an OK code.
            return !m_Busy && m_LastResult != null && m_LastError == BillingClient.BillingResponseCode.OK;
        }
    }
    private ProductsRequestWork m_WorkIAP;
    private ProductsRequestWork m_WorkSUBS;

    public ProductsRequester()
    {
        m_WorkIAP = new ProductsRequestWork();
        m_WorkSUBS = new ProductsRequestWork();
    }

    public boolean IsBusy()
    {
        return (m_WorkIAP.m_Busy || m_WorkSUBS.m_Busy);
    }

    public IAPResult UpdateProductDetail(List<String> productIdList)
    {
        // Also stops a second request from resetting the records while the first query's responses
        // are still due.
        if(IsBusy()) { return IAPResult.Busy; }

        // Both records are flagged before connecting, so IsBusy is already true while the
        // connection is still pending.
        m_WorkIAP.OnStartRequest();
        m_WorkSUBS.OnStartRequest();

        // IAP と SUBS で分けて取得
        InAppPurchase.ConnectAsyncAndRun(new InAppPurchase.BillingClientConnectAction () {
            @Override
            public void OnConnectedAction(BillingClient billingClient) {
                // The flag runs 1 then 0: the first pass queries "inapp" into m_WorkIAP, the
                // second "subs" into m_WorkSUBS.
                for (int is_inAppFlag = 1 ; is_inAppFlag >= 0 ; --is_inAppFlag)
                {
                    String skuDetailsType = (is_inAppFlag != 0) ? "inapp" : "subs";
                    // Held in a final local so each listener updates the record chosen for its own
                    // pass.
                    final ProductsRequestWork work = (is_inAppFlag != 0) ? m_WorkIAP : m_WorkSUBS;
                    billingClient.querySkuDetailsAsync(
                            SkuDetailsParams.newBuilder().setType(skuDetailsType).setSkusList(productIdList).build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    work.OnFinish(skuDetailsList, billingResult.getResponseCode());
                                }
                            });
                }
            }

            @Override
            public void OnConnectFailedAction(int error) {
                // Both records finish with ERROR, so IsBusy turns false and GetProductsJson
                // returns null.
                m_WorkIAP.OnFailed();
                m_WorkSUBS.OnFailed();
            }
        });

        return IAPResult.Success;
    }

    public String GetProductsJson()
    {
        // Null while busy, and also below if either query failed, so callers cannot tell those
        // cases apart from this value alone.
        if(IsBusy()) { return null; }

        if(m_WorkIAP.IsFinishSuccessfully() && m_WorkSUBS.IsFinishSuccessfully())
        {
            StringBuilder json_builder = new StringBuilder();
            json_builder.append("{ ");
            json_builder.append("\"m_ValidProducts\": [");
            boolean first = true;

            // In-app entries are written before subscription entries, all in one m_ValidProducts
            // array.
            for (int is_inAppFlag = 1 ; is_inAppFlag >= 0 ; --is_inAppFlag)
            {
                final ProductsRequestWork work = (is_inAppFlag != 0) ? m_WorkIAP : m_WorkSUBS;
                for(SkuDetails skuDetails : work.m_LastResult)
                {
                    // The first flag spans both lists, so a comma separates every entry after the
                    // very first, including across the list change.
                    if(!first) { json_builder.append(","); }
                    json_builder.append("{ ");
                    json_builder.append("\"m_ProductId\":\"");
                    json_builder.append(skuDetails.getSku());
                    json_builder.append("\", ");
                    json_builder.append("\"m_PriceValue\":");
                    // Micros become a decimal amount, for example 1200000000 micros gives 1200.0.
                    json_builder.append(skuDetails.getPriceAmountMicros() / 1000000.0d);
                    json_builder.append(", ");
                    json_builder.append("\"m_PriceLocale\":\"");
                    json_builder.append(skuDetails.getPrice());
                    json_builder.append("\", ");
                    json_builder.append("\"m_CurrencyCode\":\"");
                    json_builder.append(skuDetails.getPriceCurrencyCode());
                    json_builder.append("\" ");
                    json_builder.append("}");
                    first = false;
                }
            }

            json_builder.append("]");

            // Always written as an empty array; no IDs are ever reported here.
            json_builder.append(", \"m_InvalidProducts\" : [");
            json_builder.append("]");

            json_builder.append(" }");

            return json_builder.toString();
        }
        else
        {
            return null;
        }
    }

    public List<SkuDetails> GetSkuDetailsListIAP()
    {
        // While a query is pending the code is OK but the list is null, so this also returns null
        // until the response arrives.
        return (m_WorkIAP.m_LastError == BillingClient.BillingResponseCode.OK) ? m_WorkIAP.m_LastResult : null;
    }
    public List<SkuDetails> GetSkuDetailsListSUBS()
    {
        return (m_WorkSUBS.m_LastError == BillingClient.BillingResponseCode.OK) ? m_WorkSUBS.m_LastResult : null;
    }
}
