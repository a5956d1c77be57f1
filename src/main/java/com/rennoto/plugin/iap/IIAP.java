package com.rennoto.plugin.iap;

// A store client: IAP forwards the game's calls to it.
public interface IIAP {
        void init();

        void purchase(String productId);

        void requestProducts(String[] productIds);

        void restore();

        void consumeAllPurchases();

        void destroy();
}
