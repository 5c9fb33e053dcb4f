// Stands in for the billing library's BillingClientStateListener, under the package the code uses
// for the library's public names.
package v1;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(e_2 billingResult);

    void onBillingServiceDisconnected();
}
