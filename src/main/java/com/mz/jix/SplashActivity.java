/*
 * Checks whether the native library loaded before running the native-dependent work in each
 * lifecycle callback. If loading failed, onCreate passes the failure to Core, and if that throws,
 * it sends a Java crash report instead; no splash is shown and nothing is launched. Otherwise
 * onCreate hides the system UI, shows an asset bitmap and forces portrait, and onResume posts a
 * delayed launch of MainActivity. The _handler field ties onResume to onPause and onBackPressed,
 * which cancel the posted launch, so it only runs if the activity stays resumed for the whole
 * delay.
 */
package com.mz.jix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import com.mz.jix.libload.LibLoader;
import com.mz.jix.report.CrashReporter;
import com.mz.jix.report.JavaReporter;

import java.io.IOException;
import java.io.InputStream;

// Shows the splash image, then launches MainActivity after a short delay.
public class SplashActivity extends AppCompatActivity
{
	/**
	 * Delay in milliseconds before the launch runs; for example, a pause 600 ms after onResume
	 * cancels it, and the next onResume waits the full 1000 ms again.
	 */
	private static final int kSplashWaitTime = 1000;
	/**
	 * Read from the app's assets in onCreate; if the file is missing, the IOException is logged
	 * and the splash view stays empty.
	 */
	private static final String kSplashImageName = "splash@2x.png";
	/**
	 * Stays null until the first onResume on the loaded path, so the null checks in onPause and
	 * onBackPressed cover a back press or pause before that.
	 */
	private Handler _handler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Core.logr("lifecycle: splash create");
		super.onCreate(savedInstanceState);
		
		// IMPORTANT: ensure native library is loaded, or don't bother trying to init the game cuz we'll crash
		if (!LibLoader.loaded())
		{
			try {
				// Gets the throwable from the stored load failure; any exception thrown while
				// handling it is caught below and sent through the Java reporter.
				Core.handleNativeLoadFailure(this, LibLoader.nativeLoadFailure().throwable);
			}
			catch (Exception e)
			{
				Core.logd("jreporter: report native load failure");
				JavaReporter reporter = JavaReporter.instance();
				reporter.setCrashedInfo(e);
				reporter.send(true);
			}
		}
		else
		{
			ActivityDelegate.prepareCutouts(this);
			ActivityDelegate.hideSystemUI(getWindow().getDecorView(), getWindow());
			setContentView(R.layout.splashdialog);
			
			CrashReporter.instance().checkpoint("Lifecycle", "spl act: onCreate");
			
			// load the splash screen and display it
			try
			{
				InputStream istr = getAssets().open(kSplashImageName);
				// decodeStream returns null for data it can't decode, and the check below treats
				// that the same as a missing view.
				Bitmap bitmap = BitmapFactory.decodeStream(istr);
				istr.close();
				final ImageView imgView = (ImageView) this.findViewById(R.id.splash);
				// Either failure is recorded in the crash data and logged rather than thrown,
				// leaving the splash blank while the launch still goes ahead.
				if (bitmap == null || imgView == null)
				{
					CrashReporter.instance().appendCrashData("lifecycle", "ERROR: splash load failed");
					Core.loge("SplashActivity - Failed to load ");
				}
				else
				{
					imgView.setImageBitmap(bitmap);
				}
			}
			catch (IOException e)
			{
				CrashReporter.instance().checkpoint("Caught Java Exception", Log.getStackTraceString(e));
				Core.loge(e.getMessage());
			}
			
			// force portrait while the splash is shown
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				// Only changes the request when the current orientation is landscape.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
	
	@Override
	protected void onStart()
	{
		Core.logr("lifecycle: splash start");
		super.onStart();
		// Skips all CrashReporter calls in failure mode, using the same guard as every other
		// callback here.
		if (!LibLoader.loaded())
		{
			Core.logd("lifecycle: nat load failure mode: started with no native calls");
		}
		else
		{
			CrashReporter.instance().appendCrashData("Lifecycle", "spl act: onStart");
			CrashReporter.instance().markAppStart();
		}
	}
	
	@Override
	protected void onResume()
	{
		Core.logr("lifecycle: splash resume");
		
		super.onResume();
		
		if (!LibLoader.loaded())
		{
			Core.logw("splash: not starting main activity due to native load failure");
		}
		else
		{
			CrashReporter.instance().appendCrashData("Lifecycle", "spl act: onResume");
			CrashReporter.instance().markAppStart();
			// launch the main activity after a short delay
			_handler = new Handler();
			Core.logr("BuildConfig Slim = false");
			final Activity activity = this;
			_handler.postDelayed(new Runnable()
			{
				public void run()
				{
					Core.logd("lifecycle: splash act: launching MainActivity");
					Intent intent = new Intent(activity, MainActivity.class);
					// Extras from the intent that started the splash, such as push-notification
					// data, are copied onto the MainActivity intent.
					Bundle extras = getIntent().getExtras();
					if (extras != null)
					{
						Core.logd("push: Starting from push note! passing bundle data along...");
						intent.putExtras(extras);
					}
					startActivity(intent);
					overridePendingTransition(R.anim.act_in, R.anim.act_out);
					// Finishing after startActivity takes the splash off the back stack, so Back
					// from MainActivity won't return to it.
					finish();
				}
			}, kSplashWaitTime);
		}
	}
	
	// cancel the pending launch of the main activity
	@Override
	public void onBackPressed()
	{
		Core.logr("lifecycle: splash back press");
		super.onBackPressed();
		if (_handler != null)
		{
			// Passing null removes every pending runnable and message on this handler, including
			// the posted launch.
			_handler.removeCallbacksAndMessages(null);
			_handler = null;
		}
		finish();
	}
	
	@Override
	protected void onPause()
	{
		Core.logr("lifecycle: splash pause");
		super.onPause();
		// The launch waits for the next onResume, which posts it again.
		if (_handler != null)
		{
			// The field is kept here, unlike in onBackPressed, so the next onResume replaces it
			// when it posts a new launch.
			_handler.removeCallbacksAndMessages(null);
		}
		if (LibLoader.loaded())
		{
			CrashReporter.instance().appendCrashData("Lifecycle", "spl act: onPause");
			// Pairs with the markAppStart calls made in onStart and onResume.
			CrashReporter.instance().markAppEnd();
		}
	}
	
	@Override
	protected void onStop()
	{
		Core.logr("lifecycle: splash stop");
		super.onStop();
		if (LibLoader.loaded())
		{
			CrashReporter.instance().appendCrashData("Lifecycle", "spl act: onStop");
		}
	}
	
	@Override
	protected void onDestroy()
	{
		Core.logr("lifecycle: splash destroy");
		super.onDestroy();
		// Crash data is only added when the library loaded, as in the other callbacks.
		if (LibLoader.loaded())
		{
			CrashReporter.instance().appendCrashData("Lifecycle", "spl act: onDestroy");
		}
	}
	
	
}
