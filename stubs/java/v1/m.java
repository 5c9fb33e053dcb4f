// Stands in for the billing library's QueryProductDetailsParams (obfuscated v1.m): a = the products.
package v1;

import java.util.List;

public final class m
{
    public List a;
}
