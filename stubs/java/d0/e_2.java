// Stands in for androidx.core's obfuscated consumer (d0.e_2).
package d0;

public interface e_2
{
    void accept(Object value);
}
