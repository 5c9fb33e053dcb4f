// Stands in for kotlin's AbstractCoroutineContextElement (renamed app.elements.AbstractElement): an
// element that answers to the key it was built with.
package app.elements;

public abstract class AbstractElement
{
	public final Object key;

	protected AbstractElement(Object key)
	{
		this.key = key;
	}
}
