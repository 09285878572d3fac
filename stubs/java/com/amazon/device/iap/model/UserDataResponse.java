/* Stand-in for the Amazon in-app purchasing SDK (stubs/, see README): called members only; no store, no user. */
package com.amazon.device.iap.model;

public final class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId _requestId;
    private final RequestStatus _requestStatus;
    private final UserData _userData;

    public UserDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
        _requestId = requestId;
        _requestStatus = requestStatus;
        _userData = userData;
    }

    public RequestId getRequestId() { return _requestId; }
    public RequestStatus getRequestStatus() { return _requestStatus; }
    public UserData getUserData() { return _userData; }
}
