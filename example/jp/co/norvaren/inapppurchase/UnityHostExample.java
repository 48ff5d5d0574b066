/*
 * Drives the plug-in's static entry points in a game's order under Robolectric and prints each
 * return value and poll result. It idles the main looper between calls so that the billing
 * client's posted answers can run. Products go into the shared BillingStore before Initialize.
 * Nothing here calls PayNextFlow, so every purchase flow ends unpaid.
 */
package jp.co.norvaren.inapppurchase;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Unity game's part, in the game's order, and prints what the plug-in answers. Not a test:
 * run it with mvn -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    private static void Frames(int count)
    {
        // Each pass stands for one game frame: one looper pass delivers whatever answers were
        // posted, then one poll prints what the plug-in queued, null included.
        for (int i = 0; i < count; ++i)
        {
            shadowOf(getMainLooper()).idle();
            System.out.println("GetPurchaseResults() = " + InAppPurchase.GetPurchaseResults());
        }
    }

    @Test
    public void Run()
    {
        // Robolectric builds and sets up a real Activity here, and it goes into the field before
        // any plug-in call, as the engine would fill it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Prices are in micros, so 1990000 is 1.99 and 4990000 is 4.99, the figures the tests
        // expect in GetProducts.
        BillingStore.AddProduct("gem_pack", BillingClient.SkuType.INAPP, 1990000, "$1.99", "USD");
        BillingStore.AddProduct("premium_month", BillingClient.SkuType.SUBS, 4990000, "$4.99", "USD");

        System.out.println("Initialize() = " + InAppPurchase.Initialize());
        System.out.println("GetInitializeResult() = " + InAppPurchase.GetInitializeResult());
        Frames(4);

        // "no_such_item" is not in the catalogue, so the query cannot find it under either type;
        // the loop below idles until the plug-in stops reporting busy.
        System.out.println("UpdateProductDetail() = "
            + InAppPurchase.UpdateProductDetail(new String[] { "gem_pack", "premium_month", "no_such_item" }));
        while (InAppPurchase.IsUpdateProductsBusy()) shadowOf(getMainLooper()).idle();
        System.out.println("GetProducts() = " + InAppPurchase.GetProducts());

        System.out.println("StartPurchaseIAP(gem_pack) = " + InAppPurchase.StartPurchaseIAP("gem_pack"));
        Frames(2);
        System.out.println("StartPurchaseSUBS(premium_month) = " + InAppPurchase.StartPurchaseSUBS("premium_month"));
        Frames(2);

        // The store owns no purchases at this point, so none of these tokens is known to it, and
        // the empty token is a third case beside the unknown one.
        System.out.println("FinishPurchase(gem_pack, unknown-token) = " + InAppPurchase.FinishPurchase("gem_pack", "unknown-token"));
        System.out.println("AcknowledgePurchase(premium_month, unknown-token) = "
            + InAppPurchase.AcknowledgePurchase("premium_month", "unknown-token"));
        System.out.println("FinishPurchase(gem_pack, \"\") = " + InAppPurchase.FinishPurchase("gem_pack", ""));
        Frames(2);

        // Once the connection has ended, the billing client drops any answer it had posted but not
        // yet delivered.
        InAppPurchase.EndServiceConnection();
        System.out.println("EndServiceConnection() done");
    }
}
