/*
 * A callback pair that brackets one bonding attempt: onBondingStarted first, then
 * onBondingFinished with the outcome.
 */
package com.ixmezo.melodysmart;

public interface BondingListener {
    void onBondingStarted();

    /**
     * Called with true when a bonded device is discovered, and with false when a bonding that had
     * started ends unbonded.
     */
    void onBondingFinished(boolean success);
}
