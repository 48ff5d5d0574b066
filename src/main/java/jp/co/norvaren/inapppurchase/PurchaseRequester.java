/*
 * Runs Google Play Billing purchases for a Unity player and queues each outcome as a JSON string
 * for the player to poll. RequestPurchase, FinishPurchase and AcknowledgePurchase go through
 * InAppPurchase.ConnectAsyncAndRun and start asynchronous billing calls. Their callbacks and
 * onPurchasesUpdated append entries to one shared log guarded by its own lock. GetPurchaseResults
 * drains that log. While the already-owned flag is set, it also steps an inner worker that queries
 * in-app and then subscription purchases, and adds the PURCHASED ones once both answers are in.
 * The result is one object holding a "_logs" array, or null when there is nothing to report.
 */
package jp.co.norvaren.inapppurchase;

import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 ビリング起動、処理中のコールバック受け取り
 処理完了の確認応答処理
 */
public class PurchaseRequester implements PurchasesUpdatedListener
{
    //--------------------------------------------------------------------------------------
    //! Member Variable
    // purchase logs
    private List<String> m_CallbackLog                  = new ArrayList<>();
    /**
     * Every access to m_CallbackLog, including swapping the list reference, happens inside
     * synchronized blocks on this lock.
     */
    private final Object m_CallbackLogLock              = new Object();
    // state flag
    private boolean m_NeedAlreadyOwnedCheck             = true;
    /**
     * The flag starts true, so the first polls of GetPurchaseResults run an owned-purchases query.
     * It is cleared once a query completes and set again when launchBillingFlow answers
     * ITEM_ALREADY_OWNED.
     */
    private final Object m_NeedAlreadyOwnedCheckLock    = new Object();
    // Checker
    private QueryPurchaseAsyncWorker m_AlreadyOwnedCheckWorker = new QueryPurchaseAsyncWorker();
    // working data
    private String m_CurrentProductId                   = null;


    //--------------------------------------------------------------------------------------
    //! Purchase log functions
    /**
     セーフティに取得＆クリア
     */
    private List<String> SafeGetAndClearCallbackLog()
    {
        // Swaps the list rather than copying and clearing it. The caller iterates the old list
        // outside the lock while later callbacks append to the new one, so no entry is lost or
        // returned twice. The result is never null, because the field starts as an empty list and
        // is only replaced by new lists.
        List<String> ret = null;
        synchronized(m_CallbackLogLock)
        {
            ret = m_CallbackLog;
            m_CallbackLog = new ArrayList<>();
        }
        return ret;
    }
    
    /**
     セーフティに追加
     */
    private void SafeAddCallbackLog(String i_Log)
    {
        // Locked because entries are added from billing listener callbacks while
        // GetPurchaseResults may be swapping the list.
        synchronized(m_CallbackLogLock){
            m_CallbackLog.add(i_Log);
        }
    }
    
    /**
     セーフティに追加
     */
    private void SafeAddCallbackLog(List<String> i_LogList)
    {
        // Adds the whole batch under one lock hold, so the entries from one onPurchasesUpdated
        // call stay together and in order in the drained log.
        synchronized(m_CallbackLogLock)
        {
            m_CallbackLog.addAll(i_LogList);
        }
    }
    /**
     IDクリア
     */
    private void SafeClearCurrentProductId()
    {
        // Called at the end of each onPurchasesUpdated, so an id captured for one launch cannot
        // label a later failure that arrives without purchases.
        SafeSetCurrentProductId(null);
    }
    /**
     ID設定
     */
    private void SafeSetCurrentProductId(String i_ProductId)
    {
        // Set when launchBillingFlow returns OK; onPurchasesUpdated reads it to name the product
        // in a failure reported with a null purchase list.
        m_CurrentProductId = i_ProductId;
    }
    /**
     ID取得
     */
    private String SafeGetCurrentProductId()
    {
        return m_CurrentProductId;
    }

    //--------------------------------------------------------------------------------------
    //! State Flag
    /**
     購入検証フラグ取得
     */
    private boolean SafeGetNeedAlreadyOwnedCheck()
    {
        // Uses the same lock as SafeSetAlreadyOwnedCheckFlag, since RequestPurchase's connected
        // callback can set the flag while GetPurchaseResults reads it.
        boolean ret = false;
        synchronized(m_NeedAlreadyOwnedCheckLock)
        {
            ret = m_NeedAlreadyOwnedCheck;
        }
        return ret;
    }
    /**
     購入検証フラグ設定
     */
    private void SafeSetAlreadyOwnedCheckFlag(boolean i_Flag)
    {
        synchronized(m_NeedAlreadyOwnedCheckLock){
            m_NeedAlreadyOwnedCheck = i_Flag;
        }
    }
    
