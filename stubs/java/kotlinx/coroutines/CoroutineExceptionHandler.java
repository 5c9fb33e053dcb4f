// Stands in for kotlinx.coroutines' CoroutineExceptionHandler: the element kind an exception
// pre-handler belongs to. Its callers call no member of it.
package kotlinx.coroutines;

public interface CoroutineExceptionHandler
{
}
