package com.mz.jix;

import com.mz.jix.report.JavaReporter;

/**
 * Application class loader wrapper
 */
public class ClassLoaderWrapper
{
	///////////////////////////////////////////////////////////////
	// Public Interface
	///////////////////////////////////////////////////////////////

	public static Class LoadClass(String className)
	{
		try
		{
			return Core.getApp().getClassLoader().loadClass(className);
		}
		catch (Exception ex)
		{
			// Failures are logged and sent through JavaReporter before the exception is rethrown
			// to the caller, wrapped, as it may be checked.
			Core.loge("Exception caught while attempting to load " + className);
			JavaReporter.instance().setCrashedInfo(ex);
			JavaReporter.instance().send(false);
			throw new RuntimeException(ex);
		}
	}

}
