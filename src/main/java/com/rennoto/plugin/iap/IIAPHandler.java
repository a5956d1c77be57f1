/*
 * Receives a store client's results, one callback per outcome of initialization, destruction,
 * product requests, restores and purchases; failures carry a message, and purchase outcomes
 * identify the product.
 */
package com.rennoto.plugin.iap;

// The store client's results, handed back to IAP.
public interface IIAPHandler {
        void onInitialized(boolean success);

        void onDestroyed();

        void onRequestProductsSuccess(Product[] products);

        void onRequestProductsFailure(String msg);

        void onRestoreProduct(String productId);

        void onRestoreSuccess();

        void onRestoreFailure(String msg);

        void onPurchaseSuccess(Product product);

        void onPurchaseCanceled(String productId);

        void onPurchaseFailure(String productId, String msg);
}