    //--------------------------------------------------------------------------------------
    //! Util Function
	/**
	 結果ログ取得
	 null を返答する場合がある
	 */
    public String GetPurchaseResults()
    {
        //　- ロジック
        // 最初に結果ログを取得
        // その後、保持フラグをチェックし状態に応じて分岐
        //      要購入検証状態の場合
        //              処理完了済みの場合   ： 成功結果を返答
        //              待機中の場合        ： 非同期チェック実施
        //              処理失敗時      ： リセットして非同期チェック再実施
        //              処理中          ： 何もしない
        //      結果が存在する場合      ： 返答
        // 返答
        List<String> resultLog = SafeGetAndClearCallbackLog();
        // True when callbacks queued entries since the previous poll; those entries are handed out
        // once and are then gone.
        boolean isResult_CallbackLog = (resultLog.size() > 0);

        // The owned lists stay null and their flags false unless the worker reaches
        // STATE_COMPLETED during this call, so saved purchases are reported only on the poll that
        // observes completion.
        boolean isOwnedResult_Inapp = false;
        List<Purchase> inappResult = null;
        boolean isOwnedResult_Subs = false;
        List<Purchase> subsResult = null;

        // The check moves one step per poll. A waiting or failed worker is started, a processing
        // worker is left alone, and a completed one is harvested and the flag cleared so later
        // polls skip the check.
        if(SafeGetNeedAlreadyOwnedCheck())
        {
            ///認証処理開始
            boolean isWaitingOrProcessing = false;
            int state = m_AlreadyOwnedCheckWorker.SafeGetState();
            switch (state)
            {
                // complete with success.
                case QueryPurchaseAsyncWorker.STATE_COMPLETED:
                    // create result data
                    inappResult = m_AlreadyOwnedCheckWorker.GetInappPurchaseList();
                    // Each list holds whatever queryPurchasesAsync returned for that product type.
                    // An empty list leaves its flag false, so nothing is appended for it.
                    isOwnedResult_Inapp = inappResult.size() > 0;
                    subsResult = m_AlreadyOwnedCheckWorker.GetSubsPurchaseList();
                    isOwnedResult_Subs = subsResult.size() > 0;

                    // The worker is reset before the flag is cleared. If ITEM_ALREADY_OWNED raises
                    // the flag again, the next poll finds the worker in STATE_WAITING and starts a
                    // fresh query.
                    m_AlreadyOwnedCheckWorker.Reset();
                    SafeSetAlreadyOwnedCheckFlag(false);
                break;

                // complete with failed.
                case QueryPurchaseAsyncWorker.STATE_FAILED:
                    // With no break here, control falls into the waiting case, so a failed query
                    // is reset and restarted in this same poll.
                    m_AlreadyOwnedCheckWorker.Reset();
                // go to next step
                case QueryPurchaseAsyncWorker.STATE_WAITING:
                    isWaitingOrProcessing = true;
                break;

                // still processing
                case QueryPurchaseAsyncWorker.STATE_PROCESSING_INAPP:
                // Both queries are still in flight, so nothing is started and no owned results are
                // added this time.
                case QueryPurchaseAsyncWorker.STATE_PROCESSING_SUBS:
                break;
            }

            // 一致確認処理実施
            if(isWaitingOrProcessing)
            {
                // get client
                BillingClient client = InAppPurchase.CheckConnected_GetBillingClient();
                // request connection if not connected
                if(client != null) { m_AlreadyOwnedCheckWorker.RequestQueryPurchasesAsync(client); }
                else { InAppPurchase.RequestConnectBillingClient(); }
            }
        }

        // Stays null when there are no log entries and no owned purchases, so callers must handle
        // a null result.
        String out = null;
        // Example: two queued entries e1 and e2 plus one PURCHASED in-app purchase p1 give {
        // "_logs":[e1,e2,p1] }. An owned list holding only non-PURCHASED purchases still enters
        // this block and yields an empty "_logs" array.
        if(isResult_CallbackLog || isOwnedResult_Inapp || isOwnedResult_Subs)
        {
            StringBuilder bld = new StringBuilder();
            bld.append("{ \"_logs\":[");
            // One separator flag shared by the three loops, so entries from the callback log and
            // both owned lists join into a single comma-separated array.
            boolean isFirstWrite = true;

            // 購入記録のチェック
            if(isResult_CallbackLog)
            {
                for(String result : resultLog)
                {
                    if(!isFirstWrite) { bld.append(","); }
                    isFirstWrite = false;
                    // Each entry is already a complete JSON object string and is appended as is.
                    bld.append(result);
                }
            }

            // 保持データを返答に追加
            if(isOwnedResult_Inapp)
            {
                for(Purchase purchase : inappResult)
                {
                                    // if not stable state
                    if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) { continue; }
                    if(!isFirstWrite) { bld.append(","); }
                    isFirstWrite = false;
                    // Owned purchases produce the same Purchased entry shape as a completed
                    // purchase reported through onPurchasesUpdated.
                    bld.append(CreatePurchaseSuccessLog(purchase, BillingClient.BillingResponseCode.OK));
                }
            }
            // Subscription entries follow the in-app ones and are filtered the same way.
            if(isOwnedResult_Subs)
            {
                for(Purchase purchase : subsResult)
                {
                                    // if not stable state
                    if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) { continue; }
                    if(!isFirstWrite) { bld.append(","); }
                    isFirstWrite = false;
                    bld.append(CreatePurchaseSuccessLog(purchase, BillingClient.BillingResponseCode.OK));
                }
            }

