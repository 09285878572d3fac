/* Stand-in for the Adjust SDK class of this name (stubs/, see README): called members only; sends nothing. */
package com.adjust.sdk;

public class AdjustThirdPartySharing {
    public final Boolean isEnabled;

    public AdjustThirdPartySharing(Boolean isEnabled) { this.isEnabled = isEnabled; }
}
