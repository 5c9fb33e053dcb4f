// Stands in for firebase-common's ComponentMonitor; a() is the traced creation its obfuscated lambda
// runs: the component's factory inside a platform trace section named after the component.
package com.google.firebase.tracing;

import android.os.Trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;

public final class ComponentMonitor
{
	public static Object a(String name, Component component, ComponentContainer container)
	{
		Trace.beginSection(name);
		try
		{
			return component.getFactory().create(container);
		}
		finally
		{
			Trace.endSection();
		}
	}
}
