// Stand-in for Amazon IAP (README: stand-ins): the purchasing service, answering as the Amazon
// Appstore would, each answer reaching the registered listener on the main thread. The signed-in
// user is the setting amazon.user (none when unset), in marketplace amazon.marketplace; the
// catalogue is stubs/resources/store-catalogue.properties. Unpaid: a purchase FAILED unless a
// test's own call sets paying.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public final class PurchasingService {
    private static final ResourceBundle CATALOGUE = ResourceBundle.getBundle("store-catalogue");
    /** The user's receipts, as the Appstore keeps them. */
    public static final List<Receipt> receipts = new ArrayList<>();
    /** The receipts that the app reported fulfilled. */
    public static final Set<String> fulfilled = new HashSet<>();
    /** For a test's own call only: true makes the user pay. */
    public static boolean paying;
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    /**
     * The context argument is ignored here.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * Returns nothing in this stub; in the Appstore SDK this call, like getProductData, purchase
     * and getPurchaseUpdates, returns a RequestId.
     */
    public static void getUserData() {
        UserData user = user();
        answer(new UserDataResponse(new RequestId(), user.getUserId() == null
                ? UserDataResponse.RequestStatus.FAILED : UserDataResponse.RequestStatus.SUCCESSFUL, user));
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            if (CATALOGUE.containsKey(sku)) {
                products.put(sku, new Product(sku, entry(sku)[0], type(sku)));
            }
        }
        // Always SUCCESSFUL here, with unknown skus simply left out; the Appstore response also
        // reports them as unavailable skus.
        answer(new ProductDataResponse(new RequestId(), ProductDataResponse.RequestStatus.SUCCESSFUL, user(), products));
    }

    public static void purchase(String sku) {
        UserData user = user();
        Receipt receipt = null;
        PurchaseResponse.RequestStatus status;
        if (!CATALOGUE.containsKey(sku)) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (type(sku) == ProductType.ENTITLED && owns(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else if (user.getUserId() == null || !paying) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else {
            receipt = new Receipt("receipt-" + (receipts.size() + 1), sku, type(sku), false);
            receipts.add(receipt);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        answer(new PurchaseResponse(new RequestId(), status, user, receipt));
    }

    /**
     * reset is ignored and every receipt comes back in one page with hasMore false, whereas the
     * Appstore SDK returns only updates since the last call when reset is false and can page its
     * results.
     */
    public static void getPurchaseUpdates(boolean reset) {
        UserData user = user();
        answer(new PurchaseUpdatesResponse(new RequestId(), user.getUserId() == null
                ? PurchaseUpdatesResponse.RequestStatus.FAILED : PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                user, new ArrayList<>(receipts), false));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            fulfilled.add(receiptId);
        }
    }

    private static UserData user() {
        return new UserData(System.getProperty("amazon.user"), System.getProperty("amazon.marketplace"));
    }

    /** The catalogue's price and product type of the sku. */
    private static String[] entry(String sku) {
        return CATALOGUE.getString(sku).split(",\\s*");
    }

    private static ProductType type(String sku) {
        return ProductType.valueOf(entry(sku)[1]);
    }

    private static boolean owns(String sku) {
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku) && !receipt.isCanceled()) {
                return true;
            }
        }
        return false;
    }

    private static void answer(final Object response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response instanceof UserDataResponse) {
                    listener.onUserDataResponse((UserDataResponse) response);
                } else if (response instanceof ProductDataResponse) {
                    listener.onProductDataResponse((ProductDataResponse) response);
                } else if (response instanceof PurchaseResponse) {
                    listener.onPurchaseResponse((PurchaseResponse) response);
                } else {
                    listener.onPurchaseUpdatesResponse((PurchaseUpdatesResponse) response);
                }
            }
        });
    }
}
