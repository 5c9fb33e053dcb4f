// Stands in for kotlinx.coroutines' CoroutineExceptionHandler (renamed app.elements.Element): the
// element kind an exception pre-handler belongs to. Its callers call no member of it.
package app.elements;

public interface Element
{
}
