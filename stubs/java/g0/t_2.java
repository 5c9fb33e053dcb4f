// Stands in for the obfuscated androidx.core OnApplyWindowInsetsListener (g0.t_2).
package g0;

public interface t_2
{
	g1_2 d(g1_2 insets);
}
