// Stands in for datatransport's Transport: sends events.
package com.google.android.datatransport;

public interface Transport<T>
{
	void send(Event<T> event);
}
