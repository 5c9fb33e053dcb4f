package app.prehandler;

import app.elements.AbstractElement;
import app.elements.Element;
import app.settings.BaseSettings;

public final class PreHandlerBase extends AbstractElement implements Element
{
	public PreHandlerBase()
	{
		super(BaseSettings.KEY);
		_preHandler = this;
	}
	
	
	/**
	 * Volatile, so the reference written in the constructor is visible to other threads.
	 */
	private volatile Object _preHandler;
}