            // finish
            bld.append("] }");
            out = bld.toString();
        }

        return out;
    }

    //--------------------------------------------------------------------------------------
    //! Connector
	/**
	 購入リクエスト
     - 処理フロー
     1.Connectionチェック
     2.成功時購入リクエスト
     3.失敗時失敗ログを追加
	 */
    public IAPResult RequestPurchase(final String i_ProductId, final String i_ProductType, final List<SkuDetails> i_DetailsList)
    {
        // try connect
        InAppPurchase.ConnectAsyncAndRun(new InAppPurchase.BillingClientConnectAction()
        {
            // Runs once a connected client is available. Since RequestPurchase has already
            // returned by then, every outcome here is reported only by appending a log entry.
            public void OnConnectedAction(BillingClient i_Client)
            {
                // create product details map
                Map<String, SkuDetails> productDetailsMap = new HashMap<>();
                // A null details list leaves the map empty, so the lookup below yields null. If
                // two details share a SKU, the later one in the list replaces the earlier.
                if(i_DetailsList != null)
                {
                    for(SkuDetails detail : i_DetailsList){
                        String productId = detail.getSku();
                        productDetailsMap.put(productId, detail);
                    }
                }

                               //  create params
                BillingFlowParams flowParams = null;
                // requestLog also acts as the error marker. Once a step sets it, the later steps
                // are skipped and that entry is the one stored.
                String requestLog = null;
                // Finds the details whose getSku equals i_ProductId; the builder receives null
                // when none matches.
                BillingFlowParams.Builder paramsBld = BillingFlowParams.newBuilder().setSkuDetails(productDetailsMap.get(i_ProductId));

                // if failed
                if(paramsBld == null){
                    requestLog = CreateRequestPurchaseFailedLog(i_ProductId, "BillingFlowParams.Builder create failed");
                }
                // create
                if(requestLog == null)
                {
                    // build params
                    flowParams = paramsBld.build();
                    if(flowParams == null){
                        requestLog = CreateRequestPurchaseFailedLog(i_ProductId, "BillingFlowParams build failed");
                    }
                }
                // request purchase
                if(requestLog == null)
                {
                           // launch billingflow
                    BillingResult launchResult = i_Client.launchBillingFlow(UnityPlayer.currentActivity, flowParams);
                    int launchRespCode = launchResult.getResponseCode();
                    // ITEM_ALREADY_OWNED writes no entry and only raises the owned-check flag, so
                    // the next GetPurchaseResults query reports the existing purchase. OK records
                    // a Purchasing entry and captures the product id for the purchase callback.
                    // Any other code becomes a Failed entry carrying that code.
                    switch(launchRespCode)
                    {
                        // already owned
                        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                            //  購入済み確からチェックフラグをセット、次回のInApp取得時に再チェック
                            SafeSetAlreadyOwnedCheckFlag(true);
                        break;

                        // success
                        case BillingClient.BillingResponseCode.OK:
                            // capture product id
                            SafeSetCurrentProductId(i_ProductId);
                            // The shared write below stores this Purchasing entry.
                            requestLog = CreateRequestPurchaseSuccessLog(i_ProductId);
                        break;
                                        
                        // else error
                        default:
                            // Example: response code 3 gives the reason text "launchBillingFlow
                            // failed : 3", which CreateRequestPurchaseFailedLog Base64-encodes.
                            requestLog = CreateRequestPurchaseFailedLog(i_ProductId, "launchBillingFlow failed : " + launchRespCode);
                    }
                }
                // save log if needed
                if(requestLog != null)
                {
                    SafeAddCallbackLog(requestLog);
                }
            }
            // A connection failure is reported like any other request failure, with the connection
            // response code in the reason text.
            public void OnConnectFailedAction(int i_ResponseCode)
            {
                // if failed
                String failedLog = CreateRequestPurchaseFailedLog(i_ProductId, "PurchaseRequest connection failed["+i_ResponseCode+"]");
                SafeAddCallbackLog(failedLog);
            }
        });
        
        // send request success
        return IAPResult.Success;
    }

    /**
     * Consumes the purchase named by the token i_PurchaseTransactionId. A Removed or RemoveFailed
     * entry is queued when the consume call answers. Success is returned as soon as the work is
     * scheduled; the real outcome arrives through GetPurchaseResults.
     */
    public IAPResult FinishPurchase(String i_ProductId, String i_PurchaseTransactionId)
    {
        // A null or empty token skips the billing call entirely, and a Removed entry is queued
        // straight away.
        boolean isTokenCorrect = (i_PurchaseTransactionId != null) && !i_PurchaseTransactionId.isEmpty();
        if(isTokenCorrect)
        {
            InAppPurchase.ConnectAsyncAndRun(new InAppPurchase.BillingClientConnectAction() {
                public void OnConnectFailedAction(int i_ResponseCode) {
                    String responseLog = CreatePurchaseFinishFailedLog(i_ProductId, i_PurchaseTransactionId);
                    SafeAddCallbackLog(responseLog);
                }
                public void OnConnectedAction(BillingClient i_Client) {
                                   // consume response listener
                    final ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                        // ITEM_NOT_OWNED also counts as finished, so consuming a purchase that is
                        // no longer owned still yields a Removed entry.
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            String responseLog = null;
                            int responseCode = billingResult.getResponseCode();
                                               // if success
                            if (responseCode == BillingClient.BillingResponseCode.OK 
                            || responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED){
                                // The success entry uses the token passed back by the consume
                                // callback, not i_PurchaseTransactionId.
                                responseLog = CreatePurchaseFinishedLog(i_ProductId, purchaseToken);
                            }
                                               // else
                            else {
                                responseLog = CreatePurchaseFinishFailedLog(i_ProductId, i_PurchaseTransactionId);
                            }
                            SafeAddCallbackLog(responseLog);
                        }
                    };
                    // consumeAsync answers through the listener above, which is where the entry is
                    // written.
                    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(i_PurchaseTransactionId).build();
                    i_Client.consumeAsync( params, consumeResponseListener);
                }
            });
        }
        else
        {
            String responseLog = CreatePurchaseFinishedLog(i_ProductId, i_PurchaseTransactionId);
            SafeAddCallbackLog(responseLog);
        }
        return IAPResult.Success;
    }

    /**
     * Acknowledges the purchase without consuming it and queues an Acknowledge or
     * AcknowledgeFailed entry when the billing call answers. Success is returned once the work is
     * scheduled.
     */
    public IAPResult AcknowledgePurchase(String i_ProductId, String i_PurchaseTransactionId)
    {
        // A null or empty token makes no acknowledge call and queues a Removed entry from
        // CreatePurchaseFinishedLog rather than an Acknowledge one.
        boolean isTokenCorrect = (i_PurchaseTransactionId != null) && !i_PurchaseTransactionId.isEmpty();
        if(isTokenCorrect)
        {
            InAppPurchase.ConnectAsyncAndRun(new InAppPurchase.BillingClientConnectAction() {
                public void OnConnectFailedAction(int i_ResponseCode) {
                    String responseLog = CreateAcknowledgeFailedLog(i_ProductId, i_PurchaseTransactionId);
                    SafeAddCallbackLog(responseLog);
                }
                public void OnConnectedAction(BillingClient i_Client) {
                   // acknowledge response listener
                    AcknowledgePurchaseResponseListener acknowledgeResponseListener = new AcknowledgePurchaseResponseListener() {
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            String responseLog;
                            // Only OK counts as success here; unlike the consume path,
                            // ITEM_NOT_OWNED yields AcknowledgeFailed.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                responseLog = CreateAcknowledgeFinishedLog(i_ProductId, i_PurchaseTransactionId);
                            }
                            else {
                                responseLog = CreateAcknowledgeFailedLog(i_ProductId, i_PurchaseTransactionId);
                            }
                            SafeAddCallbackLog(responseLog);
                        }
                    };
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(i_PurchaseTransactionId).build();
                    i_Client.acknowledgePurchase( params, acknowledgeResponseListener);
                }
            });
        }
        else
        {
            String responseLog = CreatePurchaseFinishedLog(i_ProductId, i_PurchaseTransactionId);
            SafeAddCallbackLog(responseLog);
        }
        return IAPResult.Success;
    }


    /**
     * Acknowledge entry with state, transaction token and product id, each concatenated into the
     * JSON text as given.
     */
    private String CreateAcknowledgeFinishedLog(String i_ProductId, String i_PurchaseTransactionId)
    {
        return "{ \"m_State\":" + IAPPurchaseState.Acknowledge.GetValue() + ", \"m_TransactionId\":\"" + i_PurchaseTransactionId + "\", \"m_ProductId\":\"" + i_ProductId+"\" }";
    }

    private String CreateAcknowledgeFailedLog(String i_ProductId, String i_PurchaseTransactionId)
    {
        return "{ \"m_State\":" + IAPPurchaseState.AcknowledgeFailed.GetValue() + ", \"m_TransactionId\":\"" + i_PurchaseTransactionId + "\", \"m_ProductId\":\"" + i_ProductId+"\" }";
    }

    //--------------------------------------------------------------------------------------
    //! Listener
    public void onPurchasesUpdated(BillingResult i_Result, List<Purchase> i_Purchases)
    {
        // OK and ITEM_ALREADY_OWNED both count as success, and each purchase in the list becomes a
        // Pending or Purchased entry. Any other code turns each purchase into a Failed entry, or
        // turns the captured product id into one when no list is given.
        int responseCode = i_Result.getResponseCode();
        boolean isSuccess = (responseCode == BillingClient.BillingResponseCode.OK || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
                       //　if success
        if (isSuccess)
        {
            List<String> success_log_list = new ArrayList<String>();
            // purchase list may be null (e.g. already owned)
            if(i_Purchases != null)
            {
                for (Purchase purchase : i_Purchases)
                {
                    // Every purchase not in PENDING state takes the Purchased branch, and the
                    // response code is passed to CreatePurchaseSuccessLog.
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                    {
                        success_log_list.add(CreatePurchasePendingLog(purchase));
                    }
                    // purchased state
                    else
                    {
                        String successLog = CreatePurchaseSuccessLog(purchase, responseCode);
                        success_log_list.add(successLog);
                    }
                }
            }
            // A success with a null list adds an empty batch, which adds nothing. In the
            // already-owned case, the purchase then surfaces through the flag that RequestPurchase
            // raised.
            SafeAddCallbackLog(success_log_list);
        }
        //            else
        else
        {
            List<String> error_log_list = new ArrayList<String>();
            // Without a purchase list, the failure is attributed to the product id captured at
            // launch, or to an empty id if none was captured.
            if(i_Purchases == null)
            {
                error_log_list.add(CreatePurchaseFailedLog(SafeGetCurrentProductId(), responseCode));
            }
            else
            {
                // An empty but non-null list produces no failure entry at all.
                for (Purchase purchase : i_Purchases){
                    error_log_list.add(CreatePurchaseFailedLog(purchase, responseCode));
                }
            }
            SafeAddCallbackLog(error_log_list);
        }
        // Clearing here means each launch's captured id serves at most one purchase callback.
        SafeClearCurrentProductId();
    }
    
    //--------------------------------------------------------------------------------------
    //! Log Create Function
    private String CreateRequestPurchaseSuccessLog(String i_ProductId)
    {
        // The Purchasing entry has only a state and a product id; it has no transaction field.
        return "{ \"m_State\":" + IAPPurchaseState.Purchasing.GetValue() + ", \"m_ProductId\":\"" + i_ProductId + "\" }";
    }
    private String CreateRequestPurchaseFailedLog(String i_ProductId, String i_LogString)
    {
        // The free-text reason is Base64-encoded with NO_WRAP, so it adds no quotes or line breaks
        // to the hand-built JSON string.
        String base64 = Base64.encodeToString(i_LogString.getBytes(), Base64.NO_WRAP);
        // The transaction id is empty because no purchase exists yet at request time.
        return "{ \"m_State\":" + IAPPurchaseState.Failed.GetValue() + ", \"m_TransactionId\":\"\", \"m_ProductId\":\"" + i_ProductId + "\", \"m_Additional\":\""+ base64+"\" }";
    }
    private String CreatePurchaseSuccessLog(Purchase i_Purchase, int i_ResponseCode)
    {
        // create data
        String base64 = Base64.encodeToString(i_Purchase.getOriginalJson().getBytes(), Base64.NO_WRAP);
        // Only the first SKU is reported, so a purchase with several SKUs is logged under the
        // first one. m_Receipt is itself a JSON string with escaped quotes, holding the Base64 of
        // the original purchase JSON and the signature.
        String productId = i_Purchase.getSkus().get(0);
        // create log
        return "{ \"m_State\":" + IAPPurchaseState.Purchased.GetValue()+", \"m_TransactionId\":\""
             + i_Purchase.getPurchaseToken()+"\", \"m_ProductId\":\"" + productId
             + "\", \"m_Receipt\":\"{ \\\"json\\\":\\\"" + base64 + "\\\", \\\"signature\\\":\\\"" +i_Purchase.getSignature()+"\\\"}\" }";
    }
    private String CreatePurchaseFailedLog(String i_ProductId, int i_ErrorCode)
    {
        // A null id becomes an empty string, so the entry never contains the text null for the
        // product.
        String ret_productId = (i_ProductId == null)? "" : i_ProductId;
        return CreatePurchaseFailedLog(ret_productId, "", i_ErrorCode);
    }
    private String CreatePurchaseFailedLog(Purchase i_Purchase, int i_ErrorCode)
    {
        // A null purchase gives an empty product id and an empty token.
        String ret_productId = "";
        String ret_transactionid = "";
        if(i_Purchase != null){
            ret_productId = i_Purchase.getSkus().get(0);
            ret_transactionid = i_Purchase.getPurchaseToken();
        }
        return CreatePurchaseFailedLog(ret_productId, ret_transactionid, i_ErrorCode);
    }
    private String CreatePurchasePendingLog(Purchase i_Purchase)
    {
        String ret_productId = "";
        String ret_transactionid = "";
        if(i_Purchase != null){
            ret_productId = i_Purchase.getSkus().get(0);
            ret_transactionid = i_Purchase.getPurchaseToken();
        }
        return CreatePurchasePendingLog( ret_productId, ret_transactionid );
    }
    private String CreatePurchaseFailedLog(String i_ProductId, String i_PurchaseTransactionId, int i_ErrorCode)
    {
        // Example: error code 6 gives the text "error:6", which is Base64-encoded into
        // m_Additional.
        String error = "error:"+i_ErrorCode;
        String base64 = Base64.encodeToString(error.getBytes(), Base64.NO_WRAP);
        return "{ \"m_State\":" + IAPPurchaseState.Failed.GetValue() + ", \"m_TransactionId\":\"" + i_PurchaseTransactionId + "\", \"m_ProductId\":\"" + i_ProductId + "\", \"m_Additional\":\""+ base64+"\" }";
    }
    private String CreatePurchaseFinishedLog(String i_ProductId, String i_PurchaseTransactionId)
    {
        // Removed entry, written by the consume callback and by both token-less paths.
        return "{ \"m_State\":" + IAPPurchaseState.Removed.GetValue() + ", \"m_TransactionId\":\"" + i_PurchaseTransactionId + "\", \"m_ProductId\":\"" + i_ProductId+"\" }";
    }

    private String CreatePurchaseFinishFailedLog(String i_ProductId, String i_PurchaseTransactionId)
    {
        return "{ \"m_State\":" + IAPPurchaseState.RemoveFailed.GetValue() + ", \"m_TransactionId\":\"" + i_PurchaseTransactionId + "\", \"m_ProductId\":\"" + i_ProductId+"\" }";
    }
        
    private String CreatePurchasePendingLog(String i_ProductId, String i_PurchaseTransactionId)
    {
        return "{ \"m_State\":" + IAPPurchaseState.Pending.GetValue() + ", \"m_TransactionId\":\"" + i_PurchaseTransactionId + "\", \"m_ProductId\":\"" + i_ProductId+"\" }";
    }
    
    //--------------------------------------------------------------------------------------
    //! Checker
    private class QueryPurchaseAsyncWorker implements PurchasesResponseListener
    {
        /**
         * States of the two-step owned query. WAITING lasts until the query is started.
         * PROCESSING_INAPP and then PROCESSING_SUBS mark each outstanding queryPurchasesAsync
         * call. The worker then sits in COMPLETED or FAILED until Reset returns it to WAITING.
         */
        public static final int STATE_WAITING = 0;
        public static final int STATE_PROCESSING_INAPP = 1;
        public static final int STATE_PROCESSING_SUBS = 2;
        public static final int STATE_COMPLETED = 3;
        public static final int STATE_FAILED = 4;
        
        /**
         * Only the state is locked. The result lists are written in the callback before the state
         * moves on, and GetPurchaseResults reads them only after it sees COMPLETED.
         */
        private int m_State                         = STATE_WAITING;
        private final Object m_StateLock            = new Object();
        private BillingClient m_Client              = null;
        private List<Purchase> m_InappPurchaseList  = null;
        private List<Purchase> m_SubsPurchaseList   = null;
        
        /**
         セーフなステータス取得
         */
        public int SafeGetState()
        {
            synchronized(m_StateLock){
                return m_State;
            }
        }
        /**
         セーフなステータス設定
         */
        private void SafeSetState(int i_State)
        {
            synchronized(m_StateLock){
                m_State = i_State;
            }
        }
        public List<Purchase> GetInappPurchaseList()
        { 
            // Null until the in-app answer arrives and after Reset.
            return m_InappPurchaseList;
        }
        public List<Purchase> GetSubsPurchaseList()
        { 
            return m_SubsPurchaseList;
        }
        public void Reset()
        {
            // Drops the client and lists and returns to WAITING, which with FAILED are the states
            // from which GetPurchaseResults starts a new query.
            m_Client = null;
            m_InappPurchaseList = null;
            m_SubsPurchaseList = null;
            SafeSetState(STATE_WAITING);
        }

        /**
         構築
         */
        public QueryPurchaseAsyncWorker(){
        }
              
        /**
            一致確認リクエスト
         */
        public void RequestQueryPurchasesAsync(BillingClient i_Client)
        {
            // The client is kept for the follow-up SUBS query made from the response callback.
            m_Client = i_Client;
            m_InappPurchaseList = null;
            m_SubsPurchaseList = null;
            StartQueryPurchasesAsyncInternal(BillingClient.SkuType.INAPP);
            // onQueryPurchasesResponse reads this state to know that the answer it receives is the
            // in-app one.
            SafeSetState(STATE_PROCESSING_INAPP);
        }

        /**
            一致確認内部
         */
        private void StartQueryPurchasesAsyncInternal(String i_ProductType)
        {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(i_ProductType).build();
            // The worker is the listener itself, so both the INAPP and SUBS answers return to
            // onQueryPurchasesResponse.
            m_Client.queryPurchasesAsync( queryPurchasesParams, this);
        }
        /**
            一致確認レスポンス
         */
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
        {
            // check result
            if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                // The current state tells which query just answered. The in-app result is stored
                // and the SUBS query chained; the SUBS result completes the check. An answer in
                // any other state, or a non-OK code, marks FAILED, which GetPurchaseResults resets
                // and retries.
                int state = SafeGetState();
                switch(state){
                    case STATE_PROCESSING_INAPP:
                        m_InappPurchaseList = purchases;
                        // The state moves to PROCESSING_SUBS before the next query starts, so the
                        // SUBS answer is recognized as such.
                        SafeSetState(STATE_PROCESSING_SUBS);
                        StartQueryPurchasesAsyncInternal(BillingClient.SkuType.SUBS);
                    break;
                    case STATE_PROCESSING_SUBS:
                        m_SubsPurchaseList  = purchases;
                        SafeSetState(STATE_COMPLETED);
                    break;
                    default:
                        SafeSetState(STATE_FAILED);
                }
            }
            else{                // if failed
                SafeSetState(STATE_FAILED);
            }
        }
    }
}
