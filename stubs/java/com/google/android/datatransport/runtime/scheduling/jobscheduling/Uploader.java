// Stands in for datatransport-runtime's Uploader; i() is what its obfuscated upload lambda runs: log
// the pending events of the context for this attempt, then always call back.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import com.google.android.datatransport.runtime.TransportContext;

public abstract class Uploader
{
	public abstract void logAndUpdateState(TransportContext transportContext, int attemptNumber);

	public static void i(Uploader uploader, TransportContext transportContext, int attemptNumber, Runnable callback)
	{
		// There is no network check or store cleanup, unlike datatransport's upload step.
		try
		{
			uploader.logAndUpdateState(transportContext, attemptNumber);
		}
		finally
		{
			callback.run();
		}
	}
}
