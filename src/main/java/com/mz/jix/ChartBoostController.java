package com.mz.jix;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

/**
 * Class to decide either to enable or disable Chartboost SDK.
 *
 */
class ChartBoostController
{
  /*
   * Class used for constructing an object of type ChartBoostInterface in the case
   * where ChartBoost SDK is to be enabled.
   */
  private class ChartBoostEnabled implements ChartBoostInterface
  {
    private Chartboost _chartboost = null;

    public ChartBoostEnabled()
    {
      // The shared instance is fetched only here, so a controller built with enabled false never
      // calls into the Chartboost SDK at all.
      _chartboost = Chartboost.sharedChartboost();
    }
    
    @Override
    public void onCreate( Activity act, String appId, String appSignature, ChartboostDelegate delegate )
    {
      _chartboost.onCreate( act, appId, appSignature, delegate );
    }

    @Override
    public void onStart( Activity act )
    {
      _chartboost.onStart( act );
    }

    @Override
    public void onStop( Activity act )
    {
      _chartboost.onStop( act );
    }

    @Override
    public void showInterstitial()
    {
      //  Tell Chartboost Android SDK to show an interstitial.
      _chartboost.showInterstitial();
    }

    @Override
    public void startSession()
    {
      //  Tell Chartboost Android SDK to start a session.
      _chartboost.startSession();
    }

    @Override
    public boolean onBackPressed()
    {
      //  Let Chartboost Android SDK handle the back press
      return _chartboost.onBackPressed();
    }
  }

  /*
   * Class used for constructing an object of type ChartBoostInterface in the case
   * where ChartBoost SDK is to be disabled.
   */
  private class ChartBoostDisabled implements ChartBoostInterface
  {
    /**
     * Every call is a no-op, so callers can invoke the full lifecycle without checking whether ads
     * are on.
     */
    @Override
    public void onCreate( Activity act, String appId, String appSignature, ChartboostDelegate delegate )
    {
    }

    @Override
    public void onStart( Activity act )
    {
    }

    @Override
    public void onStop( Activity act )
    {
    }

    @Override
    public void showInterstitial()
    {
    }

    @Override
    public void startSession()
    {
    }

    @Override
    public boolean onBackPressed()
    {
      // False reports the back press as not handled, leaving normal back handling to the caller.
      return false;
    }
  }

  /**
   * Set once by the constructor and never null afterwards, so the delegating methods need no null
   * checks and the choice is fixed for this controller's lifetime.
   */
  private ChartBoostInterface _chartboost = null;

  /**
   * Class constructor
   *
   * @param enabled         Determines whether to enable ChartBoost SDK.
   */
  public ChartBoostController( boolean enabled )
  {
    if ( enabled )
      _chartboost = new ChartBoostEnabled();
    else
      _chartboost = new ChartBoostDisabled();
  }

  /**
   *  @see com.chartboost.sdk.Chartboost#onCreate
   */
  public void onCreate( Activity act, String appId, String appSignature, ChartboostDelegate delegate )
  {
    _chartboost.onCreate( act, appId, appSignature, delegate );
  }

  /**
   *  @see com.chartboost.sdk.Chartboost#onStart
   */
  public void onStart( Activity act )
  {
    _chartboost.onStart( act );
  }

  /**
   *  @see com.chartboost.sdk.Chartboost#onStop
   */
  public void onStop( Activity act )
  {
    _chartboost.onStop( act );
  }

  /**
   *  @see com.chartboost.sdk.Chartboost#showInterstitial
   */
  public void showInterstitial()
  {
    _chartboost.showInterstitial();
  }

  /**
   *  @see com.chartboost.sdk.Chartboost#startSession
   */
  public void startSession()
  {
    _chartboost.startSession();
  }

  /**
   *  @see com.chartboost.sdk.Chartboost#onBackPressed
   */
  public boolean onBackPressed()
  {
    // When disabled this is always false.
    return _chartboost.onBackPressed();
  }

}
