// Stand-in for Amazon IAP (README: stand-ins). What every response carries.
package com.amazon.device.iap.model;

abstract class Response<RequestStatusT> {
    private final RequestId requestId;
    private final RequestStatusT requestStatus;
    private final UserData userData;

    Response(RequestId requestId, RequestStatusT requestStatus, UserData userData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatusT getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }
}
