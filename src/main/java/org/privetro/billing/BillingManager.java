/*
 * Wraps a Play Billing client that handles donation purchases. The constructor builds the client
 * with pending purchases enabled, registers itself for purchase updates, and connects. After
 * connecting, it loads product details into skuResultMap (the subscription query first, then the
 * in-app query) and then checks existing purchases. A purchased donation ID triggers
 * onProPurchased, or sets a flag that attachListener replays. Unacknowledged purchases are
 * acknowledged. Requests go through executeServiceRequest, which runs them at once when connected
 * or reconnects first. destroy ends the connection and drops the client.
 */
package org.privetro.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.privetro.pro.R;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Set only by the connection callbacks: true after a setup result of OK, false on disconnect.
     * executeServiceRequest relies on this flag rather than on isReady.
     */
    private boolean isServiceConnected;
    private BillingClient myBillingClient;
    /**
     * Purchases seen since the last purchase query, which clears this list. handlePurchase keeps
     * duplicates out by using equals.
     */
    private final List<Purchase> myPurchasesResultList = new ArrayList<>();
    /**
     * Product details keyed by product ID. querySkuDetails replaces the map, and the two queries
     * in the chain add to it.
     */
    private Map<String, ProductDetails> skuResultMap = new HashMap<>();
    /**
     * Records a pro purchase that arrived while no listener was attached, so the next
     * attachListener can deliver it.
     */
    private boolean proPurchased = false;
    private BillingUpdatesListener billingUpdatesListener;

    public BillingManager(Context aContext) {
        myBillingClient = BillingClient
                .newBuilder(aContext)
                .enablePendingPurchases()
                .setListener(this).build();
        connectToPlayBillingService();

    }

    /**
     * Stores the listener only if none is attached; to switch listeners, call detachListener
     * first. A pending pro purchase is still sent to the argument even when it is not stored, and
     * the flag is then cleared so it fires once.
     */
    public void attachListener(BillingUpdatesListener aBillingUpdatesListener) {

        if (billingUpdatesListener == null) {
            billingUpdatesListener = aBillingUpdatesListener;
        }

        if (proPurchased) {
            aBillingUpdatesListener.onProPurchased();
            proPurchased = false;
        }
    }

    public void detachListener() {
        billingUpdatesListener = null;
    }

    /**
     * Connects only when the client is not ready. On a successful setup, it loads product details
     * and then queries purchases. On a failed setup, neither query runs.
     */
    private void connectToPlayBillingService() {
        if (!myBillingClient.isReady()) {
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    querySkuDetails();
                    queryPurchasesAsync();
                }
            });
        }
    }

    public void queryPurchasesAsync() {
        final Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (myBillingClient != null && myBillingClient.isReady()) {
                    // The list is cleared before the new query, so it reflects only purchases
                    // returned from this point on.
                    myPurchasesResultList.clear();
                    QueryPurchasesParams queryPurchases = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                    myBillingClient.queryPurchasesAsync(queryPurchases, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            // An in-app query error is only logged. The subscription query below
                            // ignores errors without logging.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Log.e("BillingManager", "Problem getting purchases: " + billingResult.getDebugMessage());
                            } else {
                                processPurchases(list);
                            }
                        }
                    });


                    // Subscription purchases are queried only when the feature check passes. That
                    // check also reports an error to the listener when the feature is unsupported.
                    if (areSubscriptionsSupported()) {
                        QueryPurchasesParams querySubscriptions = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                        myBillingClient.queryPurchasesAsync(querySubscriptions, new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    processPurchases(list);
                                }
                            }
                        });
                    }
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Only purchases in the PURCHASED state are handled and acknowledged. Pending and any other
     * states are skipped, so they count only once a later update reports them as purchased.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        int purchasesCount = purchasesList.size();
        for (Purchase purchase : purchasesList) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                handlePurchase(purchase);

                if (!purchase.isAcknowledged()) {
                    acknowledgeNonConsumablePurchasesAsync(purchase);
                }

            } else {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    // pending purchases are not handled
                }
            }

        }
    }

    /**
     * Acknowledges by purchase token and reconnects first if needed. The response code is read but
     * has no effect.
     */
    private void acknowledgeNonConsumablePurchasesAsync(final Purchase nonConsumables) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(nonConsumables.getPurchaseToken()).build();
                myBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        int response = billingResult.getResponseCode();
                    }
                });
            }
        });
    }

    /**
     * Called by the billing client after a purchase flow or a purchase change. An OK result with a
     * null list goes to logErrorType, which has no case for OK and so does nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            processPurchases(purchases);
        } else {
            logErrorType(billingResult);
        }


    }

    /**
     * Any purchase that contains one of the eight donation IDs unlocks pro. For example, if a
     * "donate_5" purchase arrives with no listener attached, proPurchased becomes true and the
     * next attachListener calls onProPurchased.
     */
    private void handlePurchase(Purchase purchase) {
        if (!myPurchasesResultList.contains(purchase)) {
            myPurchasesResultList.add(purchase);
        }
        // These IDs match the in-app list in BillingConstants, so both must be changed together.
        boolean isPurchased = purchase.getSkus().contains("donate_1_5")
                || purchase.getSkus().contains("donate_3")
                || purchase.getSkus().contains("donate_5")
                || purchase.getSkus().contains("donate_10")
                || purchase.getSkus().contains("donate_15")
                || purchase.getSkus().contains("donate_30")
                || purchase.getSkus().contains("donate_50")
                || purchase.getSkus().contains("donate_100");
        if (isPurchased) {
            if (billingUpdatesListener != null) {
                billingUpdatesListener.onProPurchased();
            } else {
                proPurchased = true;
            }
        }
    }

    /**
     * Only three response codes cause an action; OK and every other code fall through the switch.
     * ITEM_ALREADY_OWNED re-queries purchases so the owned item gets processed.
     * SERVICE_DISCONNECTED reports the problem and then reconnects.
     */
    private void logErrorType(BillingResult billingResult) {
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                if (billingUpdatesListener != null) {
                    billingUpdatesListener.onBillingError(R.string.err_no_internet);
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                queryPurchasesAsync();
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                if (billingUpdatesListener != null) {
                    billingUpdatesListener.onBillingError(R.string.err_service_disconnected);
                }
                connectToPlayBillingService();
                break;
        }
    }

    /**
     * Runs the request synchronously when the flag shows a connection. Otherwise it starts a new
     * connection and runs the request only if setup returns OK.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * On a non-OK setup result, the runnable is dropped. logErrorType runs on every result, so a
     * SERVICE_UNAVAILABLE setup reports the no-internet error.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        myBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                logErrorType(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
            }
        });
    }

    /**
     * The two product queries run in a chain: the in-app query starts only from the completion of
     * the subscription query. The map is reset first so details from earlier calls do not remain.
     * The subscription list from BillingConstants is empty.
     */
    private void querySkuDetails() {
        skuResultMap = new HashMap<>();
        final List<String> skuList = BillingConstants.getSkuList("subs");

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : skuList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        querySkuDetailsAsync(queryProductDetailsParams, "subs", new Runnable() {
            @Override
            public void run() {
                final List<String> skuList = BillingConstants.getSkuList("inapp");

                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String sku : skuList) {
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
                }

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                // A null completion runnable marks this as the last step in the chain. That step
                // then checks the map for onProNotPurchased.
                querySkuDetailsAsync(queryProductDetailsParams, "inapp", null);

            }
        });
    }

    /**
     * On an OK result, each returned product is added by its ID, and later queries add to the same
     * map. When no completion step follows and the map is still empty, the listener gets
     * onProNotPurchased. For example, if the in-app query fails and the subscription query
     * returned nothing, the map size is 0 and the callback fires.
     */
    private void querySkuDetailsAsync(final QueryProductDetailsParams params, final String billingType, final Runnable executeWhenFinished) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (myBillingClient != null) {
                    myBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (list.size() > 0) {
                                    for (ProductDetails item : list) {
                                        skuResultMap.put(item.getProductId(), item);
                                    }
                                }
                            }
                            // The chained step runs whatever the response code, so a failed
                            // subscription query still leads to the in-app query.
                            if (executeWhenFinished != null) {
                                executeWhenFinished.run();
                            } else if (skuResultMap.size() == 0 && billingUpdatesListener != null) {
                                billingUpdatesListener.onProNotPurchased();
                            }
                        }
                    });
                }

            }
        };
        executeServiceRequest(runnable);
    }

    /**
     * Looks up the ID in the loaded product details and returns silently if it is unknown, which
     * includes the case where details have not loaded yet.
     */
    public void initiatePurchaseFlow(final Activity aActivity, final String aSkuId) {
        ProductDetails skuDetails = null;
        for (String key : skuResultMap.keySet()) {
            if (key.equals(aSkuId)) {
                skuDetails = skuResultMap.get(key);
                break;
            }
        }
        if (skuDetails == null) {
            return;
        }

        BillingFlowParams billingFlowParams;
        // The subscription path needs feature support and offer details. If either is missing, it
        // returns without launching.
        if (skuDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            if (!areSubscriptionsSupported()) {
                return;
            }
            List<ProductDetails.SubscriptionOfferDetails> offers = skuDetails.getSubscriptionOfferDetails();
            if (offers == null) {
                return;
            }
            // the first offer is used
            String offerToken = offers.get(0).getOfferToken();
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    new ArrayList<>();
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails(skuDetails)
                            // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                            // for a list of offers that are available to the user
                            .setOfferToken(offerToken)
                            .build()
            );
            billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
        }
        else {
            // An in-app product without one-time offer details cannot be bought, so the flow is
            // not launched.
            if (skuDetails.getOneTimePurchaseOfferDetails() == null) {
                return;
            }
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    new ArrayList<>();
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                    .setProductDetails(skuDetails)
                    .build()
            );
            billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
        }

        // The launch goes through executeServiceRequest, so a dropped connection is re-established
        // before the billing flow opens. The result arrives later in onPurchasesUpdated.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                 int responseCode = myBillingClient.launchBillingFlow(aActivity, billingFlowParams).getResponseCode();
            }
        });
    }

    /**
     * Besides returning the check result, a failed check notifies the listener with the
     * subscription-not-supported error. Each caller can therefore trigger that message.
     */
    private boolean areSubscriptionsSupported() {
        if (myBillingClient == null) {
            return false;
        }
        BillingResult billingResult =
                myBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            if (billingUpdatesListener != null) {
                billingUpdatesListener.onBillingError(R.string.err_subscription_not_supported);
            }
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * The connection is ended and the client dropped only when the client is ready. A client that
     * is not ready is kept as it is.
     */
    public void destroy() {
        if (myBillingClient != null && myBillingClient.isReady()) {
            myBillingClient.endConnection();
            myBillingClient = null;
        }
    }
}
