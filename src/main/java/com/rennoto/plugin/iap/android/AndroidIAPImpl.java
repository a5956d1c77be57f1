/*
 * Adapts the Google Play Billing client to the plugin's IIAP interface, reporting every outcome
 * through IIAPHandler callbacks rather than return values. purchase and restore (through
 * queryPurchases) queue their work with executeServiceRequest, which builds the BillingClient and
 * opens its connection when needed before running the task. init connects directly, while
 * requestProducts and consumePurchase rebuild the client themselves through a retry counter they
 * share. requestProducts caches the SkuDetails that purchase needs, so products must be requested
 * before a purchase flow can launch. Flow results arrive in onPurchasesUpdated, which verifies,
 * acknowledges and stores purchases and matches them against the pending product id.
 */
package com.rennoto.plugin.iap.android;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.rennoto.plugin.iap.IAP;
import com.rennoto.plugin.iap.IIAP;
import com.rennoto.plugin.iap.IIAPHandler;
import com.rennoto.plugin.iap.Product;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndroidIAPImpl implements IIAP, PurchasesUpdatedListener {
    public static final String TAG = "AndroidIAPImpl";
    /**
     * Static, so each constructor call overwrites it and every instance verifies signatures with
     * the key given most recently.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY;
    /**
     * Static retry budget shared by consumePurchase and requestProducts. Either method resets it
     * to 0 whenever it finds a client, so at most five rebuilds happen between successes.
     */
    private static int billingClientInitTries;
    /**
     * Holds only purchases that reached PURCHASED and passed the signature check; restore and
     * consumeAllPurchases clear it, while purchase updates only append.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    private final Context _context;
    private IIAPHandler _iapHandler;
    private BillingClient _billingClient;
    /**
     * Product id of the flow in progress. purchase sets it, and onPurchasesUpdated reads it and
     * sets it back to null on every response code. Only one flow is tracked: a second purchase
     * call overwrites the first id.
     */
    private String purchaseProductId;
    /**
     * Replaced only when a product query returns a non-empty list. purchase does nothing while
     * this is null or empty.
     */
    private List<SkuDetails> mSkuDetails;
    /**
     * True only after setup finished with OK. It is cleared on disconnect and whenever a request
     * finds the client not ready, which makes the next executeServiceRequest reconnect instead of
     * running at once.
     */
    private boolean mIsServiceConnected;

    public AndroidIAPImpl(Context context, String publicKey, IIAPHandler iapHandler) {
        this._iapHandler = iapHandler;
        this._context = context;
        BASE_64_ENCODED_PUBLIC_KEY = publicKey;
        Log.d(TAG, "Instance created");
    }

    private void consumePurchase(final Purchase purchase) {
        if (this._billingClient != null) {
            // A client exists, so the rebuild budget is restored.
            billingClientInitTries = 0;
            this._billingClient.consumeAsync(ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(),
                    new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            Log.d(TAG, "Consume purchase success: " + purchase.getSku());
                        }
                    });
        } else {
            // No client yet: recreate it and retry, at most five times
            if (billingClientInitTries < 5) {
                ++billingClientInitTries;
                // Rebuilds on the main thread and re-enters this method once setup succeeds. When
                // the counter has already reached 5, nothing is scheduled and the purchase is not
                // consumed.
                IAP.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        localInit(new Runnable() {
                            @Override
                            public void run() {
                                consumePurchase(purchase);
                            }
                        });
                    }
                });
            }
        }
    }

    private void createBillingClient() {
        // Registers this object as the PurchasesUpdatedListener, so every billing flow result is
        // delivered to onPurchasesUpdated.
        this._billingClient = BillingClient.newBuilder(this._context)
                .setListener(this).enablePendingPurchases().build();
    }

    /**
     * Picks one of three cases. With no client, it builds one on the main thread and runs the task
     * after setup returns OK. When connected, it runs the task now on the calling thread. With a
     * client but no connection, it reconnects the existing client. If setup ends with any code
     * other than OK, the task never runs and no handler callback fires.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (this._billingClient == null) {
            IAP.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    localInit(runnable);
                }
            });
        } else if (this.mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * Decodes the stored key as an X.509 RSA public key and checks the Base64 signature over the
     * UTF-8 bytes of the purchase JSON with SHA1withRSA. An empty input returns false without any
     * decoding. Bad Base64 (IllegalArgumentException) or a bad key or signature
     * (GeneralSecurityException) is logged and also returns false.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY)
                || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(signatureBytes);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.w(TAG, "Purchase signature check failed: " + e);
            return false;
        }
    }

    /**
     * Lets a purchase through only if it is PURCHASED and its signature is valid. A pending or
     * badly signed purchase is logged and dropped, so it is neither stored nor reported.
     */
    private void handlePurchase(final Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "Purchase not completed yet: " + purchase);
            return;
        }
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }
        Log.d(TAG, "Got a verified purchase: " + purchase);

        // Play refunds purchases that stay unacknowledged, so each verified purchase that is not
        // yet acknowledged is acknowledged here. The call is asynchronous: the purchase is stored
        // below before any response arrives.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            this._billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            Log.d(TAG, "Acknowledged purchase: " + purchase);
                        }
                    });
        }
        mPurchases.add(purchase);
    }

    /**
     * Always builds a fresh client before connecting. The runnable runs only if setup returns OK.
     */
    private void localInit(Runnable runOnInit) {
        createBillingClient();
        startServiceConnection(runOnInit);
    }

    private void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The check is repeated here because the runnable may run later, after a
                // reconnect, when the client state may have changed.
                if (mIsServiceConnected && _billingClient != null && _billingClient.isReady()) {
                    Purchase.PurchasesResult result = _billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        String message = "Billing client was null or result code (" + result.getResponseCode()
                                + ") was bad - quitting";
                        Log.w(TAG, message);
                        _iapHandler.onRestoreFailure(message);
                    } else {
                        Log.d(TAG, "Query inventory was successful.");
                        // On success the list is rebuilt from scratch. Each returned purchase goes
                        // through handlePurchase, which also acknowledges it, and only the
                        // survivors are reported. For example, three returned purchases, one
                        // pending and one badly signed, give one onRestoreProduct and then
                        // onRestoreSuccess.
                        mPurchases.clear();
                        for (Purchase purchase : result.getPurchasesList()) {
                            handlePurchase(purchase);
                        }
                        if (mPurchases != null) {
                            for (Purchase purchase : mPurchases) {
                                _iapHandler.onRestoreProduct(purchase.getSku());
                            }
                        }
                        _iapHandler.onRestoreSuccess();
                    }
                } else {
                    // Clearing the flag makes the next executeServiceRequest reconnect rather than
                    // run directly.
                    mIsServiceConnected = false;
                    _iapHandler.onRestoreFailure("AndroidIAPImpl restore fails, native api not ready");
                }
            }
        });
    }

    /**
     * Queues the query through executeServiceRequest and passes the library's response unchanged
     * to the caller's listener. Only the not-ready case is reported to the handler.
     */
    private void querySkuDetailsAsync(final String[] productIds, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                List<String> skuList = new ArrayList<>(Arrays.asList(productIds));
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                if (mIsServiceConnected && _billingClient != null && _billingClient.isReady()) {
                    _billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                                }
                            });
                } else {
                    mIsServiceConnected = false;
                    _iapHandler.onRequestProductsFailure("AndroidIAPImpl request products fails, native api not ready");
                }
            }
        });
    }

    /**
     * Requires a non-null _billingClient. Only setup code OK sets the flag and runs the callback.
     * A disconnect just clears the flag, and reconnecting waits for the next
     * executeServiceRequest.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        this._billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }
        });
    }

    @Override
    public void consumeAllPurchases() {
        // Consumes every stored purchase, then forgets them, so that a later purchase of the same
        // product is not matched against consumed ones.
        for (Purchase purchase : mPurchases) {
            // Each consume is asynchronous and keeps its own Purchase reference, so clearing the
            // list right after the loop does not affect consumes still in flight.
            consumePurchase(purchase);
        }
        mPurchases.clear();
    }

    @Override
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        // The client is ended and dropped only when ready, otherwise it is kept. onDestroyed is
        // reported in both cases. With the client set to null, the next request builds a new one.
        if (this._billingClient != null && this._billingClient.isReady()) {
            this._billingClient.endConnection();
            this._billingClient = null;
        }
        this._iapHandler.onDestroyed();
    }

    @Override
    public void init() {
        Log.d(TAG, "Starting setup.");
        localInit(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                _iapHandler.onInitialized(true);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated(" + responseCode + purchases + ")");
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                boolean result = false;
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
                for (Purchase purchase : mPurchases) {
                    if (purchase.getSku().equals(purchaseProductId)) {
                        Log.d(TAG, "Purchase success: " + purchaseProductId);
                        _iapHandler.onPurchaseSuccess(new Product(purchaseProductId, "", ""));
                        result = true;
                    }
                }
                if (!result) {
                    Log.d(TAG, "Purchase fail: " + purchaseProductId);
                    _iapHandler.onPurchaseFailure(purchaseProductId, "");
                }
                purchaseProductId = null;
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                if (purchaseProductId != null) {
                    Log.d(TAG, "Purchase canceled: " + purchaseProductId);
                    _iapHandler.onPurchaseCanceled(purchaseProductId);
                }
                purchaseProductId = null;
                break;
            default:
                Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
                if (purchaseProductId != null) {
                    _iapHandler.onPurchaseFailure(purchaseProductId, "AndroidIAPImpl restore failure, responseCode: " + responseCode);
                }
                purchaseProductId = null;
                break;
        }
    }

    @Override
    public void purchase(final String productId) {
        Log.d(TAG, "purchase(" + productId + ")");
        purchaseProductId = productId;
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow.");
                // A product id missing from the cache leaves skuDetails null when it is passed to
                // the builder.
                if (mSkuDetails != null && mSkuDetails.size() > 0) {
                    SkuDetails skuDetails = null;
                    for (SkuDetails element : mSkuDetails) {
                        if (element.getSku().equals(productId)) {
                            skuDetails = element;
                            break;
                        }
                    }
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                    if (mIsServiceConnected && _billingClient != null && _billingClient.isReady()) {
                        // The cast requires that the constructor was given an Activity. The result
                        // only covers launching the flow: OK does nothing because the outcome of
                        // the purchase arrives later in onPurchasesUpdated.
                        BillingResult billingResult = _billingClient.launchBillingFlow((Activity) _context, flowParams);
                        switch (billingResult.getResponseCode()) {
                            case BillingClient.BillingResponseCode.OK:
                                break;
                            case BillingClient.BillingResponseCode.USER_CANCELED:
                                _iapHandler.onPurchaseCanceled(purchaseProductId);
                                break;
                            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                                _iapHandler.onPurchaseSuccess(new Product(purchaseProductId, "", ""));
                                break;
                            default:
                                _iapHandler.onPurchaseFailure(purchaseProductId, "AndroidIAPImpl restore failure, responseCode: " + billingResult.getResponseCode());
                        }
                    } else {
                        mIsServiceConnected = false;
                        _iapHandler.onPurchaseFailure(purchaseProductId, "AndroidIAPImpl restore fails, native api not ready");
                    }
                }
            }
        });
    }

    @Override
    public void requestProducts(final String[] productIds) {
        // An array's toString shows only its identity, so the loop below logs each id.
        Log.d(TAG, "requestProducts(" + productIds.toString() + ")");
        for (String product : productIds) {
            Log.d(TAG, "requestProduct: " + product);
        }
        List<String> skuList = Arrays.asList(productIds);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // This method skips executeServiceRequest. It queries whenever a client exists, even when
        // it is not connected, and rebuilds only when the client is null.
        if (this._billingClient != null) {
            billingClientInitTries = 0;
            this._billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode != BillingClient.BillingResponseCode.OK) {
                                Log.w(TAG, "Unsuccessful query for type: " + BillingClient.SkuType.INAPP + ". Error code: " + responseCode);
                                _iapHandler.onRequestProductsFailure("AndroidIAPImpl request products fails, error code: " + responseCode);
                            } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                // Products are built in the order the library returned them, with
                                // getPrice as the price. This list becomes the cache that purchase
                                // searches.
                                mSkuDetails = skuDetailsList;
                                Product[] products = new Product[skuDetailsList.size()];
                                int index = 0;
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    Log.i(TAG, "Adding sku: " + skuDetails);
                                    products[index] = new Product(skuDetails.getSku(), skuDetails.getPrice(), "");
                                    index++;
                                }
                                _iapHandler.onRequestProductsSuccess(products);
                            }
                        }
                    });
        } else {
            // Rebuilds the client on the main thread and calls this method again once setup
            // succeeds, at most five times before a client is found. After that the request is
            // dropped without a callback.
            if (billingClientInitTries < 5) {
                ++billingClientInitTries;
                IAP.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        localInit(new Runnable() {
                            @Override
                            public void run() {
                                requestProducts(productIds);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void restore() {
        Log.d(TAG, "restore()");
        queryPurchases();
    }
}
