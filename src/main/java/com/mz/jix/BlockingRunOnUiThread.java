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
	private boolean _done;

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
					_done = true;
					this.notify();
				}
			}
		};
	}

	public void execute()
	{
		Core.logd("Blocking execute start  " + Core.threadLogInfo());

		// Posting under the lock keeps notify from running before wait releases it. On the UI
		// thread itself the runnable has already run when runOnUiThread returns.
		synchronized(_uiRunnable)
		{
			_done = false;
			_activity.runOnUiThread(_uiRunnable);

			try {
				while (!_done) {
					_uiRunnable.wait();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				e.printStackTrace();
			}
		}
	}

}
