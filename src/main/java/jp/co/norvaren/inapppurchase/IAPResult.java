/*
 * Result codes for the plugin's calls, each with a fixed integer that GetValue returns.
 */
package jp.co.norvaren.inapppurchase;

enum IAPResult
{
    Success(0),

    Busy(10000),

    Denied(10001),

    InvalidArgument(20000),

    Failed(90000);

    private final int value;

    private IAPResult(int i)
    {
        value = i;
    }

    public int GetValue() { return value; }
}
