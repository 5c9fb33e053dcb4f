/*
 * Failure listener that ignores the exception, so attaching it adds no handling.
 */
package app.drive;

import com.google.android.gms.tasks.OnFailureListener;

public final class NoOpFailureListener implements OnFailureListener
{
	@Override
	public final void onFailure( final Exception ex )
	{
	}
}
