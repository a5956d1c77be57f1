// Stand-in for the game's native code (README: stand-ins), a Robolectric shadow of IAP's native
// methods: the settings iap.platform, iap.publicKey and iap.products (ids, comma-separated) give
// what the native layer gives, and every callback that the game receives is printed and kept.
package org.cocos2dx.lib;

import com.rennoto.plugin.iap.IAP;
import com.rennoto.plugin.iap.Product;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IAP.class)
public class ShadowIAP {
    public static final List<String> received = new ArrayList<>();

    @Implementation
    protected static String getApplicationPublicKey() {
        return System.getProperty("iap.publicKey");
    }

    @Implementation
    protected static String getTargetPlatform() {
        return System.getProperty("iap.platform", "ANDROID");
    }

    @Implementation
    protected static String[] getProducts() {
        String ids = System.getProperty("iap.products", "");
        return ids.isEmpty() ? new String[0] : ids.split(",");
    }

    @Implementation
    protected static void onInitialized(boolean isOK) {
        receive("onInitialized(" + isOK + ")");
    }

    @Implementation
    protected static void onRequestProductsSuccess(int count, Product[] products) {
        StringBuilder list = new StringBuilder();
        for (Product product : products) {
            list.append(" ").append(product.getId()).append("=").append(product.getPrice());
        }
        receive("onRequestProductsSuccess(" + count + list + ")");
    }

    @Implementation
    protected static void onRequestProductsFailure(String errorMsg) {
        receive("onRequestProductsFailure(" + errorMsg + ")");
    }

    @Implementation
    protected static void onRestoreProduct(String productID) {
        receive("onRestoreProduct(" + productID + ")");
    }

    @Implementation
    protected static void onRestoreSuccess() {
        receive("onRestoreSuccess()");
    }

    @Implementation
    protected static void onRestoreFailure(String errorMsg) {
        receive("onRestoreFailure(" + errorMsg + ")");
    }

    @Implementation
    protected static void onPurchaseSuccess(Product product) {
        receive("onPurchaseSuccess(" + product.getId() + ")");
    }

    @Implementation
    protected static void onPurchaseCanceled(String productId) {
        receive("onPurchaseCanceled(" + productId + ")");
    }

    @Implementation
    protected static void onPurchaseFailure(String productId, String errorMsg) {
        receive("onPurchaseFailure(" + productId + ", " + errorMsg + ")");
    }

    private static void receive(String callback) {
        System.out.println("game <- " + callback);
        received.add(callback);
    }
}
