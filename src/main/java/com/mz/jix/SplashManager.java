package com.mz.jix;

import android.os.Handler;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;

/**
 * Utility class to support splash-screen management.
 */

public class SplashManager extends EventObserver
{
	public static final String TAG = "jix";

	public static final String kSplashDialogId = "SplashDialog";

	public static final int kSplashTimeout = 5000;

	public static final String kJavaSplashDialogEventDismiss	= "JavaSplashDialogEventDismiss";

	private static SplashManager _instance = null;

	private Handler _handler = null;

	private SplashDialog _dialog = null;

	private SplashManager ()
	{
		EventManager.instance().registerObserver( kJavaSplashDialogEventDismiss, this );
	}

	public static SplashManager instance ()
	{
		if ( _instance == null )
		{
			_instance = new SplashManager ();
		}
		
		return _instance;
	}

	public static void cleanup ()
	{
		if ( _instance != null )
		{
			EventManager.instance().unregister( kJavaSplashDialogEventDismiss, _instance );
			if ( _instance._handler != null )
			{
				_instance._handler.removeCallbacksAndMessages( null );
			}
			_instance.removeSplashScreen();
		}
		_instance = null;
	}

	public void showSplashScreen ( final int splash_layout )
	{
		Core.logr( "showSplashScreen" );
		FragmentManager fm = Core.getActivity().getSupportFragmentManager();
		if ( _dialog != null )
		{
			// There's already a splash screen for some reason; Seems some logic
			// would result in the _dialog variable nulled out prematurely.
			// Clean up the prior _dialog and continue.
			Core.logw ( "Force cleaning the previous SplashDailog. Must have lost handler prior to remove callback." );
			Fragment prev = fm.findFragmentByTag( kSplashDialogId );
			if ( prev != null )
			{
				DialogFragment df = (DialogFragment) prev;
				df.dismiss();
			}

			_dialog = null;
		}
	    _dialog = SplashDialog.newInstance( splash_layout );
		// STYLE_NO_INPUT keeps the splash from taking touch or key input.
		_dialog.setStyle( DialogFragment.STYLE_NO_INPUT, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen );
		_dialog.show(fm, kSplashDialogId );

		// We'll also have a timeout to make sure the
		// dialog is dismissed even without a specifi complimentary call.

		if ( _handler == null )
		{
			// Handler() binds to the calling thread's Looper, so the timeout runs on whichever
			// thread called showSplashScreen.
			_handler = new Handler();
		}

		// An earlier show's timeout is removed, so only this show's 5000 ms timeout dismisses
		// whatever fragment holds the tag.
		_handler.removeCallbacksAndMessages( null );
		_handler.postDelayed(new java.lang.Runnable()
		{
			public void run()
			{
				Core.logr ( "lifecycle; splash: killing via timeout" );
				// cleanup() removes a pending timeout, so instance() here is still this manager.
				instance().removeSplashScreen();
			}
		}, kSplashTimeout );
	}

	public void removeSplashScreen ()
	{
		Core.runOnUiThread( new Runnable()
		{
			public void run()
			{
				Core.logr( "removeSplashScreen" );
				Fragment prev = Core.getActivity().getSupportFragmentManager().findFragmentByTag( kSplashDialogId );
				if ( prev != null )
				{
					DialogFragment df = (DialogFragment) prev;
					// The timeout may fire after the activity saved its state.
					df.dismissAllowingStateLoss();
					// _dialog is cleared only when the tagged fragment exists; otherwise it stays
					// set and the next show takes the forced cleanup path.
					_dialog = null;
				}
				else
				{
					Core.logw( "Could not dismiss the requested SystemDialog for tag:" + kSplashDialogId );
				}

			}
		});
	}

	// [[ EventObserver Interface.
	public void onIxEvent ( String inName, HashMap<String,Object> inParams )
	{
		Core.logd ( "Killing splashscreen via notification" );
		instance().removeSplashScreen();
	}
	// ]]
}
