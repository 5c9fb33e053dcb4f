// Stands in for kotlin's AbstractCoroutineContextElement: an element that answers to the key it was
// built with.
package kotlin.coroutines;

public abstract class AbstractCoroutineContextElement
{
	public final Object key;

	protected AbstractCoroutineContextElement(Object key)
	{
		this.key = key;
	}
}
