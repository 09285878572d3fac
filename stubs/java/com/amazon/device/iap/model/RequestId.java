/* Stand-in for the Amazon in-app purchasing SDK (stubs/, see README): called members only; no store, no user. */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String _id = UUID.randomUUID().toString();

    @Override
    public String toString() { return _id; }
}
