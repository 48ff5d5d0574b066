/*
 * Purchase lifecycle states, each carrying a fixed integer code that GetValue returns; related
 * states share a block of tens.
 */
package jp.co.norvaren.inapppurchase;

enum IAPPurchaseState
{
    Invalid(0),
    Purchasing(11),
    Purchased(12),
    Failed(13),

    Deferred(14),

    Removed(21),
    RemoveFailed(22),

    Pending(40),
    Acknowledge(41),
    AcknowledgeFailed(42);

    private final int value;

    private IAPPurchaseState(int i)
    {
        value = i;
    }

    public int GetValue() { return value; }
}
