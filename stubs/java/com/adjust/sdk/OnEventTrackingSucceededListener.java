/* Stand-in for the Adjust SDK class of this name (stubs/, see README): called members only; sends nothing. */
package com.adjust.sdk;

public interface OnEventTrackingSucceededListener {
    void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData);
}
