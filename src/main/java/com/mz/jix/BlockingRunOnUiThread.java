package com.mz.jix;

import android.app.Activity;

public class BlockingRunOnUiThread
{
	public static final String TAG = "jix";

	public interface IRunnable {
		public void run();
	};

	private Activity _activity = Core.getActivity();
	private IRunnable _userRunnable;
	private Runnable _uiRunnable;

	public BlockingRunOnUiThread(IRunnable userRunnable)
	{
		_userRunnable = userRunnable;
		_uiRunnable = new Runnable() {
			public void run ()
			{
				if (_userRunnable != null)
				{
					_userRunnable.run();
				}

				// Here this is the Runnable itself, the same monitor execute waits on.
				synchronized(this)
				{
					this.notify();
				}
			}
		};
	}

	public void execute()
	{
		Core.logd("Blocking execute start  " + Core.threadLogInfo());

		// Posting under the lock keeps notify from running before wait releases it.
		synchronized(_uiRunnable)
		{
			_activity.runOnUiThread(_uiRunnable);

			try {
				_uiRunnable.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
