// Stands in for androidx.core's obfuscated callable (d0.d_2) whose result a request executor hands
// to a consumer.
package d0;

import java.util.concurrent.Callable;

public interface d_2 extends Callable
{
}
