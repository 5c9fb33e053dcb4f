// Stands in for the billing library's public BillingResult name, as CloudDriveLockTask writes it.
// The result objects themselves are v1.e_2, which extends this.
package billing;

public class BillingResult
{
}
