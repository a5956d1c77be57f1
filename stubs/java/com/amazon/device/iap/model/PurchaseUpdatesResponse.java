// Stand-in for Amazon IAP (README: stand-ins).
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse extends Response<PurchaseUpdatesResponse.RequestStatus> {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final List<Receipt> receipts;
    private final boolean hasMore;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, UserData userData,
                                   List<Receipt> receipts, boolean hasMore) {
        super(requestId, requestStatus, userData);
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
