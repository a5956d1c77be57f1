// Stand-in for Amazon IAP (README: stand-ins).
package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Lacks the Appstore response's getUnavailableSkus.
 */
public final class ProductDataResponse extends Response<ProductDataResponse.RequestStatus> {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final Map<String, Product> productData;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData,
                               Map<String, Product> productData) {
        super(requestId, requestStatus, userData);
        this.productData = productData;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
