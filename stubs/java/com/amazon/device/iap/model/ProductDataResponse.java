/* Stand-in for the Amazon in-app purchasing SDK (stubs/, see README): called members only; no store, no user. */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId _requestId;
    private final RequestStatus _requestStatus;
    private final Set<String> _unavailableSkus;
    private final Map<String, Product> _productData;

    /**
     * Accepts null fields for any status, unlike the SDK's builder-made response, which rejects
     * missing required ones.
     */
    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Set<String> unavailableSkus, Map<String, Product> productData) {
        _requestId = requestId;
        _requestStatus = requestStatus;
        _unavailableSkus = unavailableSkus;
        _productData = productData;
    }

    public RequestId getRequestId() { return _requestId; }
    public RequestStatus getRequestStatus() { return _requestStatus; }
    public Set<String> getUnavailableSkus() { return _unavailableSkus; }
    public Map<String, Product> getProductData() { return _productData; }
}
