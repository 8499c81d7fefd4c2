/*
 * Callbacks for a billing error code and for whether the pro purchase exists.
 */
package org.privetro.billing;

public interface BillingUpdatesListener {
    void onBillingError(int result);

    void onProPurchased();

    void onProNotPurchased();
}
