package com.mz.jix;

import android.app.Activity;

import com.chartboost.sdk.ChartboostDelegate;

/*
 *  Interface defining common methods used to make ChartBoost SDK calls.
 */
interface ChartBoostInterface
{
  /**
   * Implemented by both the enabled and disabled variants, which the controller picks between.
   */
  public void onCreate(Activity act, String appId, String appSignature, ChartboostDelegate delegate);
  public void startSession();
  public void onStart(Activity act);
  public void onStop(Activity act);
  public boolean onBackPressed();
  public void showInterstitial();
}
