/*
 * Connects to Play Billing as soon as it is constructed and reports owned in-app purchases to one
 * listener. The constructor starts the connection. On success, queryPurchases asks for INAPP
 * purchases and passes the list on, or an empty list if the query fails. If setup fails, an empty
 * list is passed instead. Purchases finished in Play's flow reach the same listener through the
 * client's PurchasesUpdatedListener, but only on an OK result. initiatePurchaseFlow checks that
 * the client is ready, looks up the product, and launches the flow on the stored activity.
 */
package com.mivelor.upgrade.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.mivelor.cam.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects to Google Play Billing and reports the purchases the user owns. When billing cannot be
 * reached, an empty list is reported, so the user counts as unpaid.
 */
public class BillingManager {

    private static final String TAG = "BillingManager";

    private final Activity activity;

    private final BillingUpdatesListener billingUpdatesListener;

    /**
     * Built and connected in the constructor; every query and the purchase flow go through this
     * one client.
     */
    private final BillingClient billingClient;

    public interface BillingUpdatesListener {
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public BillingManager(Activity activity, BillingUpdatesListener billingUpdatesListener) {
        this.activity = activity;
        this.billingUpdatesListener = billingUpdatesListener;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // A cancelled or failed purchase changes nothing.
                        LogManager.d(TAG, "purchase flow finished: " + billingResult.getResponseCode());
                        // With a non-OK code, such as a cancelled flow, or a null list, the
                        // listener hears nothing from this path.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            BillingManager.this.billingUpdatesListener.onPurchasesUpdated(purchases);
                        }
                    }
                })
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                } else {
                    LogManager.d(TAG, "billing unavailable: " + billingResult.getDebugMessage());
                    // A failed setup still gives the listener one answer after construction, so it
                    // is never left waiting for a first list.
                    BillingManager.this.billingUpdatesListener.onPurchasesUpdated(new ArrayList<Purchase>());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                LogManager.d(TAG, "billing service disconnected");
            }
        });
    }

    private void queryPurchases() {
        // Only INAPP products are queried, so subscriptions are not reported. A non-OK result is
        // swapped for an empty list, so the listener always receives a list.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> billingUpdatesListener.onPurchasesUpdated(
                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                ? purchases : new ArrayList<Purchase>()));
    }

    /**
     * Opens Play's purchase screen for skuId; a purchase made there is reported to the listener.
     * Without a billing connection nothing happens.
     */
    public void initiatePurchaseFlow(String skuId, String billingType) {
        if (!billingClient.isReady()) {
            LogManager.d(TAG, "no billing connection, cannot buy " + skuId);
            return;
        }
        // Asks for exactly one product, whose type comes from billingType, a
        // BillingClient.ProductType value such as INAPP.
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuId).setProductType(billingType).build()))
                .build();
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // A failed lookup or an unknown id ends here with a log only; the listener is not
            // told.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || productDetailsList.isEmpty()) {
                LogManager.d(TAG, "product not found: " + skuId);
                return;
            }
            // Only one product was asked for, so the first entry is the one to buy.
            ProductDetails productDetails = productDetailsList.get(0);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails).build()))
                    .build();
            // Launched on the activity given at construction; the outcome arrives later through
            // the PurchasesUpdatedListener set up in the constructor.
            billingClient.launchBillingFlow(activity, flowParams);
        });
    }
}
