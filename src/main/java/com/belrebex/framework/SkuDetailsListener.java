/*
 * Callback that receives a billing result together with an untyped list of SKU details.
 */
package com.belrebex.framework;

import java.util.List;

public interface SkuDetailsListener {
  void onSkuDetailsResponse(v1.e_2 billingResult, List skuDetailsList);
}
