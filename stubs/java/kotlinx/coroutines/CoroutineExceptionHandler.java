// Stands in for kotlinx.coroutines' CoroutineExceptionHandler: the element kind an exception
// pre-handler belongs to. Its callers call no member of it.
package kotlinx.coroutines;

import kotlin.coroutines.CoroutineContext;

/**
 * Declares no handleException, which the kotlinx.coroutines interface has.
 */
public interface CoroutineExceptionHandler extends CoroutineContext.Element
{
}
