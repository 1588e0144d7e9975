/* Stand-in for the store's billing library (not served here; the store is not rebuilt).
 * The store's state, the owned purchases and the purchase history, lives here for the process:
 * a new application is a new process. It answers unpaid unless a test approves the next payment.
 * Answers come later through the listeners, on the main looper. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    //the store's catalogue of in-app products
    private static final String[][] CATALOGUE = {{"remove_ads", "€1.99"}};

    private static Context process;
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<Purchase> made = new ArrayList<>();
    private static boolean nextPaymentApproved;

    /** Test only: the store lets the next payment through. */
    public static void approveNextPayment() {
        nextPaymentApproved = true;
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
        if (process != context.getApplicationContext()) {
            process = context.getApplicationContext();
            owned.clear();
            made.clear();
            nextPaymentApproved = false;
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Does nothing here, whereas the library's build() throws unless pending purchases were
         * enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * Always answers OK one looper turn later and never calls onBillingServiceDisconnected,
     * whereas the library binds to the store's service and can fail or disconnect.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /**
     * Prices come from the fixed CATALOGUE here, not from the store.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String[] product : CATALOGUE) {
            if (SkuType.INAPP.equals(params.type) && params.skus.contains(product[0])) {
                details.add(new SkuDetails(product[0], product[1]));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    /**
     * Ignores the activity and shows no purchase screen; the result is decided at once, whereas
     * the library hands over to the store's purchase UI.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        final int code;
        final List<Purchase> purchases = new ArrayList<>();
        if (find(owned, sku, null) != null) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (nextPaymentApproved) {
            nextPaymentApproved = false;
            Purchase purchase = new Purchase(sku, UUID.randomUUID().toString());
            owned.add(purchase);
            made.add(purchase);
            purchases.add(purchase);
            code = BillingResponseCode.OK;
        } else {
            code = BillingResponseCode.USER_CANCELED;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(code), code == BillingResponseCode.OK ? purchases : null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * skuType is ignored and every owned purchase is returned, whereas the library returns
     * purchases of that type only.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(owned));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener historyListener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : made) {
            records.add(new PurchaseHistoryRecord(purchase.getSku(), purchase.getDeveloperPayload()));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = find(owned, null, params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        final int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ackListener.onAcknowledgePurchaseResponse(new BillingResult(code));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final int code = owned.remove(find(owned, null, params.purchaseToken)) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
            }
        });
    }

    private static Purchase find(List<Purchase> purchases, String sku, String token) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku) || purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }
}
