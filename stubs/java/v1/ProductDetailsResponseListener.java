// Stands in for the billing library's ProductDetailsResponseListener.
package v1;

import java.util.List;

public interface ProductDetailsResponseListener
{
    void onProductDetailsResponse(e_2 billingResult, List<h_2> productDetailsList);
}
