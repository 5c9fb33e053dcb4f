/*
 * Wraps one cached DriveOperation in a new one-element list, so a cache hit can be returned as a
 * Task, as listChildren does before ChildrenLookup.
 */
package app.drive;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class SingleItemCallable implements Callable
{
	/**
	 * Set to 0 by the one-argument constructor and 1 by the three-argument one. call returns the
	 * same list for either.
	 */
	public final int kind;
	public final DriveOperation file;
	
	public SingleItemCallable( final DriveOperation file )
	{
		this.kind = 0;
		this.file = file;
	}
	
	public SingleItemCallable( final String prefix, final String name, final DriveOperation file )
	{
		this.kind = 1;
		this.file = file;
	}
	
	@Override
	public final Object call()
	{
		switch (kind)
		{
			case 0:
			{
				final ArrayList list = new ArrayList();
				list.add( file );
				return list;
			}
			default:
			{
				final ArrayList list = new ArrayList();
				list.add( file );
				return list;
			}
		}
	}
}
