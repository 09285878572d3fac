package com.mz.jix;

import android.content.Intent;

/**
 * A partner SDK that PartnerManager starts and hands activity results to.
 */
public interface IPartner {
    boolean Initialize();

    boolean IsInitialized();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
