/*
 * Supplies billing product IDs. getSkuList returns the eight donation IDs for "inapp" and the
 * empty subscription array for any other type string.
 */
package org.privetro.billing;

import java.util.Arrays;
import java.util.List;

public final class BillingConstants {

    private static final String[] IN_APP_SKU = {"donate_1_5", "donate_3", "donate_5", "donate_10", "donate_15", "donate_30", "donate_50", "donate_100"};
    private static final String[] SUBSCRIPTIONS_SKU = {};

    static List<String> getSkuList(String itemType) {
        return itemType.equals("inapp") ? Arrays.asList(IN_APP_SKU) : Arrays.asList(SUBSCRIPTIONS_SKU);
    }
}
