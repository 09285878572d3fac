/* Stand-in for the Amazon in-app purchasing SDK (stubs/, see README): called members only; no store, no user. */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final RequestId _requestId;
    private final RequestStatus _requestStatus;
    private final UserData _userData;
    private final Receipt _receipt;

    /**
     * Accepts a null receipt or user even when SUCCESSFUL; the SDK's builder-made response rejects
     * that.
     */
    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, Receipt receipt) {
        _requestId = requestId;
        _requestStatus = requestStatus;
        _userData = userData;
        _receipt = receipt;
    }

    public RequestId getRequestId() { return _requestId; }
    public RequestStatus getRequestStatus() { return _requestStatus; }
    public UserData getUserData() { return _userData; }
    public Receipt getReceipt() { return _receipt; }
}
