// Stand-in for Google Play Billing 3.x (README: stand-ins): the client, answering as the Play
// Store's billing service would. Asynchronous answers reach their listeners on the main thread.
// The catalogue is stubs/resources/store-catalogue.properties; the user's purchases outlive the
// client, as the store keeps them. Unpaid: a purchase flow ends USER_CANCELED unless a test's own
// call to pay() hands the store the app's private key.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final ResourceBundle CATALOGUE = ResourceBundle.getBundle("store-catalogue");
    /** The user's purchases, as the store keeps them. */
    public static final List<Purchase> purchases = new ArrayList<>();
    /** How many clients are connected to the billing service. */
    public static int connections;
    private static PrivateKey storeKey;
    private static int paidState;
    private static int orders;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For a test's own call only: from now on the user pays, and the store records purchases in
     * the given state, signed with the given key; a null key makes it unpaid again.
     */
    public static void pay(PrivateKey key, int purchaseState) {
        storeKey = key;
        paidState = purchaseState;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, while the library's build() throws IllegalArgumentException unless
         * this was called or when no listener is set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Always reports OK and never calls onBillingServiceDisconnected, whereas the real service
        // can fail setup or drop the connection.
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    ready = true;
                    connections++;
                }
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        if (ready) {
            connections--;
        }
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> found = new ArrayList<>();
        // Any catalogued id is answered, whatever type the params name.
        for (String sku : params.skusList) {
            if (CATALOGUE.containsKey(sku)) {
                found.add(new SkuDetails(sku, CATALOGUE.getString(sku).split(",")[0]));
            }
        }
        final BillingResult result = answer(BillingResponseCode.OK);
        final List<SkuDetails> details = ready ? found : null;
        post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(result, details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (params.skuDetails == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        }
        String sku = params.skuDetails.getSku();
        if (find(null, sku) != null) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        // No purchase screen appears, so only pay() decides the outcome, unlike the library, which
        // shows the Play Store's flow to the user.
        Purchase purchase = null;
        if (storeKey != null) {
            try {
                purchase = new Purchase(sku, "token-" + ++orders, paidState, storeKey);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            purchases.add(purchase);
        }
        final BillingResult outcome = new BillingResult(purchase == null
                ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
        final List<Purchase> updated = purchase == null ? null : Collections.singletonList(purchase);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(outcome, updated);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * The type is ignored and every kept purchase is returned, whereas the library lists only
     * purchases of the given type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(answer(BillingResponseCode.OK).getResponseCode(),
                ready ? new ArrayList<>(purchases) : null);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        Purchase purchase = find(params.purchaseToken, null);
        final BillingResult result = answer(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            purchases.remove(purchase);
        }
        post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener acknowledgeListener) {
        Purchase purchase = find(params.purchaseToken, null);
        final BillingResult result = answer(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            purchase.acknowledged = true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                acknowledgeListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    /** The given code when the client is ready, else SERVICE_DISCONNECTED. */
    private BillingResult answer(int code) {
        return new BillingResult(ready ? code : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /** The user's purchase with the given token, or of the given product. */
    private static Purchase find(String purchaseToken, String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken) || purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
