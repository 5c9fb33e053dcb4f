/*
 * Builds a component by switching on a fixed integer kind and passing the stored name, the stored
 * source cast to the type the chosen static helper expects, and the container to that helper.
 */
package app.components;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.tracing.ComponentMonitor;

public final class TaggedComponentFactory implements ComponentFactory
{
	/**
	 * The source must match the kind, a Component for kind 0 and a VersionExtractor for any other
	 * kind, or the cast in create throws ClassCastException.
	 */
	public TaggedComponentFactory(Object source, String name, int kind)
	{
		this.kind = kind;
		this.name = name;
		this.source = source;
	}


	@Override
	public final Object create(ComponentContainer container)
	{
		// kind 0 wraps a monitored component, any other kind extracts a library version.
		switch (kind)
		{
			case 0:
				return ComponentMonitor.a(name, (Component)source, container);
			default:
				return LibraryVersionComponent.a(name, (LibraryVersionComponent.VersionExtractor)source, container);
		}
	}


	public final int kind;
	public final String name;
	public final Object source;
}
