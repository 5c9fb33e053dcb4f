// Stands in for firebase-components' ComponentContainer: hands out instances by type.
package com.google.firebase.components;

public interface ComponentContainer
{
	<T> T get(Class<T> type);
}
