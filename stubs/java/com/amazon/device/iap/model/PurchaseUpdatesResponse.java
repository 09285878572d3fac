/* Stand-in for the Amazon in-app purchasing SDK (stubs/, see README): called members only; no store, no user. */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId _requestId;
    private final RequestStatus _requestStatus;
    private final UserData _userData;
    private final List<Receipt> _receipts;
    private final boolean _hasMore;

    /**
     * Accepts null receipts or user for any status, unlike the SDK, which rejects missing required
     * fields.
     */
    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, List<Receipt> receipts, boolean hasMore) {
        _requestId = requestId;
        _requestStatus = requestStatus;
        _userData = userData;
        _receipts = receipts;
        _hasMore = hasMore;
    }

    public RequestId getRequestId() { return _requestId; }
    public RequestStatus getRequestStatus() { return _requestStatus; }
    public UserData getUserData() { return _userData; }
    public List<Receipt> getReceipts() { return _receipts; }
    public boolean hasMore() { return _hasMore; }
}
