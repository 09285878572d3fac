/* Stand-in for the Adjust SDK class of this name (stubs/, see README): called members only; sends nothing. */
package com.adjust.sdk;

import org.json.JSONObject;

public class AdjustEventFailure {
    public String message;
    public String timestamp;
    public String adid;
    public JSONObject jsonResponse;
    public String eventToken;
    public String callbackId;
    public boolean willRetry;
}
