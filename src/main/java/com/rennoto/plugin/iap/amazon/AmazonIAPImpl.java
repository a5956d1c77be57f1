/*
 * Implements the purchase client on top of the Amazon purchasing service and acts as that
 * service's listener. Each request method starts an asynchronous service call, and the matching
 * response callback later turns the answer into IIAPHandler calls. init registers the listener and
 * asks for user data, and the reply decides whether initialization is reported as successful. The
 * shared state is the current user data, replaced whenever a response carries a new user id. It
 * also includes the product id of the purchase in flight, which non-successful purchase replies
 * need because they carry no receipt.
 */
package com.rennoto.plugin.iap.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.rennoto.plugin.iap.IIAP;
import com.rennoto.plugin.iap.IIAPHandler;
import com.rennoto.plugin.iap.Product;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AmazonIAPImpl implements IIAP, PurchasingListener {
    private static final String TAG = "AmazonIAPImpl";
    private final Context _context;
    /**
     * Set by purchase and cleared at the end of onPurchaseResponse. Only the latest request is
     * tracked, so a second purchase before the reply replaces the first id.
     */
    private String purchaseProductId;

    private IIAPHandler _iapHandler;
    /**
     * Null until a user id arrives, and null again after a failed user data request.
     */
    private UserIAPData _userIAPData;

    public AmazonIAPImpl(final Context pContext, IIAPHandler iapHandler) {
        _context = pContext;
        _iapHandler = iapHandler;
    }

    /**
     * Notifies the handler that the client is destroyed
     */
    public void destroy() {
        _iapHandler.onDestroyed();
    }

    /**
     * Registers the purchasing listener and requests the user data
     */
    public void init() {
        Log.d(TAG, "init");
        // The listener is registered with the application context before any service call, so the
        // getUserData reply reaches onUserDataResponse.
        PurchasingService.registerListener(_context.getApplicationContext(),
                this);
        PurchasingService.getUserData();
    }

    public void consumeAllPurchases(){
        // nothing to be implemented for amazon.
    }

    public void purchase(String productId) {
        Log.d(TAG, "purchase(" + productId + ")");
        purchaseProductId = productId;
        PurchasingService.purchase(productId);
    }

    public void requestProducts(String[] productIds) {
        Log.d(TAG, "requestProducts");
        // The set drops duplicate ids; productIds must not be null, since Arrays.asList throws on
        // a null array.
        Set<String> productSkus = new HashSet<String>(Arrays.asList(productIds));
        PurchasingService.getProductData(productSkus);

    }

    public void restore() {
        Log.d(TAG, "restore");
        // Passing true asks for the full purchase history instead of only changes since the last
        // call; later pages are fetched from onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {

        final UserDataResponse.RequestStatus status = response.getRequestStatus();

        Log.d(TAG, "onGetUserDataResponse: requestId ("
                + response.getRequestId()
                + ") userIdRequestStatus: "
                + status
                + ")");

        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onUserDataResponse: get user id ("
                        + response.getUserData().getUserId()
                        + ", marketplace ("
                        + response.getUserData().getMarketplace()
                        + ") ");
                this.setAmazonUserId(response.getUserData().getUserId(), response
                        .getUserData().getMarketplace());
                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onUserDataResponse failed, status code is " + status);
                this.setAmazonUserId(null, null);
                break;
        }
    }

    /**
     * Reports onInitialized only when something changes. A null id clears the stored data and
     * reports false, while a first or different id stores new data and reports true. For example,
     * the ids u1, u1, u2 in turn give true, nothing, then true. Purchase and restore replies also
     * call this, so a change of user mid-session fires onInitialized again.
     */
    public void setAmazonUserId(final String userId, final String marketplace) {
        if (userId == null) {
            if (this._userIAPData != null) {
                this._userIAPData = null;
            }
            _iapHandler.onInitialized(false);
            return;
        }
        if ((this._userIAPData == null) || !userId.equals(this._userIAPData.getAmazonUserId())) {
            this._userIAPData = new UserIAPData(userId, marketplace);
            _iapHandler.onInitialized(true);
        }
    }

    /**
     * This is the callback for {@link com.amazon.device.iap.PurchasingService#getProductData(Set)}.
     * Only entitled products are reported as available.
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse productDataResponse) {
        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");
        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onProductDataResponse: successful.  The item data map in "
                            + "this response includes the valid SKUs");

                // Sized for every returned product although only entitled ones are stored. For
                // example, three products of which two are entitled fill indexes 0 and 1, and
                // copyOf below trims the array to length 2.
                final Product[] availableProducts
                    = new Product[productDataResponse.getProductData().size()];
                int i = 0;
                for (final com.amazon.device.iap.model.Product product : productDataResponse.getProductData().values()) {
                    Log.i(TAG, "Adding sku: " + product);
                    if (product.getProductType() == ProductType.ENTITLED) {
                        // The price text is passed on as the service gives it; no currency code is
                        // taken from it, so an empty string is used.
                        availableProducts[i] = new Product(product.getSku(), product.getPrice(), "");
                        i++;
                    }
                }

                // only the filled entries are passed on
                _iapHandler.onRequestProductsSuccess(Arrays.copyOf(availableProducts, i));

                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG,
                        "onProductDataResponse: failed, should retry request");
                _iapHandler.onRequestProductsFailure("onProductDataResponse: failed, should retry request");
                break;

            // Any other status produces no handler call.
            default:
                break;
        }
    }

    /**
      * This is the callback for {@link com.amazon.device.iap.PurchasingService#purchase(String)}.
      * Calls onPurchaseSuccess/Failure when done.
      * 
      * @param purchaseResponse
      *            receipt for the purchase.
      */
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        final String requestId = purchaseResponse.getRequestId().toString();
        final String userId = purchaseResponse.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();

        Log.d(TAG, "onPurchaseResponse: requestId (" + requestId
                + ") userId (" + userId
                + ") purchaseRequestStatus ("
                + status + ")");

        switch (status) {
            case SUCCESSFUL:
                this.setAmazonUserId(purchaseResponse.getUserData().getUserId(), purchaseResponse
                        .getUserData().getMarketplace());
                final Receipt receipt = purchaseResponse.getReceipt();
                Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());

                // Only entitled products are reported as bought; other product types get a failure
                // with their SKU.
                if (receipt.getProductType() == ProductType.ENTITLED) {
                    _iapHandler.onPurchaseSuccess(new Product(receipt.getSku(), "", ""));
                } else {
                    // If the product type is not entitled.
                    _iapHandler.onPurchaseFailure(
                            receipt.getSku(), "not entitled product");
                }

                // Fulfillment is confirmed to the service for each successful receipt, whichever
                // branch ran above.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(),
                        FulfillmentResult.FULFILLED);

                break;
            case ALREADY_PURCHASED:
                // already purchased an entitled product
                Log.i(TAG,
                        "onPurchaseResponse: already purchased, you should verify the "
                                + "entitlement purchase on your side and "
                                + "make sure the purchase was granted to customer");
                // No receipt comes with this status, so the product id saved by purchase is
                // reported; it is null if no purchase call came before this reply.
                _iapHandler.onPurchaseSuccess(
                    new Product(purchaseProductId, "", ""));
                break;
            case INVALID_SKU:
                // sku is invalid
                Log.d(TAG, "onPurchaseResponse: invalid SKU: " + purchaseProductId
                        + "!  onProductDataResponse should have disabled buy button already.");
                _iapHandler.onPurchaseFailure(purchaseProductId, "invalid product");
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG,
                        "onPurchaseResponse: failed so remove purchase request from local storage");
                _iapHandler.onPurchaseFailure(purchaseProductId, "invalid product");
                break;
            default:
                break;
        }
        // Cleared after every reply so the next reply cannot reuse an old id.
        purchaseProductId = null;
    }

    /**
     * Receipt verification stub; always allows access to the purchased content.
     * 
     * @param requestId
     *            The request id corresponding to this receipt.
     * @param userData
     *            Contains the user id that was returned in the corresponding
     *            purchase request.
     * @return true if access to the purchased content should be allowed.
     */
    private boolean verifyReceiptFromYourService(final String requestId, final UserData userData) {
        return true;
    }

    /**
     * This is the callback for {@link com.amazon.device.iap.PurchasingService#getPurchaseUpdates(boolean)}.
     * Each purchased SKU whose purchase has not been canceled is reported as restored.
     * 
     * @param response
     *            contains a list of receipts the user is entitled to.
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {

        Log.d(TAG, "onPurchaseUpdatesResponse: requestId ("
                + response.getRequestId()
                + ") purchaseUpdatesResponseStatus ("
                + response.getRequestStatus()
                + ") userId ("
                + response.getUserData().getUserId()
                + ")");

        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:

                Log.d(TAG, "onProductDataResponse: successfully");
                this.setAmazonUserId(response.getUserData().getUserId(), response.getUserData()
                        .getMarketplace());

                // Canceled receipts are skipped, so only active purchases reach onRestoreProduct,
                // with one call per receipt.
                for (final Receipt receipt : response.getReceipts()) {
                    if (receipt.isCanceled()) {
                        Log.d(TAG, "onProductDataResponse: canceled: "
                                    + receipt.getSku());
                        continue;
                    }
                    Log.d(TAG, "onProductDataResponse: purchased: "
                                + receipt.getSku());
                    _iapHandler.onRestoreProduct(receipt.getSku());
                }

                // onRestoreSuccess is sent for each successful page, so a history split over
                // several pages reports success more than once. The next page is then requested
                // with false so it continues from where this one ended.
                _iapHandler.onRestoreSuccess();
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }

                break;

            // Failures are only logged; the handler gets no restore callback on this path.
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG,
                        "onProductDataResponse: failed, should retry request");

                break;

            default:
                break;
        }
    }

}
