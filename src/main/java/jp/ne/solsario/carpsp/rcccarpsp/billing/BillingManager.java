/*
 * Wraps a Google Play BillingClient for subscription products. The constructor opens the
 * connection and reports whether setup succeeded. queryPurchases and the purchase callback both
 * pass their lists through handlePurchases, which keeps only purchased items, acknowledges new
 * ones and records each product's purchase token. launchFlow first queries a product's details,
 * then starts the billing flow on the UI thread, adding subscription update parameters when an
 * earlier token is given. destroy ends and clears mBillingClient, so the acknowledgement step and
 * the UI-thread launch check it for null before using it.
 */
package jp.ne.solsario.carpsp.rcccarpsp.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subscription state through Google Play Billing. Owned subscriptions always reach
 * BillingUpdatesListener.onPurchasesUpdated, an empty list when there are none or the query fails.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Callbacks to the owner: setup success is true only for an OK response, and each list holds
     * only purchases in the PURCHASED state.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished(Boolean success);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private BillingClient mBillingClient;

    // 購入済みの定期購読(商品ID → 購入トークン)。アップグレード時に旧商品のトークンを渡す
    private final Map<String, String> mPurchaseTokens = new HashMap<>();

    /**
     * Builds the client with this object as its purchases listener and starts connecting at once;
     * setup success reaches the owner asynchronously, and a disconnect is only logged.
     */
    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished: " + billingResult.getResponseCode());
                mBillingUpdatesListener.onBillingClientSetupFinished(
                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected.");
            }
        });
    }

    // 購入完了(購入フロー・アップグレードフローの結果)
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK result that comes with a list is passed on; a cancelled or failed flow is
        // logged, and the owner's onPurchasesUpdated is not called.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && null != purchases) {
            mBillingUpdatesListener.onPurchasesUpdated(handlePurchases(purchases));
        } else {
            Log.d(TAG, "Purchase not completed: " + billingResult.getResponseCode());
        }
    }

    // 所有している定期購読を照会する
    public void queryPurchases(String sku) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        mBillingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            // Starts empty so that the owner is called even when the query fails.
            List<Purchase> owned = Collections.emptyList();
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                owned = handlePurchases(purchases);
            mBillingUpdatesListener.onPurchasesUpdated(owned);
        });
    }

    /**
     * Any non-OK response counts as subscriptions being unsupported.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult result = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public void initiatePurchaseFlow(String sku) {
        launchFlow(sku, null);
    }

    // 旧商品(oldSku)の定期購読を新商品(newSku)に切り替える
    public void upgradePurchaseFlow(String oldSku, String newSku) {
        // The old token comes from mPurchaseTokens, which handlePurchases fills; if no purchase of
        // oldSku has been seen yet, the lookup gives null and launchFlow starts a plain purchase
        // instead of a replacement.
        launchFlow(newSku, mPurchaseTokens.get(oldSku));
    }

    /**
     * After this, handlePurchases and the UI-thread launch in launchFlow find the client null and
     * skip their calls on it.
     */
    public void destroy() {
        if (null != mBillingClient) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    private List<Purchase> handlePurchases(List<Purchase> purchases) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase p : purchases) {
            // Pending and other non-purchased states are neither returned nor acknowledged.
            if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            owned.add(p);
            // Every product of a purchase maps to that purchase's token; a later purchase of the
            // same product overwrites the entry.
            for (String product : p.getProducts())
                mPurchaseTokens.put(product, p.getPurchaseToken());
            // Purchases not yet acknowledged are acknowledged here, and the result is only logged.
            if (!p.isAcknowledged() && null != mBillingClient) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(p.getPurchaseToken())
                        .build();
                mBillingClient.acknowledgePurchase(params,
                        result -> Log.d(TAG, "Acknowledged: " + result.getResponseCode()));
            }
        }
        return owned;
    }

    private void launchFlow(String sku, String oldPurchaseToken) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        mBillingClient.queryProductDetailsAsync(params, (billingResult, detailsList) -> {
            // Gives up with only a log line when the query fails, finds no product, or the product
            // has no subscription offers.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || detailsList.isEmpty() || null == detailsList.get(0).getSubscriptionOfferDetails()) {
                Log.d(TAG, "No product details for " + sku + ": " + billingResult.getResponseCode());
                return;
            }
            ProductDetails details = detailsList.get(0);
            List<BillingFlowParams.ProductDetailsParams> detailsParams = new ArrayList<>();
            // The product's first offer is always the one used.
            detailsParams.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken())
                    .build());
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(detailsParams);
            // With a token, the flow replaces that subscription, switching immediately and
            // prorating by time; without one, it is a new purchase.
            if (null != oldPurchaseToken) {
                builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldPurchaseToken)
                        .setReplaceProrationMode(
                                BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                        .build());
            }
            final BillingFlowParams flowParams = builder.build();
            // The flow is launched from the activity's UI thread, and only if destroy has not
            // cleared the client since the query.
            mActivity.runOnUiThread(() -> {
                if (null != mBillingClient)
                    mBillingClient.launchBillingFlow(mActivity, flowParams);
            });
        });
    }
}
