// Stands in for datatransport-runtime's TransportContext; its callers only pass it along.
package com.google.android.datatransport.runtime;

public abstract class TransportContext
{
}
