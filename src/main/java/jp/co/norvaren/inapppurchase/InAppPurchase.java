/*
 * Static entry points that return integer result codes, sending product queries to a
 * ProductsRequester and purchase calls to a PurchaseRequester, both created by Initialize, which
 * must run before any other call. One shared BillingClient connection is tracked through a
 * three-state ConnectState. ConnectAsyncAndRun runs an action at once when connected, queues it
 * while connecting, or builds a new client and starts connecting when disconnected. When setup
 * finishes, the queue is drained, calling each action's success or failure callback, and
 * EndServiceConnection closes and drops the client.
 */
package jp.co.norvaren.inapppurchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchase
{
    private static ProductsRequester m_ProductsRequester;
    private static PurchaseRequester m_PurchaseRequester;

    private static IAPResult m_InitializeResult;

    static int Initialize()
    {
        // A repeated call after success returns Success without recreating the requesters, so
        // their results and the connection state are kept.
        if (m_InitializeResult == IAPResult.Success) return IAPResult.Success.GetValue();
        if (m_InitializeResult == IAPResult.Busy) return IAPResult.Failed.GetValue();

        m_ProductsRequester = new ProductsRequester();
        m_PurchaseRequester = new PurchaseRequester();

        m_InitializeResult = IAPResult.Success;

        // ConnectAsyncAndRun switches on m_ConnectState, and a switch on a null enum throws, so
        // Initialize must set it before any connection request.
        m_ConnectState = ConnectState.Disconnected;
        m_OnConnectActions = new ArrayList<BillingClientConnectAction>();

        return IAPResult.Success.GetValue();
    }

    /**
     * Precondition: Initialize has run, since m_InitializeResult is null until then and GetValue
     * would throw.
     */
    static int GetInitializeResult()
    {
        return m_InitializeResult.GetValue();
    }

    static void EndServiceConnection()
    {
        // Acts while Connecting as well as Connected; the state is cleared first so the next
        // connection request builds a new client.
        if (m_ConnectState != ConnectState.Disconnected)
        {
            m_ConnectState = ConnectState.Disconnected;
            m_BillingClient.endConnection();
            m_BillingClient = null;
        }
    }

    private static BillingClient m_BillingClient;

    private enum ConnectState
    {
        Disconnected,
        Connecting,
        Connected,
    }

    private static ConnectState m_ConnectState;

    private static List<BillingClientConnectAction> m_OnConnectActions;

    public interface BillingClientConnectAction
    {
        void OnConnectedAction(BillingClient billingClient);
        void OnConnectFailedAction(int error);
    }

    public static BillingClient CheckConnected_GetBillingClient()
    {
        // Returns null unless setup finished with OK, so one call serves as both a connection
        // check and the accessor.
        return (m_ConnectState == ConnectState.Connected) ? m_BillingClient : null;
    }

    public static void RequestConnectBillingClient()
    {
        // Starts a connection with no queued action only when idle; a connection already pending
        // or up is left alone.
        if(m_ConnectState == ConnectState.Disconnected)
        {
            ConnectAsyncAndRun(null);
        }
    }

    public static void ConnectAsyncAndRun(final BillingClientConnectAction onConnectAction)
    {
        // m_ConnectState : Connecting → onBillingSetupFinished , Disconnected → onBillingServiceDisconnected , Connected → さっさと callback
        switch (m_ConnectState)
        {
            case Connected: //さっさと callback
                if (onConnectAction != null) onConnectAction.OnConnectedAction(m_BillingClient);
                break;
            case Connecting: //onBillingSetupFinished で callback（既に応答待ち中）
                if (onConnectAction != null) m_OnConnectActions.add(onConnectAction);
                break;
            case Disconnected:
                //onBillingSetupFinished で callback（new BillingClient → startConnection）
                if (onConnectAction != null) m_OnConnectActions.add(onConnectAction);
                // The PurchaseRequester is registered as the client's purchase listener, so
                // purchase updates reach it through this client.
                m_BillingClient = BillingClient.newBuilder(UnityPlayer.currentActivity).setListener(m_PurchaseRequester).enablePendingPurchases().build();
                // Set before startConnection so calls arriving while setup is pending are queued
                // rather than building a second client.
                m_ConnectState = ConnectState.Connecting;
                m_BillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        // The queue is swapped for a new list before any callback runs, so actions
                        // queued from inside a callback go into the new list instead of the one
                        // being iterated.
                        List <BillingClientConnectAction> queuedActions = m_OnConnectActions;
                        m_OnConnectActions = new ArrayList <BillingClientConnectAction>();
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            m_ConnectState = ConnectState.Connected;
                            for (BillingClientConnectAction action : queuedActions) {
                                action.OnConnectedAction(m_BillingClient);
                            }
                        }
                        else
                        {
                            // Returning to Disconnected lets the next ConnectAsyncAndRun build a
                            // fresh client; every queued action receives the failing response
                            // code.
                            m_ConnectState = ConnectState.Disconnected;
                            for (BillingClientConnectAction action : queuedActions) {
                                action.OnConnectFailedAction(result.getResponseCode());
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Only the state changes: actions already drained are not called again,
                        // and the next request builds a new client.
                        m_ConnectState = ConnectState.Disconnected;
                    }
                });
                break;
        }
    }

    static int UpdateProductDetail(String[] productIdArray)
    {
        // Busy while either the in-app or the subscription query is still outstanding.
        if(m_ProductsRequester.IsBusy())
        {
            return IAPResult.Busy.GetValue();
        }

        List<String> productIdList = new ArrayList<>(productIdArray.length);
        for (String productId : productIdArray)
        {
            productIdList.add(productId);
        }

        // Success here means the queries were scheduled; callers poll IsUpdateProductsBusy and
        // then read GetProducts.
        return m_ProductsRequester.UpdateProductDetail(productIdList).GetValue();
    }
    static boolean IsUpdateProductsBusy()
    {
        return m_ProductsRequester.IsBusy();
    }
    static String GetProducts()
    {
        return m_ProductsRequester.GetProductsJson();
    }

    static int StartPurchaseIAP(String productId)
    {
        // The last in-app details list is passed, which is null if that query's last response code
        // was not OK or no answer has arrived yet.
        return m_PurchaseRequester.RequestPurchase(productId, "inapp", m_ProductsRequester.GetSkuDetailsListIAP()).GetValue();
    }
    static int StartPurchaseSUBS(String productId)
    {
        // Same as StartPurchaseIAP but with the "subs" type and the subscription details list.
        return m_PurchaseRequester.RequestPurchase(productId, "subs", m_ProductsRequester.GetSkuDetailsListSUBS()).GetValue();
    }

    static int FinishPurchase(String productId, String transactionId)
    {
        return m_PurchaseRequester.FinishPurchase(productId, transactionId).GetValue();
    }

    static int AcknowledgePurchase(String productId, String purchaseToken)
    {
        return m_PurchaseRequester.AcknowledgePurchase(productId, purchaseToken).GetValue();
    }

    static String GetPurchaseResults()
    {
        return m_PurchaseRequester.GetPurchaseResults();
    }
}
