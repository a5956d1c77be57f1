// Stand-in for Google Play Billing 3.x (README: stand-ins): a purchase as the store records it,
// its original JSON signed SHA1withRSA with the key that the store holds for the app.
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

public class Purchase {
    /**
     * Has no UNSPECIFIED_STATE (0), which the library defines.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    private final String originalJson;
    private final String signature;
    boolean acknowledged;

    Purchase(String sku, String purchaseToken, int purchaseState, PrivateKey key) throws GeneralSecurityException {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        // The JSON holds only product id, token and state, whereas the library's also carries
        // order id, package name, purchase time and more.
        originalJson = String.format("{\"productId\":\"%s\",\"purchaseToken\":\"%s\",\"purchaseState\":%d}",
                sku, purchaseToken, purchaseState);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(originalJson.getBytes(StandardCharsets.UTF_8));
        signature = Base64.getEncoder().encodeToString(signer.sign());
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return originalJson;
    }
}
